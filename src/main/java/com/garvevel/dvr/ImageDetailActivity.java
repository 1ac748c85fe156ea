/*
 * Shows photos full screen in a swipeable pager and lets the user share, delete or copy the
 * current photo to the device gallery. onCreate builds the photo list either from the photos held
 * by LocalActivity (local mode) or from a single file described by intent extras. initViews then
 * wires the pager, whose adapter reuses four PhotoView instances chosen by position modulo four.
 * Page changes keep currentIndex and currentFile in step, and the info labels, click handlers and
 * deletePhoto all read those two fields. The title and bottom bars are shown or hidden by taps,
 * double touches and orientation changes, and deletions are reported to the caller through
 * setResult.
 */
package com.garvevel.dvr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.AppLog;
import app.util.MediaScanner;
import app.util.ShareHelper;

import com.garvevel.model.MediaFile;
import com.garvevel.view.photoview.PhotoView;
import com.garvevel.view.photoview.PhotoViewListeners;
import com.garvevel.view.photoview.ViewPagerFixed;
import com.inseal.CarDVR.R;

import dialog.ConfirmDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ImageDetailActivity extends BaseActivity implements View.OnClickListener {
    public ImageButton leftButton = null;
    public RelativeLayout titleBar = null;
    public RelativeLayout bottomBar = null;
    public TextView shareView = null;
    public TextView deleteView = null;
    public TextView titleView = null;
    public TextView nameView;
    public TextView resolutionView;
    public TextView sizeView;
    public ConfirmDialog confirmDialog;

    /**
     * Raw list of MediaFile items behind the pager. Its indexes are pager positions, which can
     * differ from positions in LocalActivity.localPhotos because onCreate skips some entries.
     */
    public ArrayList mediaFiles = new ArrayList<MediaFile>();
    public ViewPagerFixed viewPager;
    public MediaFile currentFile;
    /**
     * Pager position of currentFile. In local mode onCreate first reads it as an index into
     * LocalActivity.localPhotos and then remaps it to the filtered list.
     */
    public int currentIndex = 0;
    public boolean isLocal = false;
    /**
     * Pool of the four views created in onCreate. The adapter picks one by position % 4, so
     * positions that differ by four share a view; this relies on the pager keeping fewer than four
     * pages attached at once.
     */
    public ArrayList<PhotoView> photoViews = new ArrayList<PhotoView>();
    /**
     * Written only by deletePhoto, which stores the name of a deleted type-3 file under the key
     * "name".
     */
    public SharedPreferences prefs;
    /**
     * Posted 250 ms after setup in landscape and after every orientation change. It shows the
     * title bar, and shows the bottom bar only in portrait.
     */
    public Runnable showBarsRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isPortraitMode()) {
                setTopBarVisible(true);
                setBottomBarVisible(false);
            } else {
                setTopBarVisible(true);
                setBottomBarVisible(true);
            }
        }
    };
    /**
     * Posted by onBackPressed 2 s after it forces portrait, so the sensor can rotate the screen
     * again once the user is back in portrait.
     */
    public Runnable restoreOrientationRunnable = new Runnable() {

        @Override
        public void run() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);
        prefs = getSharedPreferences("parkingPhoto", Context.MODE_PRIVATE);
        // The intent must carry extras: "isLocal" plus either "curPos", or "path", "date", "time"
        // and "pos".
        Bundle bundle = getIntent().getExtras();
        isLocal = bundle.getBoolean("isLocal");
        if (isLocal) {
            currentIndex = bundle.getInt("curPos");
            mediaFiles.clear();
            // Keeps only entries of type 1 or 3 that have a non-null path, remapping currentIndex
            // when the source index matches. For example, with types [2, 1, 1] and curPos 2, the
            // list becomes two photos and currentIndex becomes 1. If the chosen entry is skipped,
            // currentFile stays null and currentIndex keeps its source value.
            for (int i = 0; i < LocalActivity.localPhotos.size(); i++) {
                if ((((MediaFile) LocalActivity.localPhotos.get(i)).type == 1) || (((MediaFile) LocalActivity.localPhotos.get(i)).type == 3)) {
                    if (((MediaFile) LocalActivity.localPhotos.get(i)).path != null) {
                        mediaFiles.add((MediaFile) LocalActivity.localPhotos.get(i));
                        if (i == currentIndex) {
                            currentIndex = mediaFiles.size() - 1;
                            currentFile = (MediaFile) mediaFiles.get(currentIndex);
                        }
                    }
                }
            }
        } else {
            // Remote mode holds one entry built from the extras. "pos" is the caller's own index,
            // which the delete handler sends back.
            currentFile = new MediaFile();
            currentFile.path = bundle.getString("path");
            currentFile.date = bundle.getString("date");
            currentFile.time = bundle.getString("time");
            mediaFiles.add(currentFile);
            currentIndex = bundle.getInt("pos");
        }
        // Fills the pool that instantiateItem and destroyItem index by position % 4.
        for (int i = 0; i < 4; i++) {
            PhotoView pv = new PhotoView(this);

            photoViews.add(pv);
        }
        initViews();
    }

    private void initViews() {
        titleBar = (RelativeLayout) findViewById(R.id.title_bar);
        bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
        shareView = (TextView) findViewById(R.id.tv_share);
        deleteView = (TextView) findViewById(R.id.tv_delete);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        TextView syncView = (TextView) findViewById(R.id.tv_sync);
        titleView.setText(getString(R.string.photo));
        nameView = (TextView) findViewById(R.id.tv_name);
        resolutionView = (TextView) findViewById(R.id.tv_resolution);
        sizeView = (TextView) findViewById(R.id.tv_size);

        // Runs before the pager is set up, so the labels show currentFile at once; updateInfo
        // ignores a null file.
        updateInfo(currentFile);

        // Share and sync treat currentFile.path as a file on this device, so they are shown only
        // in local mode. Delete is always shown.
        if (isLocal) {
            shareView.setVisibility(View.VISIBLE);
            syncView.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
            syncView.setVisibility(View.GONE);
        }
        leftButton = (ImageButton) findViewById(R.id.bar_left_imgBtn);

        shareView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        syncView.setOnClickListener(this);

        viewPager = (ViewPagerFixed) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the shared index and file on the visible page so that delete, share, sync
                // and the labels act on it.
                currentIndex = position;
                titleView.setText(getString(R.string.photo));
                currentFile = (MediaFile) mediaFiles.get(position);
                updateInfo(currentFile);
            }
        });
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mediaFiles.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the same pooled view that instantiateItem added for this position.
                int index = position % 4;
                container.removeView(photoViews.get(index));
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // pages reuse a pool of four PhotoViews
                int index = position % 4;
                PhotoView pv = photoViews.get(index);
                // The pooled view may last have shown another position, so it is reset before the
                // new bitmap is bound.
                pv.reset();

                // Decodes on the UI thread, each time a page is instantiated, at the reduced size
                // computed by decodeScaledBitmap.
                pv.setImageBitmap(decodeScaledBitmap(((MediaFile) mediaFiles.get(position)).path));
                pv.setOnPhotoTapListener(new PhotoViewListeners.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View photoView, float x, float y) {
                        toggleBars();
                    }

                });
                pv.setOnDoubleTouchListener(new PhotoViewListeners.OnDoubleTouchListener() {
                    @Override
                    public void onDoubleTouchEnd() {
                        AppLog.e("double touch end");
                    }

                    @Override
                    public void onDoubleTouchStart() {
                        AppLog.e("double touch start");
                        // A double touch only hides visible bars; it never shows them.
                        if (titleBar.getVisibility() == View.VISIBLE) {
                            toggleBars();
                        }
                    }
                });
                container.addView(pv, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                return pv;
            }
        });
        // Must come after setAdapter so the pager opens on the chosen photo. In landscape the bars
        // appear 250 ms later.
        viewPager.setCurrentItem(currentIndex);
        if (!isPortraitMode()) {
            titleBar.postDelayed(showBarsRunnable, 250);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen only in portrait. In landscape it leaves full screen and forces
        // portrait, then restoreOrientationRunnable hands rotation back to the sensor 2 s later.
        if (isPortraitMode()) {
            finish();
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            titleBar.postDelayed(restoreOrientationRunnable, 2000);
        }
    }

    private boolean isPortraitMode() {
        Configuration config = getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Deletes the file if it exists and ignores the result of delete. It then checks the entry at
     * currentIndex, not the entry matching path, so callers must pass the current entry's path, as
     * onConfirm does.
     */
    public final void deletePhoto(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        if (((MediaFile) mediaFiles.get(currentIndex)).type == 3) {
            prefs.edit().putString("name", ((MediaFile) mediaFiles.get(currentIndex)).name)
                    .commit();
        }
    }

    /**
     * Returns the size in megabytes with two decimals, dividing bytes by 1024 twice; for example,
     * 3,145,728 bytes gives "3.00MB". A missing file gives "".
     */
    public final String formatFileSize(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return "";
        }
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format((float) file.length() / 1024 / 1024) + "MB";
    }

    /**
     * Decodes in two passes: a bounds-only read, then a full decode with inSampleSize. The ratios
     * use integer division, so an image smaller than twice the screen in both directions decodes
     * at full size. For example, a 4000x3000 image on a 1080x1920 screen gives ratios 3 and 1, so
     * the sample size is 3.
     */
    public final Bitmap decodeScaledBitmap(String path) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Decode the image file subsampled to roughly the screen size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);
        int scaleX = options.outWidth / dm.widthPixels;
        int scaleY = options.outHeight / dm.heightPixels;
        // The sample size is the larger ratio when that is above 1; equal ratios use scaleY. The
        // decoder may round the value down to a power of two.
        if (scaleX > scaleY && scaleX > 1) {
            options.inSampleSize = scaleX;
        } else if (scaleY >= scaleX && scaleY > 1) {
            options.inSampleSize = scaleY;
        }

        // Must be cleared before the second decode, or it would again return only bounds and no
        // pixels.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * In local mode, reads the timestamp from characters of the file name, skipping the characters
     * at indexes 4 and 9. For example, a name shaped "AAAA_BBCC_DDEEFF" becomes "AAAA/BB/CC
     * DD:EE:FF"; a null name or one shorter than 16 characters gives "". In remote mode, joins
     * date and time with a space.
     */
    public final String formatFileInfo(MediaFile mediaFile) {
        StringBuilder builder = new StringBuilder();
        String name;
        if (isLocal) {
            name = mediaFile.name;
            if (name != null && name.length() >= 16) {
                builder.append(name.substring(0, 4));
                builder.append("/");
                builder.append(name.substring(5, 7));
                builder.append("/");
                builder.append(name.substring(7, 9));
                builder.append(" ");
                builder.append(name.substring(10, 12));
                builder.append(":");
                builder.append(name.substring(12, 14));
                builder.append(":");
                builder.append(name.substring(14, 16));
            }
        } else {
            builder.append(mediaFile.date);
            builder.append(" ");
            builder.append(mediaFile.time);
        }
        return builder.toString();
    }

    public final String readResolution(String path) {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated just to show the dimensions.
        bmOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, bmOptions);
        return bmOptions.outWidth + "x" + bmOptions.outHeight;
    }

    /**
     * The title bar's visibility decides the direction. Portrait toggles both bars together;
     * landscape toggles only the top bar, since the bottom bar stays hidden there.
     */
    public final void toggleBars() {
        if (isPortraitMode()) {
            if (titleBar.getVisibility() == View.GONE) {
                setBottomBarVisible(true);
                setTopBarVisible(true);
            } else {
                setTopBarVisible(false);
                setBottomBarVisible(false);
            }
        } else {
            if (titleBar.getVisibility() == View.GONE) {
                setTopBarVisible(true);
            } else {
                setTopBarVisible(false);
            }
        }
    }

    /**
     * In landscape the bottom bar is hidden without animation, even when asked to show it.
     */
    public final void setBottomBarVisible(boolean isVisible) {
        if (isVisible) {
            if (isPortraitMode()) {
                bottomBar.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.bottombar_translate_show));
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                bottomBar.setVisibility(View.GONE);
            }
        } else {
            if (isPortraitMode()) {
                bottomBar.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.bottombar_translate_hide));
                bottomBar.setVisibility(View.GONE);
            } else {
                bottomBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Showing the top bar in landscape hides the name, resolution and size labels, so they appear
     * only in portrait. Hiding works the same in both orientations.
     */
    public final void setTopBarVisible(boolean isVisible) {
        if (isVisible) {
            if (isPortraitMode()) {
                titleBar.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.topbar_translate_show));
                titleBar.setVisibility(View.VISIBLE);
                nameView.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.view_alpha_show));
                nameView.setVisibility(View.VISIBLE);
                resolutionView.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.view_alpha_show));
                resolutionView.setVisibility(View.VISIBLE);
                sizeView.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.view_alpha_show));
                sizeView.setVisibility(View.VISIBLE);
            } else {
                titleBar.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.topbar_translate_show));
                titleBar.setVisibility(View.VISIBLE);
                nameView.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.view_alpha_hide));
                nameView.setVisibility(View.GONE);
                resolutionView.startAnimation(AnimationUtils.loadAnimation(
                        this, R.anim.view_alpha_hide));
                resolutionView.setVisibility(View.GONE);
                sizeView.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.view_alpha_hide));
                sizeView.setVisibility(View.GONE);
            }

        } else {
            if (isPortraitMode()) {
                titleBar.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.topbar_translate_hide));
                titleBar.setVisibility(View.GONE);
                nameView.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.view_alpha_hide));
                nameView.setVisibility(View.GONE);
                resolutionView.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.view_alpha_hide));
                resolutionView.setVisibility(View.GONE);
                sizeView.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.view_alpha_hide));
                sizeView.setVisibility(View.GONE);
            } else {
                titleBar.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.topbar_translate_hide));
                titleBar.setVisibility(View.GONE);
                nameView.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.view_alpha_hide));
                nameView.setVisibility(View.GONE);
                resolutionView.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.view_alpha_hide));
                resolutionView.setVisibility(View.GONE);
                sizeView.startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.view_alpha_hide));
                sizeView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * The null checks let it run safely even before the label views have been found. Each call
     * reads the file header and its size from disk.
     */
    public final void updateInfo(MediaFile file) {
        if (file != null) {
            if (nameView != null) {
                nameView.setText(formatFileInfo(file));
            }
            if (resolutionView != null) {
                resolutionView.setText(readResolution(file.path));
            }
            if (sizeView != null) {
                sizeView.setText(formatFileSize(file.path));
            }
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_share:
                List<String> selectedPhoto = new ArrayList<String>();
                selectedPhoto.add(currentFile.path);
                ShareHelper.shareFiles(this, getString(R.string.share), getString(R.string.share), "photo share", selectedPhoto, "image/*");
                break;
            case R.id.tv_delete:
                // Kept in a field so that onConfigurationChanged can dismiss it on rotation.
                confirmDialog = new ConfirmDialog(this, null, getString(R.string.del_photo_confirm), getString(R.string.cancel), getString(R.string.ok));
                confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }

                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        // In local mode, deletes the file and returns its path and its position in
                        // the filtered list, not in LocalActivity.localPhotos. In remote mode
                        // nothing is deleted here; only "pos" is returned. Both modes close the
                        // screen.
                        if (isLocal) {
                            deletePhoto(((MediaFile) mediaFiles.get(currentIndex)).path);
                            Intent intent = new Intent();
                            intent.putExtra("deleteItem",
                                    ((MediaFile) mediaFiles.get(currentIndex)).path);
                            intent.putExtra("pos", currentIndex);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("pos", currentIndex);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
                confirmDialog.show();
                break;
            case R.id.bar_left_imgBtn:
                finish();
                break;
            case R.id.tv_sync:
                // Uses two routes: a media-scanner broadcast for the file, then
                // MediaScanner.saveToGallery with the jpg MIME type. The success toast goes
                // through runOnUiThread, so it works from whatever thread the scanner calls back
                // on.
                final File file = new File(currentFile.path);
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(file));
                sendBroadcast(intent);
                MediaScanner mediaScanner = new MediaScanner(this);
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
                mediaScanner.setCallback(new MediaScanner.MediaScannerCallback() {
                    @Override
                    public void onSuccess() {
                        AppLog.e("同步成功");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.sync_album, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onFailed() {
                        AppLog.e("同步失败");
                    }
                });
                mediaScanner.saveToGallery(this, file.getAbsolutePath(), type);
                break;
        }
    }

    /**
     * Handles rotation in place: it refreshes resources and dismisses an open confirm dialog.
     * Portrait shows the title bar at once and leaves full screen; landscape hides the bottom bar
     * and enters full screen. Both then post showBarsRunnable so the bars settle 250 ms later.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Resources resources = this.getResources();
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        resources.updateConfiguration(newConfig, dm);
        if (confirmDialog != null && confirmDialog.isShowing() && !isFinishing()) {
            confirmDialog.dismiss();
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            titleBar.setVisibility(View.VISIBLE);
            titleBar.postDelayed(showBarsRunnable, 250);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            bottomBar.setVisibility(View.GONE);
            titleBar.postDelayed(showBarsRunnable, 250);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

    }
}
