/*
 * Shows the video and photo lists stored on a connected recorder, and lets the user select,
 * download and delete entries; leaving the screen sends a mode-switch command first. onCreate
 * chooses the first list requests from the firmware code and the version checks. The shared
 * responseListener routes every command reply by its request code. List replies rebuild videoList
 * or photoList through buildDisplayList, refresh the fragments and start thumbnail fetches, whose
 * listeners write bitmaps back by index. Downloads run in Downloader, which posts progress and end
 * messages to RemoteHandler. Closing works in order: exitActivity sends request 1, whose success
 * sends request 10, and a successful reply to 10 finishes the activity.
 */
package com.garvevel.dvr;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garvevel.cckit.CCKit;
import com.garvevel.model.MediaFile;
import com.garvevel.wheelview.WheelView;
import com.inseal.CarDVR.R;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import adapter.TextWheelAdapter;

import app.storage.StoragePaths;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;
import dialog.ProgressDialog;

import app.media.list.DownloadListener;

import app.download.Downloader;
import app.util.ResponseParser;
import app.download.VersionCheck;

import app.model.JsonResponse;

import app.util.AppLog;
import app.util.MediaScanner;
import app.util.PermissionUtil;
import app.util.RequestSender;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RemoteActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * Created in onCreate around photoList and always cast to RemotePhotoFragment where used; the
     * activity calls refreshAdapter, refreshItem, removeItem, updateEmptyView and openPendingItem
     * on it.
     */
    public Fragment photoFragment;
    /**
     * Preferences named "parkingPhoto". Key "remoteName" holds the name of the last parking photo
     * deleted from this screen, and onCreate reads it back into parkingPhotoName before any list
     * is built.
     */
    public SharedPreferences prefs;
    public FragmentManager fragmentManager;
    /**
     * pendingDownload is set only by downloadSingleFile. RemoteHandler case 2 reads it to open the
     * downloaded item instead of showing the completion toast, and failure or low-storage messages
     * clear it.
     */
    public boolean pendingDownload, pendingLoad;
    /**
     * Created and shown in onCreate, then reused with new messages for mode switches, searches and
     * single downloads; reply branches dismiss it only while the activity is not finishing.
     */
    public LoadingDialog loadingDialog;
    public Button videoButton, photoButton, selectAllButton, editButton, cancelButton, okButton;
    public ImageButton backButton, searchButton, downloadButton, trashButton;
    public LinearLayout checkLayout, searchLayout;
    public Fragment videoFragment;
    public WheelView timeWheel;
    public TextWheelAdapter timeAdapter;
    /**
     * connectCount is the retry budget for error statuses -22 and -256 in onSucceed. Retries stop
     * once it reaches 2. onResume resets it to 0, and so does a successful 3035 reply.
     */
    public int mode = 0, connectCount = 0;//0: video, 1: photo
    /**
     * When refreshing is true, refreshViews and setAllSelected call refreshAdapter instead of
     * updateEmptyView, and tab clicks do not request a list. canLoadMore makes the load-more toast
     * appear at most once. hasParkingPhoto and supportsNewApi are set from the version checks in
     * onCreate. parkingPhotoFound marks that buildDisplayList has already placed a parking photo.
     */
    public boolean editMode = false, selectAllMode = false, videoFirstFetch = true, photoFirstFetch = true, photoChanged = false, videoChanged = false, refreshing = false, canLoadMore = true, supportsNewApi = false, parkingPhotoFound = false, hasParkingPhoto = false;
    /**
     * videoListCode and photoListCode are the request codes given to queryVideos and queryPhotos;
     * onSucceed matches its what argument against them.
     */
    public final int videoCode = 10, videoListCode = 11, photoListCode = 12;
    /**
     * todayDate is formatted in onCreate as "yyyy/MM/dd" and compared with item.date when the
     * first date header is built. parkingPhotoName starts from the stored "remoteName" value.
     */
    public String deviceVersion = null, todayDate = null, parkingPhotoName = null;
    public ProgressDialog downloadDialog;
    /**
     * Both lists hold MediaFile entries mixed with type 5 date headers. The same instances are
     * handed to the fragments in onCreate, so the code here changes them with clear, addAll and
     * remove, and the adapters show the result once refreshed.
     */
    public final ArrayList videoList = new ArrayList(), photoList = new ArrayList();
    /**
     * Holds at most one running Downloader. Every start path cancels and drops the previous task
     * before creating a new one.
     */
    public Downloader downloadTask;
    /**
     * The listener this screen gave Downloader, so onDestroy clears only its own.
     */
    public DownloadListener scanListener;
    public boolean photoLoading = false;
    /**
     * Receives the progress and end messages from Downloader; the download dialogs post code 3 to
     * it when the user cancels.
     */
    public RemoteHandler handler;
    /**
     * Replaced in onCreate by the "fw_version" intent extra, which defaults to 225. The value 224
     * chooses both the first requests and whether a tab switch reloads its list.
     */
    public int firmwareVersion = 225;
    /**
     * Set as the cancel sign on every thumbnail request, so exitActivity can drop all of them with
     * a single cancelBySign call.
     */
    public Object cancelSign = new Object();
    /**
     * Shared by every command sent from this screen; the what argument is the request code passed
     * as the first argument to RequestSender.
     */
    public OnResponseListener responseListener = new OnResponseListener()
    {
        @Override
        public void onFailed(int what, Response response)
        {
            // Any failed request closes the loading dialog first, so a failure never leaves the
            // screen blocked behind it.
            if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
            Throwable exception = response.getException();
            AppLog.error("Error:" + exception.getMessage());
            AppLog.error("onResponseListener Error:" + exception.getMessage());
            // For requests 3016 and 3035, a message that contains "Failed", "failed" or "not
            // available" is only logged. Any other failure of those two requests sends 3016 again.
            // Failures of other requests are only logged.
            if ((what == 3016 || what == 3035) && (exception.getMessage().contains("Failed") || exception.getMessage().contains("failed") || exception.getMessage().contains("not available")))
            {
                AppLog.error("onResponseListener Error dialogToWiFiSetting");
            }
            else if (what == 3016 || what == 3035)
            {
                RequestSender.sendCommand(3016, 3016, RemoteActivity.this.responseListener);
            }
        }

        @Override
        public void onFinish(int what)
        {
            AppLog.info("onFinish what:" + what);
        }

        @Override
        public void onStart(int what)
        {
            AppLog.info("onStart what:" + what);
        }

        @Override
        public void onSucceed(int what, Response response)
        {
            // headResult is used only in the log line below.
            int responseCode = response.getHeaders().getResponseCode();
            String headResult = String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getNetworkMillis());
            String result = (String) response.get();
            AppLog.info("Remote onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + headResult + ", result:\n" + result);
            String status = null;
            // status stays null when the parser returns null; every check below treats null as a
            // status other than "0".
            JsonResponse jsonResponse = ResponseParser.parseResult(result);
            if (jsonResponse != null)
            {
                status = jsonResponse.status;
            }
            AppLog.debug("status:" + status + "; connectCount:" + connectCount);
            // Error status: reconnect at most twice before handling the result as usual
            if (status != null && !status.equals("0") && connectCount < 2)
            {
                // Only -22 and -256 count against connectCount. For a 3016 reply, the next five
                // lines send 3035, 2001 with 0, set device mode 1, send 3001 with 2, then send
                // 3016 again. Trace: the first "-22" for 3016 raises connectCount from 0 to 1 and
                // sends the sequence, the second raises it to 2, and the third reply skips this
                // block and is handled as usual, which dismisses the dialog.
                if (status.equals("-22") || status.equals("-256"))
                {
                    connectCount++;
                    if (what == 3016)
                    {
                        RequestSender.sendCommand(3035, 3035, RemoteActivity.this.responseListener);
                        RequestSender.sendCommandWithParam(2001, 2001, 0, RemoteActivity.this.responseListener);
                        CCKit.getInstance().getDeviceInfo().setMode(1);
                        RequestSender.sendCommandWithParam(3001, 3001, 2, RemoteActivity.this.responseListener);
                        RequestSender.sendCommand(3016, 3016, RemoteActivity.this.responseListener);
                        return;
                    }
                }
                // A mode switch failed with -22 or -256 is retried while the budget lasts. Other
                // error statuses fall through to switch_mode_fail below.
                if (what == 1 && (status.equals("-22") || status.equals("-256")))
                {
                    switchMode();
                    return;
                }
            }
            // A successful 3035 reply refills the retry budget for later errors.
            if (what == 3035 && status != null && status.equals("0"))
            {
                connectCount = 0;
            }
            // Any 3016 reply that reaches this point, whether it succeeded or ran out of retries,
            // closes the loading dialog.
            if (what == 3016)
            {
                if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }
            // Request 1 comes from switchMode. On status "0" the local device mode is set to 1 and
            // 2001 is sent with 1 under request code 10; the reply to 10 decides whether the
            // screen closes.
            if (what == 1)
            {
                if (status != null && status.equals("0"))
                {
                    CCKit.getInstance().getDeviceInfo().setMode(1);
                    RequestSender.sendCommandWithParam(10, 2001, 1, responseListener);
                }
                else
                {
                    new ConfirmDialog(RemoteActivity.this, getString(R.string.switch_mode_fail)).show();
                }
            }
            else if (what == 10)
            {
                if (status != null && status.equals("0"))
                {
                    // Only a successful reply to request 10 closes the screen. A background thread
                    // waits 500 ms, then dismisses the dialog and finishes on the UI thread.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Thread.sleep(500);
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing())
                                            loadingDialog.dismiss();
                                        finish();
                                    }
                                });
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                else
                {
                    if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    new ConfirmDialog(RemoteActivity.this, getString(R.string.switch_mode_fail)).show();
                }
            }
            else if (what == videoListCode)
            {
                // A -256 reply to the video query falls back to requestAllVideos. That sends 8013,
                // so the result arrives in the 3015/8013 branch, which replaces both lists.
                if (status != null && status.equals("-256"))
                {
                    requestAllVideos();
                    return;
                }
                if (!isFinishing())
                {
                    JsonResponse videoResponse = ResponseParser.parseFileList(result);
                    if (videoResponse != null && videoResponse.getVideoList() != null)
                    {
                        // Old and new entries are merged and regrouped together. buildDisplayList
                        // drops the old headers and emits new ones. Example: old [header D1,
                        // a(D1)] plus new [b(D1), c(D2)] gives [header D1, a, b, header D2, c], so
                        // D1 keeps a single header.
                        ArrayList rawVideos = new ArrayList();
                        rawVideos.addAll(videoList);
                        rawVideos.addAll(videoResponse.getVideoList());
                        ArrayList videos = buildDisplayList(0, rawVideos);
                        videoList.clear();
                        videoList.addAll(videos);
                        ((RemoteVideoFragment) videoFragment).refreshAdapter();
                        // canLoadMore is true only until showLoadMoreTip first runs, so the toast
                        // appears once per activity.
                        if (canLoadMore && videoList.size() > 0)
                        {
                            showLoadMoreTip();
                        }
                        fetchVideoThumbnails();
                    }
                    if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    refreshViews();
                }
                // photoLoading is cleared after both video and photo list replies, even when the
                // activity is finishing.
                photoLoading = false;
            }
            else if (what == photoListCode)
            {
                // A -256 photo reply returns before any other step here, so the loading dialog and
                // photoLoading stay as they are.
                if (status != null && status.equals("-256"))
                    return;
                if (!isFinishing())
                {
                    JsonResponse photoResponse = ResponseParser.parseFileList(result);
                    if (photoResponse != null && photoResponse.getPhotoList() != null)
                    {
                        ArrayList rawPhotos = new ArrayList();
                        rawPhotos.addAll(photoList);
                        rawPhotos.addAll(photoResponse.getPhotoList());
                        ArrayList photos = buildDisplayList(1, rawPhotos);
                        photoList.clear();
                        photoList.addAll(photos);
                        ((RemotePhotoFragment) photoFragment).refreshAdapter();
                        if (canLoadMore && photoList.size() > 0)
                        {
                            showLoadMoreTip();
                        }
                        fetchPhotoThumbnails();
                    }
                    if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    refreshViews();
                }
                photoLoading = false;
            }
            else if (what == 3015 || what == 8013)
            {
                // Replies to 3015 and 8013 replace both lists instead of merging; a -256 status
                // sends 3035 and skips the list update.
                if (status != null && status.equals("-256"))
                {
                    RequestSender.sendCommand(3035, 3035, RemoteActivity.this.responseListener);
                    return;
                }
                if (!isFinishing())
                {
                    JsonResponse fileListResponse = ResponseParser.parseFileList(result);
                    ArrayList videos = new ArrayList();
                    if (fileListResponse != null && fileListResponse.getVideoList() != null)
                    {
                        // Sorts by name in descending order, so an item named "B" comes before
                        // "A". buildDisplayList starts a new header whenever the date changes, so
                        // one header per date depends on items of the same date sitting next to
                        // each other.
                        Collections.sort(fileListResponse.getVideoList(), new Comparator<MediaFile>()
                        {
                            @Override
                            public int compare(MediaFile lhs, MediaFile rhs)
                            {
                                return rhs.name.compareTo(lhs.name);
                            }
                        });
                        videos = buildDisplayList(0, fileListResponse.getVideoList());
                    }
                    videoList.clear();
                    videoList.addAll(videos);
                    ((RemoteVideoFragment) videoFragment).refreshAdapter();
                    fetchVideoThumbnails();
                    ArrayList photos = new ArrayList();
                    if (fileListResponse != null && fileListResponse.getPhotoList() != null)
                    {
                        Collections.sort(fileListResponse.getPhotoList(), new Comparator<MediaFile>()
                        {
                            @Override
                            public int compare(MediaFile lhs, MediaFile rhs)
                            {
                                return rhs.name.compareTo(lhs.name);
                            }
                        });
                        photos = buildDisplayList(1, fileListResponse.getPhotoList());
                    }
                    else photos.clear();
                    photoList.clear();
                    photoList.addAll(photos);
                    ((RemotePhotoFragment) photoFragment).refreshAdapter();
                    if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    fetchPhotoThumbnails();
                    refreshViews();
                }
            }
        }
    };
    /**
     * The what argument is the item's index in the copy that fetchPhotoThumbnails walked. An index
     * beyond the current photoList is dropped, so a shrunken list gets no bitmap.
     */
    public OnResponseListener photoBitmapListener = new OnResponseListener()
    {
        @Override
        public void onFailed(int i, Response response)
        {
            AppLog.error("====================onBitmapResponseListener====================\nerror requestCode:" + i);
        }

        @Override
        public void onFinish(int i)
        {
        }

        @Override
        public void onStart(int i)
        {
        }

        @Override
        public void onSucceed(int position, Response response)
        {
            AppLog.info("onBitmapResponseListener position:" + position + ", took time:" + response.getNetworkMillis() + ",  cache:" + response.isFromCache());
            if (position < photoList.size())
            {
                ((MediaFile) photoList.get(position)).thumbnail = (Bitmap) response.get();
                ((RemotePhotoFragment) photoFragment).refreshItem(position);
            }
        }
    };
    /**
     * Works like photoBitmapListener, but writes into videoList and refreshes the video fragment.
     */
    public OnResponseListener videoBitmapListener = new OnResponseListener()
    {
        @Override
        public void onFailed(int i, Response response)
        {
            AppLog.error("====================onBitmapResponseListener====================\nerror requestCode:" + i);
        }

        @Override
        public void onFinish(int i)
        {
        }

        @Override
        public void onStart(int i)
        {
        }

        @Override
        public void onSucceed(int position, Response response)
        {
            AppLog.info("onVideoBitmapResponseListener position:" + position + ", took time:" + response.getNetworkMillis() + ",  cache:" + response.isFromCache());
            if (position < videoList.size())
            {
                ((MediaFile) videoList.get(position)).thumbnail = (Bitmap) response.get();
                ((RemoteVideoFragment) videoFragment).refreshItem(position);
            }
        }
    };

    /**
     * Pending thumbnail requests are cancelled before the mode switch is sent. The activity
     * finishes only if requests 1 and 10 both succeed; otherwise a switch_mode_fail dialog shows
     * and the screen stays open.
     */
    private void exitActivity()
    {
        CCKit.getInstance().cancelBySign(cancelSign);
        switchMode();
    }

    /**
     * The explanation dialog cannot be dismissed by tapping outside it. Allow requests
     * WRITE_EXTERNAL_STORAGE with request code 10, and the result comes back through
     * onRequestPermissionsResult. Prohibit does nothing, and the caller has already returned
     * without downloading.
     */
    @SuppressWarnings("all")
    private void requestStoragePermission()
    {
        ConfirmDialog confirmDialog = new ConfirmDialog(this, null, getString(R.string.request_storage_permission), getString(R.string.permission_prohibit), getString(R.string.permission_allow));
        confirmDialog.setCancelable(false);
        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener()
        {
            @SuppressWarnings("JavaDoc")
            @Override
            public void onCancel(DialogInterface dialog)
            {
            }

            @Override
            public void onConfirm(DialogInterface dialog)
            {
                PermissionUtil.requestPermission(RemoteActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE", 10);
            }
        });
        confirmDialog.show();
    }

    /**
     * Date headers (type 5) are never selected. In photo mode, entries without a url, such as the
     * blank parking placeholder, are skipped as well.
     */
    private void setAllSelected(boolean select)
    {
        if (mode == 0)
        {
            for (MediaFile item : (ArrayList<MediaFile>) videoList)
            {
                if (item.type != 5)
                    item.selected = select;
            }
            // During a refresh the fragment is told the whole list changed. Otherwise updateEmptyView
            // is used.
            if (refreshing)
                ((RemoteVideoFragment) videoFragment).refreshAdapter();
            else ((RemoteVideoFragment) videoFragment).updateEmptyView();
        }
        else
        {
            for (MediaFile item : (ArrayList<MediaFile>) photoList)
            {
                if (item.type != 5 && item.url != null)
                    item.selected = select;
            }
            if (refreshing)
                ((RemotePhotoFragment) photoFragment).refreshAdapter();
            else ((RemotePhotoFragment) photoFragment).updateEmptyView();
        }
    }

    /**
     * canLoadMore is cleared before the toast is shown, so later calls do nothing.
     */
    public final void showLoadMoreTip()
    {
        if (canLoadMore)
        {
            canLoadMore = false;
            Toast.makeText(this, getString(R.string.load_more_pull), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends 3001 with 1 under request code 1; the what == 1 branch of onSucceed handles the reply
     * and any retries.
     */
    public void switchMode()
    {
        if (loadingDialog != null)
        {
            loadingDialog.setMessage(getString(R.string.switch_mode));
            loadingDialog.show();
        }
        RequestSender.sendCommandWithParam(1, 3001, 1, responseListener);
    }

    /**
     * Only real items count: type 0 in video mode, type 1 in photo mode. Headers and the type 3
     * parking slot are ignored. One unselected item sets the button to select_all; otherwise,
     * including a list with no items, it sets deselect_all. Example: [header, v1 selected, v2 not
     * selected] gives select_all.
     */
    public void updateSelectAllText()
    {
        if (mode == 0)
        {
            for (MediaFile item : (ArrayList<MediaFile>) videoList)
            {
                if (item.type == 0)
                {
                    if (!item.selected)
                    {
                        selectAllMode = false;
                        selectAllButton.setText(getString(R.string.select_all));
                        return;
                    }
                }
            }
        }
        else
        {
            for (MediaFile item : (ArrayList<MediaFile>) photoList)
            {
                if (item.type == 1)
                {
                    if (!item.selected)
                    {
                        selectAllMode = false;
                        selectAllButton.setText(getString(R.string.select_all));
                        return;
                    }
                }
            }
        }
        selectAllMode = true;
        selectAllButton.setText(getString(R.string.deselect_all));
    }

    /**
     * Locked videos can be selected but are never deleted. If only locked ones are selected,
     * the select_no_lock prompt shows.
     */
    public void deleteSelected()
    {
        // The check looks only for an entry that is both unlocked and selected, so a selection of
        // locked videos alone leads to the prompt below.
        if (editMode && mode == 0)
        {
            boolean selected = false;
            for (MediaFile item : (ArrayList<MediaFile>) videoList)
            {
                if (!item.locked && item.selected)
                {
                    selected = true;
                    break;
                }
            }
            if (!selected)
            {
                new ConfirmDialog(this, getString(R.string.select_no_lock)).show();
                return;
            }
            ConfirmDialog confirmDialog = new ConfirmDialog(this, null, getString(R.string.del_video_confirm), getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener()
            {
                @SuppressWarnings("JavaDoc")
                @Override
                public void onCancel(DialogInterface dialog)
                {
                }

                @Override
                public void onConfirm(DialogInterface dialog)
                {
                    // Each deleted entry is removed from videoList and the fragment at the same
                    // index, and i moves back so the entry that slid into slot i is examined next.
                    // A header left with nothing under it is removed too. Trace: [H1, a, H2, b]
                    // with a at i = 1 gives [H1, H2, b]; H1 and H2 are adjacent headers, so H1
                    // goes, leaving [H2, b], and i becomes -1, then 0 after the loop step.
                    for (int i = 0; i < videoList.size(); i++)
                    {
                        MediaFile item = (MediaFile) videoList.get(i);
                        if (!item.locked && item.selected)
                        {
                            RequestSender.sendCommandWithString(4003, 4003, item.path, RemoteActivity.this.responseListener);
                            videoList.remove(i);
                            ((RemoteVideoFragment) videoFragment).removeItem(i);
                            // The first test is true when the removed entry was the last one, so
                            // the header before it would end the list with nothing under it. A
                            // video list built by buildDisplayList starts with a header, so
                            // deletable entries sit at i ≥ 1.
                            if (videoList.size() - 1 == i - 1 && ((MediaFile) videoList.get(i - 1)).type == 5)
                            {
                                videoList.remove(i - 1);
                                ((RemoteVideoFragment) videoFragment).removeItem(i - 1);
                                i -= 2;
                            }
                            else if (((MediaFile) videoList.get(i - 1)).type == 5 && ((MediaFile) videoList.get(i)).type == 5)
                            {
                                videoList.remove(i - 1);
                                ((RemoteVideoFragment) videoFragment).removeItem(i - 1);
                                i -= 2;
                            }
                            else i--;
                        }
                    }
                    ((RemoteVideoFragment) videoFragment).refreshAdapter();
                    photoChanged = true;
                    videoChanged = true;
                    editButton.performClick();
                    refreshViews();
                }
            });
            confirmDialog.show();
        }
        else if (editMode && mode == 1)
        {
            boolean selected = false;
            for (MediaFile item : (ArrayList<MediaFile>) photoList)
            {
                if (item.selected)
                {
                    selected = true;
                    break;
                }
            }
            if (!selected)
            {
                new ConfirmDialog(this, getString(R.string.want_del_photo)).show();
                return;
            }
            ConfirmDialog confirmDialog = new ConfirmDialog(this, null, getString(R.string.del_photo_confirm), getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener()
            {
                @SuppressWarnings("JavaDoc")
                @Override
                public void onCancel(DialogInterface dialog)
                {
                }

                @Override
                public void onConfirm(DialogInterface dialog)
                {
                    // Photo deletion works like the video path, with one exception: the type 3
                    // parking entry is blanked in place and keeps slot 0. Its name is stored under
                    // "remoteName", so the next buildDisplayList can compare later parking photos
                    // against it.
                    photoChanged = true;
                    for (int i = 0; i < photoList.size(); i++)
                    {
                        MediaFile item = (MediaFile) photoList.get(i);
                        if (item.selected)
                        {
                            RequestSender.sendCommandWithString(4003, 4003, item.path, RemoteActivity.this.responseListener);
                            // The parking branch leaves i unchanged, because the blanked entry
                            // stays at index i.
                            if (item.type == 3)
                            {
                                item.url = null;
                                item.time = null;
                                item.date = "";
                                item.selected = false;
                                ((RemotePhotoFragment) photoFragment).refreshItem(i);
                                parkingPhotoName = item.name;
                                prefs.edit().putString("remoteName", parkingPhotoName).commit();
                            }
                            else
                            {
                                photoList.remove(i);
                                ((RemotePhotoFragment) photoFragment).removeItem(i);
                                // Removes a header left with nothing under it, using the same two
                                // tests as the video path above.
                                if (photoList.size() - 1 == i - 1 && ((MediaFile) photoList.get(i - 1)).type == 5)
                                {
                                    photoList.remove(i - 1);
                                    ((RemotePhotoFragment) photoFragment).removeItem(i - 1);
                                    i -= 2;
                                }
                                else if (((MediaFile) photoList.get(i - 1)).type == 5 && ((MediaFile) photoList.get(i)).type == 5)
                                {
                                    photoList.remove(i - 1);
                                    ((RemotePhotoFragment) photoFragment).removeItem(i - 1);
                                    i -= 2;
                                }
                                else i--;
                            }
                        }
                    }
                    ((RemotePhotoFragment) photoFragment).refreshAdapter();
                    videoChanged = true;
                    editButton.performClick();
                    refreshViews();
                }
            });
            confirmDialog.show();
        }
    }

    /**
     * Storage permission is checked only on API 23 to 28 (M to P). Any open progress dialog is
     * replaced. Cancelling it cancels the task and posts message 3 to RemoteHandler. The first
     * progress message shows the item's sizeMb as the total and 1 of 1.
     */
    public void startSingleDownload(MediaFile data)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                !PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
        {
            requestStoragePermission();
            return;
        }
        if (downloadDialog != null && downloadDialog.isShowing())
        {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
        downloadDialog = new ProgressDialog(this);
        downloadDialog.setCancelable(false);
        downloadDialog.setCancelListener(new ProgressDialog.CancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (downloadTask != null)
                {
                    downloadTask.cancel();
                    downloadTask = null;
                }
                handler.obtainMessage(3).sendToTarget();
            }
        });
        downloadDialog.show();
        ArrayList downloadList = new ArrayList();
        downloadList.add(data);
        Bundle bundle = new Bundle();
        bundle.putString("hasCompleted", "--");
        bundle.putString("total", String.valueOf(((MediaFile) downloadList.get(0)).sizeMb));
        bundle.putInt("percent", 0);
        bundle.putInt("index", 1);
        bundle.putInt("all", downloadList.size());
        Message message = handler.obtainMessage();
        message.what = 0;
        message.setData(bundle);
        message.sendToTarget();
        if (downloadTask != null)
        {
            downloadTask.cancel();
            downloadTask = null;
        }
        downloadTask = new Downloader(handler, downloadList);
        downloadTask.start();
    }

    public final void startDownloadListTask(ArrayList fileList)
    {
        // Keeps the screen on during a list download; RemoteHandler clears the flag on messages 1
        // to 5.
        RemoteActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (downloadDialog != null && downloadDialog.isShowing())
        {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
        downloadDialog = new ProgressDialog(this);
        downloadDialog.setCancelable(false);
        downloadDialog.setCancelListener(new ProgressDialog.CancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (downloadTask != null)
                {
                    downloadTask.cancel();
                    downloadTask = null;
                }
                handler.obtainMessage(3).sendToTarget();
            }
        });
        downloadDialog.show();
        Bundle bundle = new Bundle();
        bundle.putString("hasCompleted", "--");
        // The total is unknown when the download starts, so "--" is shown until Downloader sends
        // progress.
        bundle.putString("total", "--");
        bundle.putInt("percent", 0);
        bundle.putInt("index", 1);
        bundle.putInt("all", fileList.size());
        Message message = handler.obtainMessage();
        message.what = 0;
        message.setData(bundle);
        message.sendToTarget();
        if (downloadTask != null)
        {
            downloadTask.cancel();
            downloadTask = null;
        }
        downloadTask = new Downloader(handler, fileList);
        downloadTask.start();
    }

    /**
     * Files already on the device are left out: videos are checked by localName in localVideoDir,
     * photos by name in both localPhotoDir and localParkingPhotoDir. Nothing selected shows one
     * prompt, and a selection that is all downloaded already shows file_exist.
     */
    public void downloadSelected()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                !PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
        {
            requestStoragePermission();
            return;
        }
        if (editMode && mode == 0)
        {
            boolean selected = false;
            ArrayList downloadList = new ArrayList();
            for (MediaFile item : (ArrayList<MediaFile>) videoList)
            {
                if (item.selected)
                {
                    File videoFile = new File(StoragePaths.localVideoDir, item.localName);
                    if (!videoFile.exists()) downloadList.add(item);
                    selected = true;
                }
            }
            if (!selected)
            {
                new ConfirmDialog(this, getString(R.string.want_download_video)).show();
                return;
            }
            if (downloadList.size() < 1)
            {
                new ConfirmDialog(this, getString(R.string.file_exist)).show();
                return;
            }
            ConfirmDialog confirmDialog = new ConfirmDialog(this, null, getString(R.string.download_video_confirm), getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener()
            {
                @SuppressWarnings("JavaDoc")
                @Override
                public void onCancel(DialogInterface dialog)
                {
                }

                @Override
                public void onConfirm(DialogInterface dialog)
                {
                    startDownloadListTask(downloadList);
                }
            });
            confirmDialog.show();
        }
        else if (editMode && mode == 1)
        {
            boolean selected = false;
            ArrayList downloadList = new ArrayList();
            for (MediaFile item : (ArrayList<MediaFile>) photoList)
            {
                if (item.selected)
                {
                    File photoFile = new File(StoragePaths.localPhotoDir, item.name);
                    File cachePhotoFile = new File(StoragePaths.localParkingPhotoDir, item.name);
                    if (!photoFile.exists() && !cachePhotoFile.exists())
                        downloadList.add(item);
                    selected = true;
                }
            }
            if (!selected)
            {
                new ConfirmDialog(this, getString(R.string.want_download_photo)).show();
                return;
            }
            if (downloadList.size() < 1)
            {
                new ConfirmDialog(this, getString(R.string.file_exist)).show();
                return;
            }
            ConfirmDialog confirmDialog = new ConfirmDialog(this, null, getString(R.string.download_photo_confirm), getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener()
            {
                @SuppressWarnings("JavaDoc")
                @Override
                public void onCancel(DialogInterface dialog)
                {
                }

                @Override
                public void onConfirm(DialogInterface dialog)
                {
                    startDownloadListTask(downloadList);
                }
            });
            confirmDialog.show();
        }
    }

    /**
     * Downloads without the progress dialog. The loading dialog and pendingDownload make
     * RemoteHandler case 2 open the pending item in the photo fragment once the file arrives.
     */
    public void downloadSingleFile(MediaFile data)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && !PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
        {
            requestStoragePermission();
            return;
        }
        pendingDownload = true;
        if (loadingDialog != null)
        {
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.show();
        }
        ArrayList downloadList = new ArrayList();
        downloadList.add(data);
        if (downloadTask != null)
        {
            downloadTask.cancel();
            downloadTask = null;
        }
        downloadTask = new Downloader(handler, downloadList);
        downloadTask.start();
    }

    public final void fetchPhotoThumbnails()
    {
        // The worker walks a copy taken here on the UI thread, which alone changes photoList.
        final ArrayList<MediaFile> items = new ArrayList<MediaFile>(photoList);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // i advances for every entry, skipped ones included, so the request code matches
                // the entry's index in the copied list.
                int i = 0;
                for (MediaFile item : items)
                {
                    // Headers and blanked parking placeholders (no url) have no image, and items
                    // that already have a thumbnail are not fetched again.
                    if (item.type != 5 && item.url != null && item.thumbnail == null)
                    {
                        // The thumbnail URL is the item url followed by "/?custom=1&cmd=4001".
                        // Cache mode NONE_CACHE_REQUEST_NETWORK bypasses the cache and goes to the
                        // network.
                        Request request = CCKit.getInstance().createImageRequest(item.url + "/?custom=1&cmd=4001");
                        request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                        request.setCancelSign(cancelSign);
                        CCKit.getInstance().addRequest(i, request, photoBitmapListener);
                    }
                    i++;
                }
            }
        }).start();
    }

    /**
     * Sets refreshing and sends 3015; the reply replaces both lists instead of merging them.
     */
    public void requestPhotoListFirst()
    {
        refreshing = true;
        photoFirstFetch = videoFirstFetch = false;
        RequestSender.sendCommand(3015, 3015, responseListener);
    }

    public void requestPhotoList()
    {
        // The page size comes from the "edit_device" preferences, key "photo_number", default 20;
        // the window runs from 0 to the current time in milliseconds.
        int limit = getSharedPreferences("edit_device", MODE_PRIVATE).getInt("photo_number", 20);
        RequestSender.queryPhotos(0L, System.currentTimeMillis(), limit, photoListCode, responseListener);
    }

    public void requestVideoList()
    {
        // Uses key "video_number" from "edit_device" with a default of 10, and otherwise matches
        // requestPhotoList.
        int limit = getSharedPreferences("edit_device", MODE_PRIVATE).getInt("video_number", 10);
        RequestSender.queryVideos(0L, System.currentTimeMillis(), limit, videoListCode, responseListener);
    }

    @SuppressWarnings("all")
    public final void fetchVideoThumbnails()
    {
        final ArrayList<MediaFile> items = new ArrayList<MediaFile>(videoList);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int i = 0;
                for (MediaFile item : items)
                {
                    // Unlike the photo fetch, there is no url check, because buildDisplayList sets
                    // a url on every video entry it keeps.
                    if (item.type != 5 && item.thumbnail == null)
                    {
                        Request request = CCKit.getInstance().createImageRequest(item.url + "/?custom=1&cmd=4001");
                        request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                        request.setCancelSign(cancelSign);
                        CCKit.getInstance().addRequest(i, request, videoBitmapListener);
                    }
                    i++;
                }
            }
        }).start();
    }

    /**
     * The edit button hides only when both lists are empty, then the visible tab's fragment is
     * refreshed according to refreshing.
     */
    public void refreshViews()
    {
        if (videoList.size() == 0 && photoList.size() == 0)
        {
            editButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            editButton.setVisibility(View.VISIBLE);
        }
        if (mode == 0)
        {
            if (refreshing)
                ((RemoteVideoFragment) videoFragment).refreshAdapter();
            else((RemoteVideoFragment) videoFragment).updateEmptyView();
        }
        else
        {
            if (refreshing)
                ((RemotePhotoFragment) photoFragment).refreshAdapter();
            else((RemotePhotoFragment) photoFragment).updateEmptyView();
        }
    }

    public final void scanDownloadedFile()
    {
        // Each downloaded path is announced with a MEDIA_SCANNER_SCAN_FILE broadcast and also
        // saved through MediaScanner. The MIME type passed is always the one for the jpg
        // extension.
        DownloadListener downloadListener = new DownloadListener()
        {

            @Override
            public void onDownloaded(String path)
            {
                AppLog.info("下载成功 : " + path);
                if (null != path)
                {
                    File file = new File(path);
                    Intent scannerIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    scannerIntent.setData(Uri.fromFile(file));
                    sendBroadcast(scannerIntent);
                    MediaScanner mediaScanner = new MediaScanner(RemoteActivity.this);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
                    mediaScanner.setCallback(new MediaScanner.MediaScannerCallback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            AppLog.info("同步成功");
                        }

                        @Override
                        public void onFailed()
                        {
                            AppLog.info("同步失败");
                        }
                    });
                    mediaScanner.saveToGallery(RemoteActivity.this, file.getAbsolutePath(), mimeType);
                }
            }
        };
        // The listener is static on Downloader, so it reaches every Downloader instance created
        // afterwards.
        Downloader.setListener(downloadListener);
        // onDestroy compares against this reference so it clears only this screen's listener.
        scanListener = downloadListener;
    }

    /**
     * item is the wheel index. 0 starts from a fixed start date, or from five years back if
     * parsing fails. 1 to 5 start 2 hours, 90, 60, 30 and 10 minutes back. Any other index makes
     * the window start at now. Both ends are Unix seconds. Example: item 4 with now at 1000000 s
     * sends "998200-1000000" as command 8013.
     */
    public void requestByTimeRange(int item)
    {
        parkingPhotoFound = false;
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        long nowSeconds = now.getTimeInMillis() / 1000;
        Calendar from = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        if (item == 0)
        {
            // The format has no time zone set, so the start date is parsed in the device's default
            // zone; the epoch seconds taken from the calendar do not depend on its GMT zone.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date startDate = null;
            try
            {
                startDate = df.parse("2016-09-01 00:00:00");
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            if (startDate != null)
                from.setTime(startDate);
            else from.add(Calendar.YEAR, -5);
        }
        else if (item == 1)
        {
            from.add(Calendar.HOUR, -2);
        }
        else if (item == 2)
        {
            from.add(Calendar.MINUTE, -90);
        }
        else if (item == 3)
        {
            from.add(Calendar.MINUTE, -60);
        }
        else if (item == 4)
        {
            from.add(Calendar.MINUTE, -30);
        }
        else if (item == 5)
        {
            from.add(Calendar.MINUTE, -10);
        }
        long timeFrom = from.getTimeInMillis() / 1000;
        RequestSender.sendCommandWithString(8013, 8013, timeFrom + "-" + nowSeconds, responseListener);
    }

    /**
     * The window runs from 0 to now in seconds, so the device returns its full list through
     * command 8013.
     */
    public void requestAllVideos()
    {
        refreshing = true;
        photoFirstFetch = videoFirstFetch = false;
        long nowSeconds = System.currentTimeMillis() / 1000;
        RequestSender.sendCommandWithString(8013, 8013, 0 + "-" + nowSeconds, responseListener);
    }

    /**
     * Builds the displayed list from raw MediaFile entries, inserting a type 5 date header before
     * each new date. Mode 0 marks entries as video (type 0). Mode 1 marks them as photo (type 1)
     * and reserves index 0 for the parking photo when hasParkingPhoto is set. It also writes url,
     * type and locked into the passed items.
     */
    public ArrayList buildDisplayList(int mode, ArrayList list)
    {
        ArrayList items = new ArrayList();
        AppLog.info("remote original len:" + list.size());
        MediaFile dateItem = null;
        if (mode == 0)
        {
            for (int i = 0; i < list.size(); i++)
            {
                MediaFile item = (MediaFile) list.get(i);
                // Type -1 entries only clear the first-fetch flag and are left out. Type 5 headers
                // carried in from a merged old list are dropped so headers are rebuilt from the
                // dates.
                if (item.type == -1)
                    videoFirstFetch = false;
                else if (item.type == 5)
                    continue;
                else
                {
                    if (dateItem == null)
                    {
                        dateItem = new MediaFile();
                        dateItem.date = item.date;
                        // Only the first header can be today's (newest first); the adapters read
                        // isToday on headers.
                        if (item.date.equals(todayDate))
                        {
                            dateItem.isToday = true;
                        }
                        dateItem.type = 5;
                        AppLog.info("1 Remote Video: add date:" + dateItem.date);
                        items.add(dateItem);
                    }
                    else if (!dateItem.date.equals(item.date))
                    {
                        dateItem = new MediaFile();
                        dateItem.date = item.date;
                        dateItem.type = 5;
                        AppLog.info("2 Remote Video: add date:" + dateItem.date);
                        items.add(dateItem);
                    }
                    AppLog.info("Remote Video fPath:" + item.path);
                    // Any path containing "RO" marks the video locked, which keeps it out of
                    // deleteSelected.
                    if (item.path != null && item.path.contains("RO"))
                    {
                        item.locked = true;
                    }
                    // Example: path "A:\DIR\X.MP4" becomes baseUrl() followed by "/DIR/X.MP4",
                    // because "A:" is replaced first and backslashes then become slashes.
                    item.url = item.path.replace("A:", RequestSender.baseUrl()).replace("\\", "/");
                    item.type = 0;
                    // Times longer than seven characters lose their last three: "12:34:56" becomes
                    // "12:34". Entries merged from the old list are already short and are not
                    // shortened twice if seven characters or fewer.
                    if (item.time.length() > 7)
                    {
                        item.time = item.time.substring(0, item.time.length() - 3);
                    }
                    items.add(item);
                }
            }
        }
        else if (mode == 1)
        {
            for (int i = 0; i < list.size(); i++)
            {
                MediaFile item = (MediaFile) list.get(i);
                // A type 3 entry, such as the parking slot carried in from the old photoList, is
                // put back at the front.
                if (item.type == 3)
                {
                    items.add(0, item);
                }
                else if (item.type == -1)
                    photoFirstFetch = false;
                else if (item.type == 5)
                    continue;
                else
                {
                    if (dateItem == null)
                    {
                        dateItem = new MediaFile();
                        dateItem.date = item.date;
                        if (item.date.equals(todayDate))
                        {
                            dateItem.isToday = true;
                        }
                        dateItem.type = 5;
                        AppLog.info("1 Remote Photo: add date:" + dateItem.date);
                        // The first header is left out only when the first photo is a parking
                        // photo and the raw list has two entries or fewer.
                        if (!item.path.contains("PARKING_PHOTO") || list.size() > 2)
                            items.add(dateItem);
                    }
                    else if (!dateItem.date.equals(item.date))
                    {
                        dateItem = new MediaFile();
                        dateItem.date = item.date;
                        dateItem.type = 5;
                        AppLog.info("2 Remote Photo: add date:" + dateItem.date);
                        items.add(dateItem);
                    }
                    item.url = item.path.replace("A:", RequestSender.baseUrl()).replace("\\", "/");
                    item.type = 1;
                    AppLog.error("isParkingPhoto : " + parkingPhotoFound);
                    // Only the first PARKING_PHOTO url counts, and only when hasParkingPhoto is
                    // set. With no stored name, the same name, or a stored name that sorts before
                    // this one, the photo takes slot 0 as type 3. Otherwise it stays an ordinary
                    // photo and a blank placeholder takes slot 0. Example: stored "P_002" with
                    // "P_003" found promotes it; "P_001" found gives a placeholder.
                    if (hasParkingPhoto && item.url.contains("PARKING_PHOTO") && !parkingPhotoFound)
                    {
                        AppLog.info("PARKING_PHOTO : " + item.name);
                        parkingPhotoFound = true;
                        if (parkingPhotoName == null || item.name.equals(parkingPhotoName))
                        {
                            item.type = 3;
                            items.add(0, item);
                        }
                        else if (parkingPhotoName.compareTo(item.name) < 0)
                        {
                            item.type = 3;
                            items.add(0, item);
                        }
                        else
                        {
                            items.add(item);
                            MediaFile parkingDelItem = new MediaFile();
                            parkingDelItem.type = 3;
                            parkingDelItem.date = "";
                            items.add(0, parkingDelItem);
                        }
                    }
                    else
                    {
                        items.add(item);
                    }
                }
            }
            // If no parking photo was placed, the front slot still gets a blank type 3 entry, so
            // slot 0 is reserved whenever hasParkingPhoto is set.
            if (!parkingPhotoFound && hasParkingPhoto)
            {
                MediaFile parkingDelItem = new MediaFile();
                parkingDelItem.type = 3;
                parkingDelItem.date = "";
                items.add(0, parkingDelItem);
            }
        }
        AppLog.info("remote new len:" + items.size());
        return items;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 returns the photoList index in the "pos" extra, defaulting to 0, for a photo
        // to delete. It follows the same blanking and header cleanup as deleteSelected, with no
        // loop counter to adjust.
        if (requestCode == 1)
        {
            if (resultCode == RESULT_OK)
            {
                int pos = data.getIntExtra("pos", 0);
                MediaFile item = (MediaFile) photoList.get(pos);
                videoChanged = true;
                RequestSender.sendCommandWithString(4003, 4003, item.path, RemoteActivity.this.responseListener);
                if (item.type == 3)
                {
                    item.url = null;
                    item.time = null;
                    item.date = "";
                    item.selected = false;
                    ((RemotePhotoFragment) photoFragment).refreshItem(pos);
                    parkingPhotoName = item.name;
                    prefs.edit().putString("remoteName", parkingPhotoName).commit();
                }
                else
                {
                    photoList.remove(pos);
                    ((RemotePhotoFragment) photoFragment).removeItem(pos);
                    if (photoList.size() - 1 == pos - 1 && ((MediaFile) photoList.get(pos - 1)).type == 5)
                    {
                        photoList.remove(pos - 1);
                        ((RemotePhotoFragment) photoFragment).removeItem(pos - 1);
                    }
                    else if (((MediaFile) photoList.get(pos - 1)).type == 5 && ((MediaFile) photoList.get(pos)).type == 5)
                    {
                        photoList.remove(pos - 1);
                        ((RemotePhotoFragment) photoFragment).removeItem(pos - 1);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.video_btn:
                // Switching tabs always swaps the visible fragment. Only when not refreshing and
                // with firmware code 224 is the newly shown list emptied and requested again, so
                // its reply in onSucceed does not merge the old entries back in.
                if (mode == 1)
                {
                    mode = 0;
                    videoButton.setBackgroundResource(R.drawable.bg_video_pressed);
                    videoButton.setTextColor(getResources().getColor(R.color.color_txt_black));
                    photoButton.setBackgroundResource(R.drawable.bg_photo_normal);
                    photoButton.setTextColor(getResources().getColor(R.color.color_txt_white));
                    fragmentManager.beginTransaction().hide(photoFragment).show(videoFragment).commit();
                    if (refreshing || firmwareVersion != 224) return;
                    loadingDialog.show();
                    videoFirstFetch = true;
                    requestVideoList();
                    videoList.clear();
                    ((RemoteVideoFragment) videoFragment).updateEmptyView();
                }
                break;
            case R.id.photo_btn:
                if (mode == 0)
                {
                    mode = 1;
                    videoButton.setBackgroundResource(R.drawable.bg_video_normal);
                    videoButton.setTextColor(getResources().getColor(android.R.color.white));
                    photoButton.setBackgroundResource(R.drawable.bg_photo_pressed);
                    photoButton.setTextColor(getResources().getColor(android.R.color.black));
                    fragmentManager.beginTransaction().show(photoFragment).hide(videoFragment).commit();
                    if (refreshing || firmwareVersion != 224) return;
                    loadingDialog.show();
                    photoFirstFetch = true;
                    requestPhotoList();
                    photoList.clear();
                    ((RemotePhotoFragment) photoFragment).updateEmptyView();
                }
                break;
            case R.id.edit_btn:
                // editButton.performClick elsewhere also runs this toggle, so those callers rely
                // on editMode being true to leave edit mode. Entering disables both tab buttons
                // and shows select-all only for a non-empty list. Leaving clears every selection
                // and restores the tab colours.
                editMode = !editMode;
                if (editMode)
                {
                    checkLayout.setBackgroundResource(R.drawable.bg_layout_segment_unable);
                    editButton.setText(getString(R.string.cancel));
                    backButton.setVisibility(View.GONE);
                    if (mode == 0)
                    {
                        photoButton.setTextColor(Color.parseColor("#66FFFFFF"));
                        videoButton.setTextColor(Color.parseColor("#77000000"));
                        if (videoList.size() > 0)
                        {
                            selectAllButton.setText(getString(R.string.select_all));
                            selectAllButton.setVisibility(View.VISIBLE);
                        }
                        else if (selectAllButton.isShown())
                            selectAllButton.setVisibility(View.GONE);
                    }
                    else if (mode == 1)
                    {
                        videoButton.setTextColor(Color.parseColor("#66FFFFFF"));
                        photoButton.setTextColor(Color.parseColor("#77000000"));
                        if (photoList.size() > 0)
                        {
                            selectAllButton.setText(getString(R.string.select_all));
                            selectAllButton.setVisibility(View.VISIBLE);
                        }
                        else if (selectAllButton.isShown())
                            selectAllButton.setVisibility(View.GONE);
                    }
                    searchButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                    trashButton.setVisibility(View.VISIBLE);
                    videoButton.setEnabled(false);
                    photoButton.setEnabled(false);
                }
                else
                {
                    checkLayout.setBackgroundResource(R.drawable.bg_layout_segment);
                    editButton.setText(getString(R.string.edit));
                    selectAllButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.GONE);
                    trashButton.setVisibility(View.GONE);
                    videoButton.setEnabled(true);
                    photoButton.setEnabled(true);
                    setAllSelected(false);
                    selectAllMode = false;
                    if (mode == 0)
                    {
                        videoButton.setTextColor(getResources().getColor(R.color.color_txt_black));
                        photoButton.setTextColor(getResources().getColor(R.color.color_txt_white));
                    }
                    else if (mode == 1)
                    {
                        videoButton.setTextColor(getResources().getColor(android.R.color.white));
                        photoButton.setTextColor(getResources().getColor(android.R.color.black));
                    }
                }
                break;
            case R.id.back_btn:
                exitActivity();
                break;
            case R.id.select_btn:
                // The text is set from the new toggle value; updateSelectAllText resets both when
                // single selections change the state.
                selectAllMode = !selectAllMode;
                if (selectAllMode)
                {
                    selectAllButton.setText(getString(R.string.deselect_all));
                    setAllSelected(true);
                }
                else
                {
                    selectAllButton.setText(getString(R.string.select_all));
                    setAllSelected(false);
                }
                break;
            case R.id.download_btn:
                downloadSelected();
                break;
            case R.id.trash_btn:
                deleteSelected();
                break;
            case R.id.search_btn:
                searchLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.cancel_btn:
                searchLayout.setVisibility(View.GONE);
                break;
            case R.id.ok_btn:
                // Shows the processing dialog and sends 8013 for the chosen wheel range; the reply
                // replaces both lists and dismisses the dialog.
                searchLayout.setVisibility(View.GONE);
                AppLog.info("item:" + timeWheel.getCurrentItem());
                loadingDialog.setMessage(getString(R.string.processing));
                loadingDialog.show();
                videoFirstFetch = photoFirstFetch = false;
                requestByTimeRange(timeWheel.getCurrentItem());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        AppLog.info("RemoteActivity onCreate");
        // parkingPhotoName must be loaded before any list reply reaches buildDisplayList, which
        // compares parking photo names against it.
        prefs = getSharedPreferences("parkingPhoto", MODE_PRIVATE);
        parkingPhotoName = prefs.getString("remoteName", null);
        videoButton = (Button) findViewById(R.id.video_btn);
        videoButton.setOnClickListener(this);
        photoButton = (Button) findViewById(R.id.photo_btn);
        photoButton.setOnClickListener(this);
        selectAllButton = (Button) findViewById(R.id.select_btn);
        selectAllButton.setOnClickListener(this);
        editButton = (Button) findViewById(R.id.edit_btn);
        editButton.setOnClickListener(this);

        backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        checkLayout = (LinearLayout) findViewById(R.id.layout_check);
        searchButton = (ImageButton) findViewById(R.id.search_btn);
        searchButton.setOnClickListener(this);
        downloadButton = (ImageButton) findViewById(R.id.download_btn);
        downloadButton.setOnClickListener(this);
        trashButton = (ImageButton) findViewById(R.id.trash_btn);
        trashButton.setOnClickListener(this);
        searchLayout = (LinearLayout) findViewById(R.id.search_layout);
        cancelButton = (Button) findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);
        okButton = (Button) findViewById(R.id.ok_btn);
        okButton.setOnClickListener(this);
        timeWheel = (WheelView) findViewById(R.id.wheelView);
        String[] timeArray = getResources().getStringArray(R.array.array_time_search);
        timeAdapter = new TextWheelAdapter(this, timeArray);
        timeWheel.setViewAdapter(timeAdapter);
        videoFragment = new RemoteVideoFragment(videoList);
        photoFragment = new RemotePhotoFragment(photoList);
        fragmentManager = getFragmentManager();
        // Both fragments are added and the photo one hidden, matching the starting mode 0.
        fragmentManager.beginTransaction().add(R.id.container, videoFragment).add(R.id.container, photoFragment).hide(photoFragment).commit();
        handler = new RemoteHandler(this);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        SimpleDateFormat todayFormat = new SimpleDateFormat("yyyy/MM/dd");
        todayDate = todayFormat.format(new Date());
        AppLog.info("todayFormat:" + todayDate);
        firmwareVersion = getIntent().getIntExtra("fw_version", 225);
        AppLog.info("fw_code:" + firmwareVersion);
        deviceVersion = CCKit.getInstance().getDeviceInfo().getVersion();
        if (deviceVersion != null)
        {
            // Only the text before the last '.' of the firmware version goes to the version checks.
            int index = deviceVersion.lastIndexOf(".");
            // Example: "1.2.3" is passed as "1.2"; a version with no '.' is passed whole.
            String version = index < 0 ? deviceVersion : deviceVersion.substring(0, index);
            AppLog.error("str : " + version);
            hasParkingPhoto = VersionCheck.isOldVersion(version);
            supportsNewApi = VersionCheck.isLegacyVersion(version);
        }

        // Without supportsNewApi, the firmware code decides the first requests: 224 loads videos
        // only, above 224 loads videos and photos, 217 loads everything through 8013, and any
        // other code sends 3015. With supportsNewApi, videos and photos are both queried.
        if (!supportsNewApi)
        {
            if (firmwareVersion == 224)
            {
                requestVideoList();
            }
            else if (firmwareVersion > 224)
            {
                requestVideoList();
                requestPhotoList();
            }
            else if (firmwareVersion == 217)
            {
                requestAllVideos();
            }
            else
            {
                requestPhotoListFirst();
            }
        }
        else
        {
            requestVideoList();
            requestPhotoList();
        }
        // Registers the gallery-scan listener on Downloader after the first requests are sent.
        scanDownloadedFile();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Releases the CCKit instance when the activity is destroyed.
        CCKit.getInstance().release();
        // Drops the shared download listener unless a newer screen has set its own.
        if (Downloader.listener == scanListener) Downloader.setListener(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                exitActivity();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on to PermissionUtil, including request code 10 from
        // requestStoragePermission.
        PermissionUtil.onPermissionResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each resume starts a fresh retry budget and sends 3016, whose error replies may start
        // the reconnect sequence in onSucceed.
        connectCount = 0;
        RequestSender.sendCommand(3016, 3016, responseListener);
    }

    /**
     * Holds the activity through a WeakReference, so queued download messages do not keep a
     * destroyed activity in memory.
     */
    public static class RemoteHandler extends Handler
    {

        public WeakReference activityRef;

        public RemoteHandler(RemoteActivity activity)
        {
            activityRef = new WeakReference(activity);
        }

        public RemoteActivity getActivity()
        {
            return (RemoteActivity) activityRef.get();
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Codes 1, 3, 4 and 5 end a list download. Each closes the progress dialog when one
            // exists, drops its reference and clears keep-screen-on. Codes 1, 3 and 4 first leave
            // edit mode if it is on.
            switch (msg.what)
            {
                case 0: // download progress
                    Bundle bundle = msg.getData();
                    // Progress reads the five bundle keys written by the start methods and by
                    // Downloader, and is ignored while no progress dialog exists.
                    if (!getActivity().isFinishing() && getActivity().downloadDialog != null)
                    {
                        getActivity().downloadDialog.updateProgress(
                                bundle.getString("hasCompleted"),
                                bundle.getString("total"),
                                bundle.getInt("percent"),
                                bundle.getInt("index"),
                                bundle.getInt("all")
                        );
                    }
                    break;
                case 1: // download complete
                    if (!getActivity().isFinishing() && getActivity().downloadDialog != null)
                    {
                        if (getActivity().editMode) getActivity().editButton.performClick();
                        getActivity().downloadDialog.dismiss();
                        getActivity().downloadDialog = null;
                        Toast.makeText(getActivity(), getActivity().getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                    }
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 3: // download cancelled
                    AppLog.info("HANDLE_CODE_CANCEL");
                    if (!getActivity().isFinishing() && getActivity().downloadDialog != null)
                    {
                        if (getActivity().editMode)
                        {
                            AppLog.info("HANDLE_CODE_CANCEL performClick");
                            getActivity().editButton.performClick();
                        }
                        getActivity().downloadDialog.dismiss();
                        getActivity().downloadDialog = null;
                        Toast.makeText(getActivity(), getActivity().getString(R.string.download_cancel), Toast.LENGTH_SHORT).show();
                    }
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 4: // download failed
                    if (!getActivity().isFinishing() && getActivity().downloadDialog != null)
                    {
                        if (getActivity().editMode) getActivity().editButton.performClick();
                        getActivity().downloadDialog.dismiss();
                        getActivity().downloadDialog = null;
                        Toast.makeText(getActivity(), getActivity().getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
                    }
                    // A failed single-file download leaves nothing to open.
                    getActivity().pendingDownload = false;
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 5: // not enough storage
                    if (!getActivity().isFinishing() && getActivity().downloadDialog != null)
                    {
                        getActivity().downloadDialog.dismiss();
                        getActivity().downloadDialog = null;
                        new ConfirmDialog(getActivity(), getActivity().getString(R.string.memory_not_enough)).show();
                    }
                    getActivity().pendingDownload = false;
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 2: // single file finished, or list download complete
                    // A pending single-file download is handled first: the loading dialog closes
                    // and the photo fragment opens the item. Otherwise a list download finishes
                    // like code 1.
                    if (!getActivity().isFinishing() && getActivity().loadingDialog != null && getActivity().pendingDownload)
                    {
                        getActivity().loadingDialog.dismiss();
                        getActivity().pendingDownload = false;
                        ((RemotePhotoFragment) getActivity().photoFragment).openPendingItem();
                    }
                    else if (!getActivity().isFinishing() && getActivity().downloadDialog != null)
                    {
                        if (getActivity().editMode) getActivity().editButton.performClick();
                        getActivity().downloadDialog.dismiss();
                        getActivity().downloadDialog = null;
                        Toast.makeText(getActivity(), getActivity().getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                    }
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
            }
        }
    }

}
