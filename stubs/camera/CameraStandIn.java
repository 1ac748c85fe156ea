/*
 * Stand-in for the dash cam: the device this app talks to over the camera's own Wi-Fi, which no
 * machine here has. It serves the camera's HTTP commands, the files of its memory card, their
 * thumbnails, the firmware upload, the heartbeat socket and the vendor's OTA server answers, all
 * from state it keeps: the files really in its card folder and the settings it is sent.
 *
 * Run:   java stubs/camera/CameraStandIn.java <httpPort> <cardDir> [<address>]   (heartbeat on port 3333)
 * Everything listens on <address> only, a loopback address (default 127.0.0.1). Point the app
 * at it with -Ddvr.host=<address>:<httpPort> and -Ddvr.ota=<address>:<httpPort>.
 *
 * CARD: <cardDir>/CARDV/MOVIE (videos .MOV/.MP4), CARDV/PHOTO and CARDV/PARKING_PHOTO (.JPG),
 * created at start. Names are "yyyy_MMdd_HHmmss_NNN.EXT" (2024_0115_101530_001.MOV): the app reads
 * the date and time from these positions. A locked (read-only) file carries "_RO" before its
 * extension (2024_0115_101530_001_RO.MOV): the app tells locked files by "RO" in the path.
 * A video's thumbnail is its sidecar "<name without _RO>.JPG" in MOVIE if present (sidecars are
 * not listed). The device path of CARDV/MOVIE/X.MOV is "A:\CARDV\MOVIE\X.MOV"; its URL is
 * "http://<host>/CARDV/MOVIE/X.MOV" (the path with "A:" -> base URL, "\" -> "/").
 *
 * REQUESTS: GET /?custom=1&cmd=N[&par=<int>][&str=<URL-encoded text>]. Every reply (text/xml):
 *   <?xml version="1.0" encoding="UTF-8" ?>
 *   <Function>
 *   <Cmd>N</Cmd>
 *   <Status>S</Status>          S: 0 done; -1 refused, failed, bad argument or unknown command
 *   ...extra tags, one a line...
 *   </Function>
 * Text in tags is XML-escaped (&amp; &lt; &gt;). Extra tags per command:
 *   3012 version           <Version>1.0.30.225</Version> (1.0.30 is the model line that the
 *                          firmware upgrade compares; build 225 loads both paged lists)
 *   8015 device ids        <SN>20 characters</SN> <MacAddr>AA:BB:CC:DD:EE:FF</MacAddr>
 *   2019 live link         <Link>http://<host>/live.jpg</Link> (serves one JPEG frame)
 *   3024 card state        <Value>1</Value> (1 ready, 0 no card folder; GET /card?status=N sets it)
 *   3017 / 8012            <Value>free bytes</Value> / <Value>total bytes</Value>: the card is a
 *                          fixed 32 GiB; free = 32 GiB minus the bytes of the files in the folder
 *   3029 Wi-Fi             <SSID>CARDV-STANDIN</SSID> <Passphrase>12345678</Passphrase>
 *   3014 settings          per setting <Item><Key>cmd</Key><Value>v</Value></Item> for 2002
 *                          (the resolution's name, e.g. 1080P), 2003, 2004, 2007, 2011, 8005, 8023,
 *                          8026, 8027, 8030, 3050 (numbers as set by par)
 *   3030 resolutions       per item <Item><Name>1080P</Name><Label>1080P 1920x1080</Label></Item>
 *                          (2002's par is the index in this list)
 *   3031 option lists      <Item><Key>cmd</Key><Value>comma list</Value></Item>: 2003
 *                          OFF,1MIN,3MIN,5MIN,10MIN; 2011 and 8005 HIGH,MED,LOW,OFF; 8026 3MIN,6MIN;
 *                          8027 HIGH,MED,LOW; key 3032 value 1 = hotspot supported
 *   2017 snapshot          <FPath>device path of the new photo</FPath> (a real JPEG in PHOTO)
 *   8011 lock toggle       <FPath>the file's new device path</FPath> (str = device path; renames
 *                          X.MOV <-> X_RO.MOV)
 *   3015 all files, 8013 str "fromSec-toSec" (epoch seconds, inclusive; "now" allowed),
 *   8031 videos / 8032 photos str "fromMs-toMs-limit" (paged): newest first (by name), per file
 *       <File>
 *       <Name>2024_0115_101530_001.MOV</Name>
 *       <FPath>A:\CARDV\MOVIE\2024_0115_101530_001.MOV</FPath>
 *       <Size>bytes</Size>
 *       <Time>2024/01/15 10:15:30</Time>   (from the name, else the file's modification time)
 *       </File>
 *     8031/8032 add <More>1</More> when more files follow, <More>0</More> on the last page. Each
 *     query continues after the last file sent; the cursor restarts on 3001 and after a last page.
 * Other commands: 3016 link check, 3035 session reset, 2001 par 1/0 recording on/off (pushes 3020
 * status 1/2), 3001 par 1/2 mode, 3005 str yyyy-MM-dd + 3006 str HH:mm:ss set the camera clock
 * (used for new names), 4003 str=device path deletes (and the video's sidecar), settings 2002 2003
 * 2004 2007 2011 8005 8023 8026 8027 8030 3050 par=value (stored; -1 if out of range), 2015, 3021,
 * 3018, 3026 acknowledge, 3010 par 1 formats (empties the card), 3011 restores default settings,
 * 3004 str=password cipher (stored via decodePassword), 8052 str=VIN, 3032 str=name:key (hotspot),
 * 3033 par 1/0, 8099 always -1 (this camera holds no model key: the app's check fails), 3013
 * flashes the uploaded firmware: 0 when the last upload starts with "DVRFW <version>\n" (the
 * version becomes that one, the upload is consumed), else -1. 2001 par 1 is refused (-1) while the
 * card is not ready (3024 value 0).
 * Files: GET /CARDV/.../NAME downloads (Content-Length set; about 12 MB/s, as over Wi-Fi); GET
 * /CARDV/.../NAME?custom=1&cmd=4001 or /CARDV/.../NAME/?custom=1&cmd=4001 answers a small JPEG
 * thumbnail (image/jpeg).
 * Upload: POST / multipart/form-data, part "file": stored in the card's top folder; reply Cmd 0,
 * Status 0, <FPath>. Firmware: GET /firmware/DVR_<version>.bin (header line "DVRFW <version>").
 *
 * HEARTBEAT (TCP, port 3333 by default): the app writes "send SocketHB" (read and dropped); the
 * camera pushes, one tag a line: <Function> <Cmd>3020</Cmd> <Status>N</Status> </Function>
 * (1 recording on, 2 off, 10 lock storage full, 12/13 audio on/off, 14 disconnect) and after a
 * snapshot <Cmd>8025</Cmd> <Status>0</Status> <FPath>device path</FPath>.
 * Control path (no camera command): GET /push?status=N[&cmd=C] pushes <Cmd>C</Cmd> (default 3020)
 * with that status to every heartbeat client. GET /hold?cmd=N: the camera stops answering command
 * N (the request stays open, then is dropped) until GET /hold?cmd= .
 *
 * OTA SERVER: GET /ota, /<any>/ota, /m2121/562, or / without "custom" answers application/json:
 *   {"version":"1.0.30.230","url":"http://<host>/firmware/DVR_1.0.30.230.bin","allowVersion":"1.0.30.200"}
 * Control path: GET /release?version=V&allowVersion=A sets what it offers (an empty version: no
 * release, all three members ""); GET /release restores the default above. 3013 refuses (-1) a
 * firmware of another model line (its version up to the last '.' differs from the camera's).
 */
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraStandIn {

    static final String[][] RESOLUTIONS = {{"1440P", "1440P 2560x1440"}, {"1080P", "1080P 1920x1080"}, {"720P", "720P 1280x720"}};
    static final String[] SETTINGS = {"2002", "2003", "2004", "2007", "2011", "8005", "8023", "8026", "8027", "8030", "3050"};
    static final int[] DEFAULTS = {1, 2, 0, 1, 1, 1, 0, 0, 1, 1, 0};
    static final int[] MAXIMA = {2, 4, 1, 1, 3, 3, 1, 1, 2, 1, 1};
    static final String[][] OPTIONS = {{"2003", "OFF,1MIN,3MIN,5MIN,10MIN"}, {"2011", "HIGH,MED,LOW,OFF"},
            {"8005", "HIGH,MED,LOW,OFF"}, {"8026", "3MIN,6MIN"}, {"8027", "HIGH,MED,LOW"}, {"3032", "1"}};
    static final long CARD_BYTES = 32L * 1024 * 1024 * 1024;
    static final String OTA_VERSION = "1.0.30.230";
    static final String OTA_ALLOW_VERSION = "1.0.30.200";
    static final String[] FOLDERS = {"CARDV/MOVIE", "CARDV/PHOTO", "CARDV/PARKING_PHOTO"};
    static final String XML = "text/xml; charset=utf-8";

    final File card;
    final HttpServer http;
    final ServerSocket heartbeat;
    final ExecutorService pool;
    final List<Socket> clients = new CopyOnWriteArrayList<>();
    final Map<String, Integer> settings = new HashMap<>();
    String version = "1.0.30.225";
    String ssid = "CARDV-STANDIN";
    String passphrase = "12345678";
    String vin = "";
    String hotspot = null;
    boolean hotspotOn = false;
    boolean recording = true;
    int mode = 1;
    int cardStatus = 1;
    long clockOffsetMs = 0;
    String clockDate = null;
    String videoCursor = null;
    String photoCursor = null;
    File upload = null;
    String otaVersion = OTA_VERSION;
    String otaAllowVersion = OTA_ALLOW_VERSION;
    volatile String held = "";
    final Object holdLock = new Object();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8254;
        File cardDir = new File(args.length > 1 ? args[1] : "card");
        String address = args.length > 2 ? args[2] : "127.0.0.1";
        new CameraStandIn(address, port, 3333, cardDir);
        System.out.println("Camera stand-in on http://" + address + ":" + port + ", heartbeat " + address
                + ":3333, card " + cardDir.getAbsolutePath());
    }

    CameraStandIn(String address, int httpPort, int heartbeatPort, File cardDir) throws IOException {
        card = cardDir.getCanonicalFile();
        makeFolders();
        restoreDefaults();
        InetAddress local = InetAddress.getByName(address);
        heartbeat = new ServerSocket();
        heartbeat.setReuseAddress(true);
        heartbeat.bind(new InetSocketAddress(local, heartbeatPort));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "camera-stand-in");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 16);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        pool.execute(this::acceptHeartbeats);
    }

    /** 3004's str: Base64 of the password under AES/ECB/PKCS5Padding with the protocol's key. */
    static String decodePassword(String cipher) {
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(
                    "DvrWifiPassword!".getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(c.doFinal(java.util.Base64.getDecoder().decode(cipher)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host != null ? host : "127.0.0.1:" + http.getAddress().getPort();
            File f = cardFile(URLDecoder.decode(path, "UTF-8"));
            if ("POST".equals(ex.getRequestMethod())) {
                send(ex, 200, XML, receiveUpload(ex));
            } else if ("1".equals(q.get("custom")) && q.get("cmd") != null) {
                if (path.equals("/") && q.get("cmd").equals(held)) {
                    hold(q.get("cmd"));
                } else if (path.equals("/")) {
                    send(ex, 200, XML, command(q.get("cmd"), q.get("par"), q.get("str"), host));
                } else if ("4001".equals(q.get("cmd")) && f != null && f.isFile()) {
                    send(ex, 200, "image/jpeg", thumbnail(f));
                } else {
                    send(ex, 404, XML, reply(q.get("cmd"), -1, ""));
                }
            } else if (path.equals("/push")) {
                String cmd = q.containsKey("cmd") ? q.get("cmd") : "3020";
                int n = push(cmd, q.get("status"), "");
                send(ex, 200, "text/plain", "pushed " + cmd + "/" + q.get("status") + " to " + n + " client(s)\n");
            } else if (path.equals("/card")) {
                cardStatus = Integer.parseInt(q.get("status"));
                send(ex, 200, "text/plain", "card status " + cardStatus + "\n");
            } else if (path.equals("/hold")) {
                synchronized (holdLock) {
                    held = q.containsKey("cmd") ? q.get("cmd") : "";
                    holdLock.notifyAll();
                }
                send(ex, 200, "text/plain", "holding " + held + "\n");
            } else if (path.equals("/release")) {
                otaVersion = q.containsKey("version") ? q.get("version") : OTA_VERSION;
                otaAllowVersion = q.containsKey("allowVersion") ? q.get("allowVersion") : OTA_ALLOW_VERSION;
                send(ex, 200, "text/plain", "release " + otaVersion + "\n");
            } else if (path.equals("/ota") || path.endsWith("/ota") || path.equals("/m2121/562") || path.equals("/")) {
                System.out.println("ota " + path + " -> " + otaVersion);
                boolean none = otaVersion.isEmpty();
                send(ex, 200, "application/json", "{\"version\":\"" + otaVersion + "\",\"url\":\"" + (none ? "" : "http://" + host
                        + "/firmware/DVR_" + otaVersion + ".bin") + "\",\"allowVersion\":\"" + (none ? "" : otaAllowVersion) + "\"}");
            } else if (path.startsWith("/firmware/DVR_") && path.endsWith(".bin")) {
                send(ex, 200, "application/octet-stream", firmware(path.substring(14, path.length() - 4)));
            } else if (path.equals("/live.jpg")) {
                send(ex, 200, "image/jpeg", jpeg(generated(640, 360, String.valueOf(System.currentTimeMillis() / 1000))));
            } else if (f != null && f.isFile()) {
                String n = f.getName().toUpperCase();
                ex.getResponseHeaders().set("Content-Type", isPhoto(f) ? "image/jpeg" : n.endsWith(".MP4") ? "video/mp4"
                        : n.endsWith(".MOV") ? "video/quicktime" : "application/octet-stream");
                ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
                try (OutputStream out = ex.getResponseBody(); InputStream in = Files.newInputStream(f.toPath())) {
                    byte[] buf = new byte[65536];
                    for (int k; (k = in.read(buf)) != -1; Thread.sleep(5)) {
                        out.write(buf, 0, k);
                    }
                }
            } else {
                send(ex, 404, "text/plain", "not found\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e + "\n");
        } finally {
            ex.close();
        }
    }

    synchronized String command(String cmd, String par, String str, String host) throws IOException {
        int p = -1;
        try {
            p = par == null ? -1 : Integer.parseInt(par.trim());
        } catch (NumberFormatException ignored) {
        }
        StringBuilder x = new StringBuilder();
        int status = 0;
        int setting = indexOf(SETTINGS, cmd);
        File f = cardFile(str);
        if (setting != -1) {
            if (p < 0 || p > MAXIMA[setting]) {
                status = -1;
            } else {
                settings.put(cmd, p);
            }
        } else {
            switch (cmd) {
                case "3016": case "3035": case "2015": case "3021": case "3018": case "3026":
                    break;
                case "2001":
                    if (p == 0 || p == 1 && cardStatus == 1 && card.isDirectory()) {
                        recording = p == 1;
                        push("3020", recording ? "1" : "2", "");
                    } else {
                        status = -1;
                    }
                    break;
                case "3001":
                    mode = p;
                    videoCursor = photoCursor = null;
                    break;
                case "2019":
                    x.append(tag("Link", "http://" + host + "/live.jpg"));
                    break;
                case "2017":
                    String photo = tag("FPath", devicePath(snapshot()));
                    x.append(photo);
                    push("8025", "0", photo);
                    break;
                case "3024":
                    x.append(tag("Value", String.valueOf(card.isDirectory() ? cardStatus : 0)));
                    break;
                case "3012":
                    x.append(tag("Version", version));
                    break;
                case "8015":
                    x.append(tag("SN", "DVRSTANDIN0000000001")).append(tag("MacAddr", "02:00:00:00:00:01"));
                    break;
                case "3005": case "3006":
                    status = setClock(cmd, str) ? 0 : -1;
                    break;
                case "3015":
                    files(x, listFiles(true, true), 0, Long.MAX_VALUE);
                    break;
                case "8013":
                    String[] range = str == null ? new String[0] : str.split("-");
                    if (range.length == 2) {
                        files(x, listFiles(true, true), seconds(range[0]) * 1000, seconds(range[1]) * 1000 + 999);
                    } else {
                        status = -1;
                    }
                    break;
                case "8031": case "8032":
                    status = page(x, cmd.equals("8031"), str) ? 0 : -1;
                    break;
                case "4003":
                    status = f != null && f.isFile() && f.delete() ? 0 : -1;
                    if (status == 0 && isVideo(f)) {
                        sidecar(f).delete();
                    }
                    break;
                case "8011":
                    File renamed = f == null ? null : new File(f.getParentFile(), toggledName(f.getName()));
                    if (f != null && f.isFile() && !renamed.exists() && f.renameTo(renamed)) {
                        x.append(tag("FPath", devicePath(renamed)));
                    } else {
                        status = -1;
                    }
                    break;
                case "3029":
                    x.append(tag("SSID", ssid)).append(tag("Passphrase", passphrase));
                    break;
                case "3014":
                    for (int i = 0; i < SETTINGS.length; i++) {
                        int v = settings.get(SETTINGS[i]);
                        item(x, "Key", SETTINGS[i], "Value", i == 0 ? RESOLUTIONS[v][0] : String.valueOf(v));
                    }
                    break;
                case "3030":
                    for (String[] r : RESOLUTIONS) {
                        item(x, "Name", r[0], "Label", r[1]);
                    }
                    break;
                case "3031":
                    for (String[] o : OPTIONS) {
                        item(x, "Key", o[0], "Value", o[1]);
                    }
                    break;
                case "3010":
                    if (p == 1) {
                        deleteTree(card);
                        makeFolders();
                        upload = null;
                        videoCursor = photoCursor = null;
                    } else {
                        status = -1;
                    }
                    break;
                case "3011":
                    restoreDefaults();
                    break;
                case "3017":
                    x.append(tag("Value", String.valueOf(Math.max(0, CARD_BYTES - used(card)))));
                    break;
                case "8012":
                    x.append(tag("Value", String.valueOf(CARD_BYTES)));
                    break;
                case "3004":
                    String plain = str == null ? null : decodePassword(str);
                    if (plain == null || plain.isEmpty()) {
                        status = -1;
                    } else {
                        passphrase = plain;
                    }
                    break;
                case "8052":
                    vin = str == null ? "" : str;
                    break;
                case "3032":
                    int colon = str == null ? -1 : str.indexOf(':');
                    if (colon > 0 && colon < str.length() - 1) {
                        hotspot = str;
                    } else {
                        status = -1;
                    }
                    break;
                case "3033":
                    hotspotOn = p == 1;
                    break;
                case "3013":
                    status = flash() ? 0 : -1;
                    break;
                default: // 8099 too: this camera holds no model key
                    status = -1;
            }
        }
        System.out.println("cmd " + cmd + (par != null ? " par=" + par : "") + (str != null ? " str=" + str : "") + " -> " + status);
        return reply(cmd, status, x.toString());
    }

    static String reply(String cmd, int status, String extra) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n" + tag("Cmd", cmd)
                + tag("Status", String.valueOf(status)) + extra + "</Function>\n";
    }

    static String tag(String name, String text) {
        String t = text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + t + "</" + name + ">\n";
    }

    static void item(StringBuilder x, String tag1, String text1, String tag2, String text2) {
        x.append("<Item>\n").append(tag(tag1, text1)).append(tag(tag2, text2)).append("</Item>\n");
    }

    void restoreDefaults() {
        for (int i = 0; i < SETTINGS.length; i++) {
            settings.put(SETTINGS[i], DEFAULTS[i]);
        }
    }

    // ---- card ----

    void makeFolders() {
        for (String folder : FOLDERS) {
            new File(card, folder).mkdirs();
        }
    }

    /** Files on the card, newest first (by name, then path). Sidecar JPGs in MOVIE are not listed. */
    List<File> listFiles(boolean videos, boolean photos) {
        List<File> list = new ArrayList<>();
        for (String folder : FOLDERS) {
            File[] files = new File(card, folder).listFiles();
            for (File f : files == null ? new File[0] : files) {
                if (f.isFile() && (videos && isVideo(f) || photos && !folder.endsWith("MOVIE") && isPhoto(f))) {
                    list.add(f);
                }
            }
        }
        Collections.sort(list, (a, b) -> sortKey(b).compareTo(sortKey(a)));
        return list;
    }

    static String sortKey(File f) {
        return f.getName() + "|" + f.getPath();
    }

    /** Appends the files whose time lies in [fromMs, toMs]. */
    void files(StringBuilder x, List<File> list, long fromMs, long toMs) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        for (File f : list) {
            long t = fileTime(f);
            if (t >= fromMs && t <= toMs) {
                x.append("<File>\n").append(tag("Name", f.getName())).append(tag("FPath", devicePath(f)))
                        .append(tag("Size", String.valueOf(f.length()))).append(tag("Time", fmt.format(new Date(t))))
                        .append("</File>\n");
            }
        }
    }

    /** One page of a paged query, str "fromMs-toMs-limit", continuing after the cursor. */
    boolean page(StringBuilder x, boolean videos, String str) {
        String[] a = str == null ? new String[0] : str.split("-");
        long from;
        long to;
        int limit;
        try {
            from = Long.parseLong(a[0].trim());
            to = Long.parseLong(a[1].trim());
            limit = Integer.parseInt(a[2].trim());
        } catch (RuntimeException e) {
            return false;
        }
        String cursor = videos ? videoCursor : photoCursor;
        List<File> matching = new ArrayList<>();
        for (File f : listFiles(videos, !videos)) {
            long t = fileTime(f);
            if (t >= from && t <= to && (cursor == null || sortKey(f).compareTo(cursor) < 0)) {
                matching.add(f);
            }
        }
        List<File> page = matching.subList(0, limit <= 0 ? matching.size() : Math.min(limit, matching.size()));
        files(x, page, Long.MIN_VALUE, Long.MAX_VALUE);
        boolean more = matching.size() > page.size();
        x.append(tag("More", more ? "1" : "0"));
        String next = more ? sortKey(page.get(page.size() - 1)) : null;
        if (videos) {
            videoCursor = next;
        } else {
            photoCursor = next;
        }
        return true;
    }

    /** The time in the name "yyyy_MMdd_HHmmss...", else the modification time. */
    static long fileTime(File f) {
        String n = f.getName();
        if (!n.matches("\\d{4}_\\d{4}_\\d{6}.*")) {
            return f.lastModified();
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Integer.parseInt(n.substring(0, 4)), Integer.parseInt(n.substring(5, 7)) - 1, Integer.parseInt(n.substring(7, 9)),
                Integer.parseInt(n.substring(10, 12)), Integer.parseInt(n.substring(12, 14)), Integer.parseInt(n.substring(14, 16)));
        return c.getTimeInMillis();
    }

    static long seconds(String s) {
        return s.trim().equals("now") ? System.currentTimeMillis() / 1000 : Long.parseLong(s.trim());
    }

    String devicePath(File f) {
        return "A:\\" + card.toPath().relativize(f.toPath()).toString().replace('/', '\\');
    }

    /** The card file for a device path "A:\..." or a URL path "/CARDV/...", or null if outside. */
    File cardFile(String path) throws IOException {
        if (path == null) {
            return null;
        }
        String rel = path.replace('\\', '/');
        rel = rel.regionMatches(true, 0, "A:", 0, 2) ? rel.substring(2) : rel;
        File f = new File(card, rel).getCanonicalFile();
        return f.toPath().startsWith(card.toPath()) && !f.equals(card) ? f : null;
    }

    static boolean isVideo(File f) {
        String n = f.getName().toUpperCase();
        return n.endsWith(".MOV") || n.endsWith(".MP4");
    }

    static boolean isPhoto(File f) {
        String n = f.getName().toUpperCase();
        return n.endsWith(".JPG") || n.endsWith(".JPEG");
    }

    /** X.MOV <-> X_RO.MOV. */
    static String toggledName(String name) {
        int dot = name.lastIndexOf('.') == -1 ? name.length() : name.lastIndexOf('.');
        String base = name.substring(0, dot);
        String ext = name.substring(dot);
        return base.endsWith("_RO") ? base.substring(0, base.length() - 3) + ext : base + "_RO" + ext;
    }

    /** A video's thumbnail file: its name without "_RO" and with ".JPG". */
    static File sidecar(File video) {
        String base = video.getName().substring(0, video.getName().lastIndexOf('.'));
        base = base.endsWith("_RO") ? base.substring(0, base.length() - 3) : base;
        return new File(video.getParentFile(), base + ".JPG");
    }

    File snapshot() throws IOException {
        String stamp = new SimpleDateFormat("yyyy_MMdd_HHmmss").format(new Date(System.currentTimeMillis() + clockOffsetMs));
        File dir = new File(card, "CARDV/PHOTO");
        dir.mkdirs();
        File f;
        int seq = 1;
        do {
            f = new File(dir, String.format("%s_%03d.JPG", stamp, seq++));
        } while (f.exists() || new File(dir, toggledName(f.getName())).exists());
        Files.write(f.toPath(), jpeg(generated(1280, 720, stamp)));
        return f;
    }

    /** 3005 str = a date (8 digits, e.g. 2024-01-15), 3006 str = a time (6 digits, e.g. 10:15:30). */
    boolean setClock(String cmd, String str) {
        String digits = str == null ? "" : str.replaceAll("[^0-9]", "");
        if (cmd.equals("3005")) {
            clockDate = digits.length() == 8 ? digits : clockDate;
            return digits.length() == 8;
        }
        String date = clockDate != null ? clockDate : new SimpleDateFormat("yyyyMMdd").format(new Date());
        try {
            if (digits.length() != 6) {
                return false;
            }
            clockOffsetMs = new SimpleDateFormat("yyyyMMddHHmmss").parse(date + digits).getTime() - System.currentTimeMillis();
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    static long used(File dir) {
        long sum = 0;
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            sum += f.isDirectory() ? used(f) : f.length();
        }
        return sum;
    }

    static void deleteTree(File dir) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                deleteTree(f);
            }
            f.delete();
        }
    }

    // ---- images ----

    static byte[] thumbnail(File f) throws IOException {
        File source = isVideo(f) ? sidecar(f) : f;
        BufferedImage img = source.isFile() ? ImageIO.read(source) : null;
        if (img == null) {
            return jpeg(generated(160, 90, f.getName()));
        }
        int h = Math.max(1, img.getHeight() * 160 / Math.max(1, img.getWidth()));
        BufferedImage small = new BufferedImage(160, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, 160, h, null);
        g.dispose();
        return jpeg(small);
    }

    /** A picture without text (no fonts needed): a gradient and bars from the seed. */
    static BufferedImage generated(int w, int h, String seed) {
        int hash = seed.hashCode();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int y = 0; y < h; y++) {
            g.setColor(new Color((hash >> 16 & 0x7f) + y * 100 / h, (hash >> 8 & 0x7f) + 40, (hash & 0x7f) + 100 - y * 100 / h));
            g.drawLine(0, y, w, y);
        }
        for (int i = 0; i < 8; i++) {
            g.setColor(new Color((hash >>> (i * 4)) & 0xffffff));
            g.fillRect(w * i / 8, h * 3 / 4, w / 8 - 2, h / 8);
        }
        g.dispose();
        return img;
    }

    static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ---- firmware ----

    static byte[] firmware(String ver) {
        byte[] head = ("DVRFW " + ver + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[256 * 1024];
        for (int i = 0; i < data.length; i++) {
            data[i] = i < head.length ? head[i] : (byte) (i * 31 + (i >> 8));
        }
        return data;
    }

    /** Stores the multipart part "file" in the card's top folder. */
    synchronized String receiveUpload(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = readAll(ex.getRequestBody());
        if (!type.contains("boundary=")) {
            return reply("0", -1, "");
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start != -1) {
            int headStart = start + delimiter.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = headEnd == -1 ? -1 : indexOf(body, delimiter, headEnd);
            if (next == -1) {
                break;
            }
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            if (head.contains("name=\"file\"")) {
                int fn = head.indexOf("filename=\"");
                String name = fn == -1 ? "" : new File(head.substring(fn + 10, head.indexOf('"', fn + 10)).replace('\\', '/')).getName();
                File f = new File(card, name.isEmpty() ? "upload.bin" : name);
                try (OutputStream out = Files.newOutputStream(f.toPath())) {
                    out.write(body, headEnd + 4, next - 2 - (headEnd + 4));
                }
                upload = f;
                System.out.println("upload " + f.getName() + " " + f.length() + " bytes");
                return reply("0", 0, tag("FPath", devicePath(f)));
            }
            start = next;
        }
        return reply("0", -1, "");
    }

    /** Applies the uploaded firmware (a file starting "DVRFW <version>\n"): the version becomes its own. */
    boolean flash() throws IOException {
        if (upload == null || !upload.isFile()) {
            return false;
        }
        byte[] head = new byte[64];
        int n;
        try (InputStream in = Files.newInputStream(upload.toPath())) {
            n = Math.max(0, in.read(head));
        }
        String first = new String(head, 0, n, StandardCharsets.US_ASCII).split("\n")[0];
        String next = first.startsWith("DVRFW ") ? first.substring(6).trim() : "";
        if (next.isEmpty() || !next.substring(0, next.lastIndexOf('.') + 1).equals(version.substring(0, version.lastIndexOf('.') + 1))) {
            return false;
        }
        version = next;
        upload.delete();
        upload = null;
        return true;
    }

    /** Keeps a request to a held command open until the hold is lifted; it then ends without a reply. */
    void hold(String cmd) throws InterruptedException {
        System.out.println("cmd " + cmd + " held");
        synchronized (holdLock) {
            while (cmd.equals(held)) {
                holdLock.wait();
            }
        }
    }

    // ---- heartbeat ----

    void acceptHeartbeats() {
        while (!heartbeat.isClosed()) {
            try {
                final Socket s = heartbeat.accept();
                clients.add(s);
                pool.execute(() -> {
                    try (InputStream in = s.getInputStream()) {
                        byte[] buf = new byte[256];
                        while (in.read(buf) != -1) {
                            // "send SocketHB": nothing to answer
                        }
                    } catch (IOException ignored) {
                    } finally {
                        clients.remove(s);
                        close(s);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Sends one <Function> block, one tag a line, to every heartbeat client; returns how many got it. */
    int push(String cmd, String status, String extra) {
        byte[] block = ("<Function>\n" + tag("Cmd", cmd) + tag("Status", status) + extra + "</Function>\n").getBytes(StandardCharsets.UTF_8);
        int n = 0;
        for (Socket s : clients) {
            try {
                synchronized (s) {
                    s.getOutputStream().write(block);
                    s.getOutputStream().flush();
                }
                n++;
            } catch (IOException e) {
                clients.remove(s);
                close(s);
            }
        }
        return n;
    }

    // ---- helpers ----

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static int indexOf(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
