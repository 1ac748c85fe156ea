/*
 * Keeps a TCP connection open to the request host on port 3333. connect() opens the socket on a
 * single-thread executor, starts the receiver on its own thread, then writes a heartbeat string
 * every two seconds while running is true. The receiver collects each <Function>…</Function> block
 * and passes it to parseReceiveData with the command code found in the block. A 3020 reply becomes
 * a Handler message and a listener callback, and an 8025 reply starts a DownloadManager. Both
 * threads share socket and running, and stop() clears the flag and closes the socket.
 */
package app.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.yanzhenjie.nohttp.tools.IOUtils;

import app.media.list.LockStateListener;

import app.util.RequestSender;
import app.util.ResponseParser;

import app.util.AppLog;

import app.model.JsonResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HeartbeatClient {
    /**
     * Runs only the sending task, so a second connect() waits in the queue until the first loop
     * ends.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile so that the value cleared by stop() is seen by both the sender and receiver
     * threads.
     */
    public volatile boolean running = true;
    /**保持心跳*/
    public Socket socket;
    /**
     * Started by connect() only after the socket connects, so socket is set when this reads it; on
     * exit it closes the socket and clears the field.
     */
    public Runnable receiver = new Runnable() {
        @Override public void run() {
            BufferedReader reader = null;
            InputStream in = null;
            try {
                in = socket.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder builder = new StringBuilder();
                String line;
                // Holds the last command code seen, so a block is parsed under the code found
                // anywhere inside it; for example, a <Cmd>3020</Cmd> line followed by </Function>
                // calls parseReceiveData with "3020".
                String cmdType = null;
                while (running) {
                    // Blocks on readLine and ends only at end of stream; the outer loop then logs,
                    // sleeps and tries again.
                    while ((line = reader.readLine()) != null) {
                        AppLog.e("Heartbeat receive line:" + line);
                        if (line.contains("<Function>")) {
                            // A new block start drops any leftover text, so each parse sees a
                            // single block.
                            builder.delete(0, builder.length());
                        }
                        // Only lines starting with '<' are kept; lines with other leading
                        // characters are dropped.
                        if (line.startsWith("<")) {
                            builder.append(line);
                        }
                        if (line.contains("<Cmd>3020</Cmd>")) {
                            cmdType = "3020";
                        }else if (line.contains("<Cmd>8025</Cmd>")) {
                            cmdType = "8025";
                        }
                        if (line.contains("</Function>")) {
                            parseReceiveData(builder.toString(), cmdType);
                        }
                    }
                    AppLog.log("Heartbeat receive SocketHB: " + builder.toString());
                    Thread.sleep(2000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
               IOUtils.closeQuietly(reader);
               IOUtils.closeQuietly(in);
               IOUtils.closeQuietly(socket);
               socket=null;
            }
        }
    };

    public static LockStateListener statusListener;

    /**
     * Chooses the branch by cmdType; any other value, including null, does nothing.
     */
    public void parseReceiveData(String data, String cmdType) {
        AppLog.i("Heartbeat parseReceiveData:\n"+data);
        if ("3020".equals(cmdType)) {
             int index = data.indexOf("<Cmd>3020</Cmd>");
            // Cuts any text before the Cmd tag. When the index is 0 the text already starts there,
            // and when it is -1 the text stays whole.
            if(index>0) {
                data = data.substring(index);
                AppLog.i("Heartbeat parseReceiveData\nindex:" + index+"\ndata:\n"+data);
            }
            JsonResponse response= ResponseParser.parse(data);
            if ("3020".equals(response.cmd)) {
                // The handler is held weakly, so if it has been collected only the listener is
                // notified.
                if (handlerRef != null && handlerRef.get() != null) {
                    Handler handler = (Handler) handlerRef.get();
                    Bundle bundle = new Bundle();
                    bundle.putString("status", response.status);
                    Message msg = handler.obtainMessage();
                    msg.what = 3020;
                    // The status is sent both as arg1 and as a string in the bundle.
                    msg.arg1 = Integer.parseInt(response.status);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
                if (statusListener != null){
                    AppLog.i("Heartbeat notifyStatus:"+response.status);
                    statusListener.onStatusChanged(response.status);
                }
            }
        }else if("8025".equals(cmdType)){
            int index = data.indexOf("<Cmd>8025</Cmd>");
            if(index>0) {
                data = data.substring(index);
                AppLog.i("Heartbeat parseReceiveData\nindex:" + index+"\ndata:\n"+data);
            }
            JsonResponse response= ResponseParser.parse(data);
            if ("8025".equals(response.cmd)){
                if(response.downloadUrl!=null) {
                    AppLog.e("Heartbeat 开始下载!");
                    // Created only for its own effects; the reference is not kept.
                    new DownloadManager(response.downloadUrl);
                }
            }
        }
    }

    public static void setStatusListener(LockStateListener statusListener) {
        HeartbeatClient.statusListener = statusListener;
    }

    /**
     * Holds the Handler that parseReceiveData casts and posts to.
     */
    public WeakReference handlerRef;

    public void connect() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                OutputStream out=null;
                try {
                    socket = new Socket();
                    // Uses the host from RequestSender.host() with any ":port" part removed, and
                    // waits at most 5000 ms to connect.
                    socket.connect(new InetSocketAddress(RequestSender.host().split(":")[0], 3333),5000);
                    new Thread(receiver).start();
                    out = socket.getOutputStream();
                    if (out==null)return;
                    String sendMsg="send SocketHB";
                    while (running){
                        out.write(sendMsg.getBytes());
                        out.flush();
                        AppLog.e("Heartbeat send SocketHB");
                        Thread.sleep(2000);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }catch (InterruptedException e){
                    e.printStackTrace();
                }finally {
                    IOUtils.closeQuietly(out);
                    IOUtils.closeQuietly(socket);
                    // Clears the same field that the receiver also closes and clears.
                    socket=null;
                }
            }
        });
    }

    /**
     * Clears running first so the loops stop; shutdown lets the current task finish but accepts no
     * new ones.
     */
    public void stop() {
        running =false;
        IOUtils.closeQuietly(socket);
        executor.shutdown();
    }
}
