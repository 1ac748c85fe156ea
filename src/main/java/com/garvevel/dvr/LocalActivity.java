/*
 * Lists the dash cam's videos and photos stored on the device in two fragments, and lets the user
 * switch between them, select items, share them and delete them. The fragments are built over the
 * static lists localVideos and localPhotos. Loading runs on worker threads: each loader builds a
 * private list and sorts it newest name first. On the UI thread it then replaces the shared list
 * with the output of insertDateHeaders and refreshes its fragment. Video size, duration and
 * resolution are filled in afterwards, one item at a time. Sharing and deleting act only while
 * editing is true, use mode to pick the list, and end by clicking the edit button to leave edit
 * mode.
 */
package com.garvevel.dvr;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvevel.model.MediaFile;
import com.inseal.CarDVR.R;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;
import app.storage.StoragePaths;
import app.util.AppLog;
import app.util.NetworkUtil;
import app.util.PermissionUtil;
import app.util.ShareHelper;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * 视屏或照片的模式
	 */
	public int mode = 0; //0 视频，1 照片

	public Button videoButton;
	public Button photoButton;
	public Button selectButton;
	public Button editButton;
	public ImageButton backButton;
	public RelativeLayout bottomLayout;
	public LinearLayout checkLayout;

	public boolean editing = false;
	public boolean allSelected = false;
	//记录是否读取过第二个照片目录中的图片
	public boolean fallbackDirUsed = false;
	//记录是否已经插入过驻车项
	public boolean parkingEntryAdded = false;
	/**
	 * Set when a storage permission result arrives. onResume then loads the media once the
	 * permission is held and clears the flag, so the load runs once per grant.
	 */
	public boolean permissionRequested = false;
	public FragmentManager fragmentManager;
	public Fragment videoFragment;
	public Fragment photoFragment;
	/**
	 * Static, so the lists outlive an activity instance; onCreate recycles their thumbnails and
	 * clears them before handing these same list objects to the fragments. Entries are MediaFile
	 * objects: type 0 is a video, 1 a photo, 3 the parking entry and 5 a date header made by
	 * insertDateHeaders.
	 */
	public final static ArrayList localVideos = new ArrayList();
	public final static ArrayList localPhotos = new ArrayList();

	/**
	 * Shown by loadAllMedia and dismissed in the UI step of loadVideos, so photos may still be
	 * loading after it closes.
	 */
	public LoadingDialog loadingDialog;

	//保存的驻车照片名称
	public String lastPhotoName = null;
	//驻车照片的配置
	public SharedPreferences prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local);
		AppLog.d("LocalActivity onCreate");
		// The key "name" holds a parking photo name. loadPhotos compares it with the first photo
		// found outside the primary directory, and deleting the parking entry rewrites it.
		prefs = getSharedPreferences("parkingPhoto", MODE_PRIVATE);
		lastPhotoName = prefs.getString("name", null);
		AppLog.w("name : "+lastPhotoName);
		videoButton = (Button) findViewById(R.id.video_btn);
		videoButton.setOnClickListener(this);
		photoButton = (Button) findViewById(R.id.photo_btn);
		photoButton.setOnClickListener(this);

		selectButton = (Button) findViewById(R.id.select_btn);
		selectButton.setOnClickListener(this);
		editButton = (Button) findViewById(R.id.edit_btn);
		editButton.setOnClickListener(this);
		backButton = (ImageButton) findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
		checkLayout = (LinearLayout) findViewById(R.id.layout_check);
		ImageButton shareButton = (ImageButton) findViewById(R.id.share_btn);
		shareButton.setOnClickListener(this);
		ImageButton deleteButton = (ImageButton) findViewById(R.id.trash_btn);
		deleteButton.setOnClickListener(this);


		//释放资源
		for (Object localVideo : localVideos){
			MediaFile mediaFile = (MediaFile) localVideo;
			if (mediaFile != null && mediaFile.thumbnail != null && !mediaFile.thumbnail.isRecycled()){
				mediaFile.thumbnail.recycle();
			}
		}
		localVideos.clear();

		for (Object localPhoto : localPhotos){
			MediaFile mediaFile = (MediaFile) localPhoto;
			if (mediaFile != null && mediaFile.thumbnail != null && !mediaFile.thumbnail.isRecycled()){
				mediaFile.thumbnail.recycle();
			}
		}
		localPhotos.clear();

		// The fragments receive the shared list objects themselves, so later clear and addAll
		// calls change what they show; refreshView must follow each change.
		videoFragment = new LocalVideoFragment(localVideos);
		photoFragment = new LocalPhotoFragment(localPhotos);
		fragmentManager = getFragmentManager();
		// Both fragments are added once, with photos hidden to match mode 0; switching modes later
		// only hides one and shows the other.
		fragmentManager.beginTransaction().add(R.id.container, videoFragment).add(R.id.container, photoFragment).hide(photoFragment).commit();

		loadingDialog = new LoadingDialog(LocalActivity.this);
		loadingDialog.setMessage(getString(R.string.loading));


		// The runtime storage check runs only on API levels 23 to 28; outside that range the media
		// is loaded at once.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
			if (!PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				requestStoragePermission();
			}else{
				loadAllMedia();
			}
		}else{
			loadAllMedia();
		}
	}

	public final void requestStoragePermission(){
		// The dialog cannot be cancelled by back or outside taps. Declining does nothing, so
		// nothing is loaded; allowing requests the permission with request code 10.
		ConfirmDialog dialog = new ConfirmDialog(this, null,
				getString(R.string.request_storage_permission),
				getString(R.string.permission_prohibit),
				getString(R.string.permission_allow));
		dialog.setCancelable(false);
		dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}

			@Override
			public void onConfirm(DialogInterface dialog) {
				PermissionUtil.requestPermission(LocalActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 10);
			}
		});
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionUtil.onPermissionResult(LocalActivity.this, requestCode, permissions, grantResults);
		// Only the flag is set here; the load waits for onResume, which checks that the permission
		// was actually granted.
		if(permissions.length > 0 && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])){
			// 标记为已申请过权限
			permissionRequested = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(permissionRequested){
			if(PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				// 重置标记
				permissionRequested = false;
				loadAllMedia();
			}
		}
		SharedPreferences videoEditPrefs = getSharedPreferences("videoEidt", MODE_PRIVATE);
		if (videoEditPrefs.getBoolean("hasCut", false)) {
			// The flag is cleared before reloading so that one cut triggers exactly one refresh.
			// The reload runs on a worker thread, without the loading dialog of loadAllMedia.
			videoEditPrefs.edit().putBoolean("hasCut", false).commit();
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadVideos();
				}
			}).start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 读取视频和照片信息
	 */
	public final void loadAllMedia(){
		// The dialog is dismissed by loadVideos once the video list is shown, not after the photos
		// load.
		loadingDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Both loaders run one after the other on this single worker thread, so photos
				// start only after the video list has been handed to the UI thread.
				loadVideos();
				loadPhotos();
			}
		}).start();
	}

	/**
	 * Builds a private list on the calling thread and swaps it into localVideos only on the UI
	 * thread, so the fragment never sees a half-built list.
	 */
	public final void loadVideos() {
		final ArrayList array = new ArrayList();

		try {
			File directory = new File(StoragePaths.localVideoDir);

			String[] names = directory.list();
			//目录读取失败时仍然刷新列表并关闭加载框
			if (names != null) {
				final StringBuilder ts = new StringBuilder();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				// A sample size of 8 decodes at one eighth of the width and height, that is one
				// sixty-fourth of the pixels, to keep thumbnails small.
				options.inSampleSize = 8;

				for (String name : names) {
					final String uriImg;

					// Matching uses contains, so an extension anywhere in the name qualifies, in
					// either upper or lower case.
					if (name.contains(".MOV") || name.contains(".mov") || name.contains(".MP4") || name.contains(".mp4")) {
						MediaFile mf = new MediaFile();
						mf.name = name;

						mf.path = directory.getAbsolutePath() + File.separator + name;
						mf.type = 0;
						AppLog.d("readLocalVideos name:" + mf.name);
						// Names carrying _RO or _PARK are marked locked; getThumbnailPath strips
						// the same markers to find the thumbnail.
						if (name.contains("_RO") || name.contains("_PARK")) {
							mf.locked = true;
						}
						AppLog.d("readLocalVideos name:" + mf.name + ", lock:" + mf.locked);

						// Date and time come from fixed character positions: characters 0 to 3, 5
						// to 6 and 7 to 8 are joined with slashes, and 10 to 11 and 12 to 13 with
						// a colon, skipping characters 4 and 9. The length check of 14 keeps
						// substring(12, 14) in range; shorter names keep null date and time.
						if (name.length() >= 14) {
							ts.delete(0, ts.length());
							ts.append(name.substring(0, 4));
							ts.append("/");
							ts.append(name.substring(5, 7));
							ts.append("/");
							ts.append(name.substring(7, 9));
							mf.date = ts.toString();
							ts.delete(0, ts.length());
							ts.append(name.substring(10, 12));
							ts.append(":");
							ts.append(name.substring(12, 14));
							mf.time = ts.toString();
						} else {
							AppLog.w("************get video date length error************");
						}

						// The thumbnail is the JPG beside the video; decodeFile yields null if it
						// is missing, leaving the item without a picture.
						uriImg = getThumbnailPath(mf.path, name);
						mf.thumbnail = BitmapFactory.decodeFile(uriImg, options);
						AppLog.i("add:" + mf.name + ", lock:" + mf.locked);
						array.add(mf);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Sorting by name in descending order puts the newest first, since the names begin with
		// the timestamp parsed above.
		Collections.sort(array, new Comparator<MediaFile>() {
			@Override
			public int compare(MediaFile lft, MediaFile rht) {
				return rht.name.compareTo(lft.name);
			}
		});

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				localVideos.clear();
				// insertDateHeaders adds the header rows here, after sorting, so each header lands
				// just above the first item of its date.
				localVideos.addAll(insertDateHeaders(array));
				((LocalVideoFragment) videoFragment).refreshView();
				loadingDialog.dismiss();
				//获取各视频时长，大小
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							extractVideoDetails();
						} catch (Exception ex){
							ex.printStackTrace();
							AppLog.w("视频损坏 ");
						}

					}
				}).start();

			}
		});
	}

	/**
	 * Runs on a worker thread over the shared localVideos, skipping headers. Each video gets a
	 * size, a duration and a resolution, and then only its own row is refreshed. Size example:
	 * 31457280 bytes divided by 1024 twice gives 30.0, stored as "30.00 MB".
	 */
	public final void extractVideoDetails() {
		DecimalFormat dec = new DecimalFormat("0.00");
		AppLog.d("readLocalVideo size:" + localVideos.size());
		for (int i = 0; i < localVideos.size(); i++) {
			final MediaFile mf = (MediaFile) localVideos.get(i);
			AppLog.d("readLocalVideo flag:" + mf.type);
			if (mf.type == 0) {
				File file = new File(mf.path);
				if (file.exists()) {
					//获取文件大小
					float fileSize = (file.length() * 1.0f / 1024 / 1024);
					mf.sizeMb = fileSize;
					mf.size = dec.format(fileSize) + " MB";

					//获取时长
					Uri uri = Uri.fromFile(file);
					android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
					// A file the retriever cannot read keeps no duration or resolution; the loop
					// goes on with the next video.
					try {
						mmr.setDataSource(this, uri);
						// The duration comes back as a string of milliseconds, or null when
						// absent; formatDuration turns both into a display value.
						String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						AppLog.d("getDuration:" + duration);
						mf.duration = formatDuration(duration);

						//写分辨率
						mf.resolution = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
								+ "x" + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
					} catch (RuntimeException e) {
						AppLog.w("视频损坏 ");
					}

					try {
						// release is called outside the try, so the retriever is freed whether or
						// not reading succeeded.
						mmr.release();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The index is copied into a final local so the UI runnable refreshes the row
					// that was just filled.
					final int pos = i;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((LocalVideoFragment) videoFragment).refreshItem(pos);
						}
					});
				}
			}
		}
	}

	/**
	 * Replaces the video extension with .JPG, testing .MOV, .mov, .mp4 and .MP4 in that order,
	 * then drops a _RO or _PARK marker before the dot. For example, "A_RO.MP4" becomes "A.JPG", so
	 * a locked clip shares its thumbnail name with the plain one. Returns null when no extension
	 * matches, but loadVideos calls it only for names that matched one.
	 */
	private String getThumbnailPath(String path, String mediaFileName) {
		String picName = null;
		if (mediaFileName.contains(".MOV")) {
			// String.replace swaps every occurrence in the full path, not just the ending.
			picName = path.replace(".MOV", ".JPG");
		} else if (mediaFileName.contains(".mov")) {
			picName = path.replace(".mov", ".JPG");
		} else if (mediaFileName.contains(".mp4")) {
			picName = path.replace(".mp4", ".JPG");
		} else if (mediaFileName.contains(".MP4")) {
			picName = path.replace(".MP4", ".JPG");
		}
		if (picName != null) {
			//处理锁定事件缩略图不相同情况
			if (picName.contains("_RO.")) {
				picName = picName.replace("_RO.", ".");
			} else if (picName.contains("_PARK.")) {
				picName = picName.replace("_PARK.", ".");
			}
		}
		return picName;
	}

	/**
	 * 读取本地图片
	 */
	public final void loadPhotos() {
		final ArrayList array = new ArrayList();
		//照片目录
		File directory = new File(StoragePaths.localPhotoDir);
		//第二个照片目录
		File fallbackDirectory = new File(StoragePaths.localParkingPhotoDir);

		// list returns null for a directory that cannot be read; the fallback directory is
		// optional, but without the primary one the photo list ends up empty.
		String[] names = directory.list();
		String[] fallbackNames = fallbackDirectory.list();

		//目录读取失败时仍然刷新列表
		if (names != null) {
			// Names from both directories are merged and sorted newest first; each one is then
			// looked up first in the primary directory.
			final List lst = new ArrayList(Arrays.asList(names));
			if (fallbackNames != null)
				lst.addAll(Arrays.asList(fallbackNames));

			Collections.sort(lst, new Comparator<String>() {
				@Override
				public int compare(String s1, String s2) {
					return s2.compareTo(s1);
				}
			});

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inJustDecodeBounds = false;
			options.inSampleSize = 8;

			final StringBuilder ts = new StringBuilder();

			for (String name : (List<String>) lst) {
				MediaFile mf = new MediaFile();
				mf.name = name;
				mf.path = directory.getAbsolutePath() + File.separator + name;
				mf.type = 1;
				// The time is read from characters 10 to 15 as HH:MM:SS; the guard requires 23
				// characters even though 16 would keep the substrings in range.
				if (name.length() >= 23) {
					StringBuilder builder = new StringBuilder();
					builder.append(name.substring(10, 12));
					builder.append(":");
					builder.append(name.substring(12, 14));
					builder.append(":");
					builder.append(name.substring(14, 16));
					mf.time = builder.toString();
					AppLog.d("file.time ==" + mf.time);
				}else{
					AppLog.w("名称有误！！！");
				}

				if (new File(mf.path).exists()) {
					mf.thumbnail = BitmapFactory.decodeFile(mf.path, options);

					if (name.length() >= 9) {
						ts.delete(0, ts.length());
						ts.append(name.substring(0, 4));
						ts.append("/");
						ts.append(name.substring(5, 7));
						ts.append("/");
						ts.append(name.substring(7, 9));
						mf.date = ts.toString();
					} else {
						AppLog.w("************get photo date length error************");
					}

				} else {
					//读取第二个目录中的图片
					mf.path = fallbackDirectory.getAbsolutePath() + File.separator + name;
					if (new File(mf.path).exists()) {
						mf.thumbnail = BitmapFactory.decodeFile(mf.path, options);

						if (name.length() >= 9) {
							ts.delete(0, ts.length());
							ts.append(name.substring(0, 4));
							ts.append("/");
							ts.append(name.substring(5, 7));
							ts.append("/");
							ts.append(name.substring(7, 9));
							mf.date = ts.toString();
						} else {
							AppLog.w("************get photo date length error************");
						}
					}
					fallbackDirUsed = true;
				}

				// The first name not found in the primary directory decides the parking entry.
				// fallbackDirUsed and parkingEntryAdded are fields that this method never resets, so
				// once both are set every later photo, including on later loads, is added as an
				// ordinary entry.
				if (!fallbackDirUsed || parkingEntryAdded) {
					array.add(mf);
				} else {
					parkingEntryAdded = true;
					// With a saved name B: a current name C sorts after B, so it becomes the
					// parking entry at the top. A current name A sorts before B, so it is added as
					// an ordinary photo and an empty parking placeholder is put at the top
					// instead.
					if (lastPhotoName != null && !mf.name.equals(lastPhotoName)) {
						if (lastPhotoName.compareTo(mf.name) < 0) {
							// 当前图片比保存的名称新，作为驻车项插入到最顶上
							mf.type = 3;
							array.add(0, mf);
						} else {
							array.add(mf);
							//插入一个空的驻车项
							MediaFile park = new MediaFile();
							park.type = 3;
							park.date = "";
							array.add(0, park);
						}
					} else {
						// 没有保存的名称或名称相同，作为驻车项插入到最顶上
						mf.type = 3;
						array.add(0, mf);
					}
				}
			}

			// When no name came from the fallback directory but a saved name exists, an empty
			// placeholder keeps the parking slot at the top of the list.
			if(!fallbackDirUsed && lastPhotoName != null){
				//没有读到第二个目录的图片时，插入一个空的驻车项
				MediaFile park = new MediaFile();
				park.type = 3;
				park.date = "";
				array.add(0, park);
			}
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				localPhotos.clear();
				localPhotos.addAll(insertDateHeaders(array));
				((LocalPhotoFragment) photoFragment).refreshView();
				// Photos load after videos on the same worker thread, so both lists are filled
				// when emptiness is checked here.
				hideEditIfEmpty();
			}
		});
	}

	/**
	 * Walks the sorted list and, before any item whose date differs from the previous header's,
	 * inserts a type 5 header carrying that date. For example, dates X, X, Y give [header X, X, X,
	 * header Y, Y]. Parking entries (type 3) never get a header and do not change the last header,
	 * so a placeholder with date "" sits at the top alone.
	 */
	public ArrayList insertDateHeaders(ArrayList array) {
		ArrayList newArray = new ArrayList();
		AppLog.d("local original len:" + array.size());
		MediaFile last = null;
		for (int i = 0; i < array.size(); i++) {
			MediaFile mf = (MediaFile) array.get(i);

			// TextUtils.equals treats two null dates as equal, so consecutive items whose names
			// were too short to parse share one header with a null date.
			if ((last == null || !TextUtils.equals(last.date, mf.date)) && mf.type != 3) {
				MediaFile header = new MediaFile();
				header.date = mf.date;
				header.type = 5;
				last = header;
				AppLog.d("Local add date:" + header.date);
				newArray.add(header);
			}
			newArray.add(mf);
		}
		AppLog.d("local new len:" + newArray.size());
		return newArray;
	}

	/**
	 * Only hides the button; nothing here makes it visible again when media appears later.
	 */
	public void hideEditIfEmpty() {
		if (localVideos.size() == 0 && localPhotos.size() == 0) {
			editButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Converts a millisecond string to minutes and seconds. For example, "125500" gives 125
	 * seconds, which is "02:05". Minutes are not capped, so 6000 seconds gives "100:00". A null or
	 * non-numeric input throws inside the try and yields "".
	 */
	public final String formatDuration(String durationStr) {
		try {
			long seconds = Long.valueOf(durationStr) / 1000;
			return String.format("%1$02d:%2$02d", seconds / 60, seconds % 60);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns true only when isConnectedToRouter reports false. Otherwise it shows a dialog whose
	 * confirm button opens the Wi-Fi settings, and returns false so the caller drops the share.
	 */
	public static boolean ensureNetworkAvailable(final Activity activity) {

		if (NetworkUtil.isConnectedToRouter(activity)) {
			ConfirmDialog dialog = new ConfirmDialog(activity, null, activity.getString(R.string.share_need_network),
					activity.getString(R.string.cancel), activity.getString(R.string.ok));
			dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}

				@Override
				public void onConfirm(DialogInterface dialog) {
					NetworkUtil.openWifiSettings(activity);
				}
			});
			dialog.show();
			return false;
		} else {
			return true;
		}
	}

	public void shareSelected() {
		if (editing && mode == 0) {
			//分享视频
			final List fileLst = collectSharePaths(localVideos);
			if (fileLst.size() == 0) {
				new ConfirmDialog(this, getString(R.string.want_share_video)).show();
				return;
			}

			if (!ensureNetworkAvailable(this)) {
				return;
			}

			AppLog.d("start shareFiles");

			if (fileLst.size() == 1) {
				// The 20 MB limit of 20971520 bytes only triggers a notice: the file is still
				// shared once the dialog is dismissed, and edit mode is left there.
				if (new File((String) fileLst.get(0)).length() > 20 * 1024 * 1024) {
					ConfirmDialog dialog = new ConfirmDialog(LocalActivity.this, null, getString(R.string.share_video_limited), getString(R.string.ok));
					dialog.setDismissCallback(new ConfirmDialog.DismissCallback() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							ShareHelper.shareFile(LocalActivity.this, getString(R.string.share), getString(R.string.share),
									"video share", (String) fileLst.get(0), "video/*");

							editButton.performClick();
						}
					});
					dialog.show();

					// Returning here keeps the share from running twice, since the dismiss
					// callback already performs it.
					return;
				}

				ShareHelper.shareFile(LocalActivity.this, getString(R.string.share), getString(R.string.share),
						"video share", (String) fileLst.get(0), "video/*");
			} else {
				//分享之前检查各个视频大小，超过20M时先提示
				for (int i = 0; i < fileLst.size(); i++) {
					// The first oversized file triggers the same notice, and then the whole list
					// is shared on dismiss, with the loop stopped.
					if (new File((String) fileLst.get(i)).length() > 20 * 1024 * 1024) {
						ConfirmDialog dialog = new ConfirmDialog(LocalActivity.this, null, getString(R.string.share_video_limited), getString(R.string.ok));
						dialog.setDismissCallback(new ConfirmDialog.DismissCallback() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								ShareHelper.shareFiles(LocalActivity.this, getString(R.string.share), getString(R.string.share),
										"video share", fileLst, "video/*");

								editButton.performClick();
							}
						});
						dialog.show();

						return;
					}
				}
				ShareHelper.shareFiles(LocalActivity.this, getString(R.string.share), getString(R.string.share),
						"video share", fileLst, "video/*");
			}

			editButton.performClick();
		} else if (editing && mode == 1) {
			//分享图片
			{
				// Any selected photo allows sharing, but only those whose file exists are put in
				// the list below.
				boolean canShare = false;
				for (int i = 0; i < localPhotos.size(); i++) {
					MediaFile mf = (MediaFile) localPhotos.get(i);

					if (mf.selected) {
						canShare = true;
						break;
					}
				}
				if (!canShare) {
					new ConfirmDialog(this, getString(R.string.want_share_photo)).show();
					return;
				}
			}

			if (!ensureNetworkAvailable(this)) {
				return;
			}

			AppLog.d("start shareFiles");
			final List fileLst = new ArrayList();
			for (int i = 0; i < localPhotos.size(); i++) {
				MediaFile mf = (MediaFile) localPhotos.get(i);

				if (mf.selected && new File(mf.path).exists()) {
					fileLst.add(mf.path);
				}
			}
			ShareHelper.shareFiles(LocalActivity.this, getString(R.string.share), getString(R.string.share),
					"photo share", fileLst, "image/*");
			editButton.performClick();
		}
	}

	/**
	 * Collects the paths of selected items whose files exist, in list order; header rows are not
	 * selected, so they are left out.
	 */
	public List collectSharePaths(ArrayList items) {
		final List fileLst = new ArrayList();
		for (int i = 0; i < items.size(); ++i) {
			MediaFile mf = (MediaFile) items.get(i);
			if (mf.selected && new File(mf.path).exists()) {
				fileLst.add(mf.path);
			}
		}
		return fileLst;
	}

	public void deleteSelected() {
		if (editing && mode == 0) {
			boolean canDel = false;
			for (int i = 0; i < localVideos.size(); i++) {
				MediaFile mf = (MediaFile) localVideos.get(i);

				if (mf.selected) {
					canDel = true;
					break;
				}
			}
			if (!canDel) {
				new ConfirmDialog(this, getString(R.string.want_del_video)).show();
				return;
			}

			ConfirmDialog dialog = new ConfirmDialog(this, null, getString(R.string.del_video_confirm),
					getString(R.string.cancel), getString(R.string.ok));
			dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}

				@Override
				public void onConfirm(DialogInterface dialog) {
					// Items are removed in place while the loop advances, so after each removal i
					// is adjusted to revisit the entry that moved into the freed slot. Reading
					// index i - 1 assumes a selected video is never first, which holds for lists
					// from insertDateHeaders because their first entry is a header.
					for (int i = 0; i < localVideos.size(); i++) {
						MediaFile mf = (MediaFile) localVideos.get(i);
						if (mf.selected) {
							localVideos.remove(i);
							((LocalVideoFragment) videoFragment).onItemRemoved(i);
							//回收bitmap
							if (mf.thumbnail != null && !mf.thumbnail.isRecycled()){
								mf.thumbnail.recycle();
								mf.thumbnail = null;
								AppLog.d("bitmap recycle");
							}
							File file = new File(StoragePaths.localVideoDir, mf.name);
							file.delete();
							//---------------------------处理分割线逻辑
							int lastIndex = i - 1;
							MediaFile previous = (MediaFile) localVideos.get(lastIndex);
							// When the previous entry is a header that is now the last entry, it
							// has no items left below it and is removed too. Setting i back by two
							// makes the loop end.
							if (localVideos.size() - 1 == lastIndex && previous.type == 5) {
								localVideos.remove(lastIndex);
								((LocalVideoFragment) videoFragment).onItemRemoved(lastIndex);
								i -= 2;
							} else if (previous.type != 5 || ((MediaFile) localVideos.get(i)).type != 5) {
								i = lastIndex;
							} else {
								// Two headers now touch, so the first is empty: it is removed, and
								// i steps back to land on the second header.
								localVideos.remove(lastIndex);
								((LocalVideoFragment) videoFragment).onItemRemoved(lastIndex);
								i -= 2;
							}
							//---------------------------处理分割线逻辑
						}
					}
					// Leaving edit mode also clears every selection through setAllSelected(false).
					editButton.performClick();

					hideEditIfEmpty();
				}
			});
			dialog.show();
		} else if (editing && mode == 1) {
			boolean canDel = false;
			for (int i = 0; i < localPhotos.size(); i++) {
				MediaFile mf = (MediaFile) localPhotos.get(i);

				if (mf.selected) {
					canDel = true;
					break;
				}
			}
			if (!canDel) {
				new ConfirmDialog(this, getString(R.string.want_del_photo)).show();
				return;
			}

			ConfirmDialog dialog = new ConfirmDialog(this, null, getString(R.string.del_photo_confirm),
					getString(R.string.cancel), getString(R.string.ok));
			dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}

				@Override
				public void onConfirm(DialogInterface dialog) {
					int lastIndex;
					MediaFile previous;
					for (int i = 0; i < localPhotos.size(); i++) {
						MediaFile mf = (MediaFile) localPhotos.get(i);
						if (mf.selected) {
							//被删除项是驻车项，清空驻车项
							if (mf.type == 3) {
								//删除原始图片
								if (mf.name != null) {
									File f = new File(StoragePaths.localParkingPhotoDir, mf.name);
									if (f.exists()) {
										f.delete();
									}
								}

								//修改为空
								mf.path = null;
								mf.time = null;
								mf.date = "";
								mf.selected = false;
								((LocalPhotoFragment) photoFragment).refreshItem(i);
								//修改保存的名称
								SharedPreferences.Editor editor = prefs.edit();
								// Saving the deleted name means that on the next load only a newer
								// fallback photo takes the parking slot; an older one gets the
								// placeholder.
								editor.putString("name", mf.name);
								editor.commit();
							} else {
								localPhotos.remove(i);
								((LocalPhotoFragment) photoFragment).onItemRemoved(i);
								//如果不是，就移除
								//回收bitmap
								if (mf.thumbnail != null && !mf.thumbnail.isRecycled()){
									mf.thumbnail.recycle();
									mf.thumbnail = null;
									AppLog.d("bitmap recycle");
								}
								// 删除文件
								File photoFile = new File(StoragePaths.localPhotoDir, mf.name);
								// The file is deleted from whichever of the two photo directories
								// holds it, because the list merges both.
								File parkingFile = new File(StoragePaths.localParkingPhotoDir, mf.name);
								if (photoFile.exists()) {
									photoFile.delete();
								}
								if (parkingFile.exists()) {
									parkingFile.delete();
								}
								//---------------------------处理分割线逻辑
								lastIndex = i - 1;
								previous = (MediaFile) localPhotos.get(lastIndex);
								if (localPhotos.size() - 1 == lastIndex && previous.type == 5) {
									localPhotos.remove(lastIndex);
									((LocalPhotoFragment) photoFragment).onItemRemoved(lastIndex);
									i -= 2;
								} else if (previous.type != 5 || ((MediaFile) localPhotos.get(i)).type != 5) {
									i = lastIndex;
								} else {
									localPhotos.remove(lastIndex);
									((LocalPhotoFragment) photoFragment).onItemRemoved(lastIndex);
									i -= 2;
								}
								//---------------------------处理分割线逻辑
							}
						}
					}
					editButton.performClick();
					hideEditIfEmpty();
				}
			});

			dialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.select_btn:
				// Toggles between selecting and clearing every selectable item in the current
				// mode, with the button label naming the next action.
				allSelected = !allSelected;
				if (allSelected) {
					selectButton.setText(getString(R.string.deselect_all));
					setAllSelected(true);
				} else {
					selectButton.setText(getString(R.string.select_all));
					setAllSelected(false);
				}
				break;
			case R.id.edit_btn:
				editing = !editing;
				// While editing, the mode buttons are disabled so the list being selected cannot
				// change under the share and delete actions. The select button appears only if the
				// current list has entries.
				if (editing) {
					checkLayout.setBackgroundResource(R.drawable.bg_layout_segment_unable);
					editButton.setText(getString(R.string.cancel));
					backButton.setVisibility(View.GONE);
					if (mode == 0) {
						photoButton.setTextColor(Color.parseColor("#66FFFFFF"));
						videoButton.setTextColor(Color.parseColor("#77000000"));
						if (localVideos.size() > 0) {
							selectButton.setText(getString(R.string.select_all));
							selectButton.setVisibility(View.VISIBLE);
						}
					} else if (mode == 1) {
						videoButton.setTextColor(Color.parseColor("#66FFFFFF"));
						photoButton.setTextColor(Color.parseColor("#77000000"));
						if (localPhotos.size() > 0) {
							selectButton.setText(getString(R.string.select_all));
							selectButton.setVisibility(View.VISIBLE);
						}

					}
					bottomLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_show));
					bottomLayout.setVisibility(View.VISIBLE);
					videoButton.setEnabled(false);
					photoButton.setEnabled(false);

				} else {
					checkLayout.setBackgroundResource(R.drawable.bg_layout_segment);
					editButton.setText(getString(R.string.edit));
					selectButton.setVisibility(View.GONE);
					bottomLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_hide));
					bottomLayout.setVisibility(View.GONE);
					backButton.setVisibility(View.VISIBLE);
					videoButton.setEnabled(true);
					photoButton.setEnabled(true);

					// Leaving edit mode clears all selections and resets the select-all state, so
					// the next edit starts with nothing selected.
					setAllSelected(false);
					allSelected = false;

					if (mode == 0) {
						videoButton.setTextColor(getResources().getColor(R.color.color_txt_black));
						photoButton.setTextColor(getResources().getColor(R.color.color_txt_white));
					} else if (mode == 1) {
						videoButton.setTextColor(getResources().getColor(android.R.color.white));
						photoButton.setTextColor(getResources().getColor(android.R.color.black));
					}
				}
				break;
			case R.id.back_btn:
				finish();
				break;
			case R.id.video_btn:
				// Acts only when switching from photo mode, so a repeated tap on the video button
				// does nothing.
				if (mode == 1) {
					mode = 0;
					videoButton.setBackgroundResource(R.drawable.bg_video_pressed);
					videoButton.setTextColor(getResources().getColor(R.color.color_txt_black));
					photoButton.setBackgroundResource(R.drawable.bg_photo_normal);
					photoButton.setTextColor(getResources().getColor(R.color.color_txt_white));
					fragmentManager.beginTransaction().hide(photoFragment).show(videoFragment).commit();
				}
				break;
			case R.id.photo_btn:
				if (mode == 0) {
					mode = 1;
					videoButton.setBackgroundResource(R.drawable.bg_video_normal);
					videoButton.setTextColor(getResources().getColor(R.color.color_txt_white));
					photoButton.setBackgroundResource(R.drawable.bg_photo_pressed);
					photoButton.setTextColor(getResources().getColor(R.color.color_txt_black));
					fragmentManager.beginTransaction().show(photoFragment).hide(videoFragment).commit();
				}
				break;
			case R.id.share_btn:
				shareSelected();
				break;
			case R.id.trash_btn:
				deleteSelected();
				break;
			case R.id.txt_home:
				finish();
				break;
			case R.id.txt_dash_cam:
				// Passes a result code to the caller before closing.
				setResult(1);
				finish();
				break;
			case R.id.txt_me:
				setResult(3);
				finish();
				break;
		}
	}

	/**
	 * 设置所有项的选中状态
	 * @param isSelectedAll true: 全选，false：取消全选
	 */
	public final void setAllSelected(boolean isSelectedAll) {
		// Header rows are skipped in both modes. In photo mode, parking entries without a path are
		// also skipped, so an empty placeholder is never selected.
		if (mode == 0) {
			for (Object object : localVideos) {
				MediaFile mediaFile = (MediaFile) object;
				//只选中视屏文件
				if (mediaFile.type == 0) {
					mediaFile.selected = isSelectedAll;
				}
			}
			((LocalVideoFragment) videoFragment).refreshView();
		} else {
			for (Object object : localPhotos) {
				MediaFile mediaFile = (MediaFile) object;
				if (!(mediaFile.type == 1 || mediaFile.type == 3)) {
					continue;
				}

				//没有路径的驻车项不选中
				if (mediaFile.path != null) {
					mediaFile.selected = isSelectedAll;
				}
			}
			((LocalPhotoFragment) photoFragment).refreshView();
		}
	}

	/**
	 * 更新 selectbutton 的状态
	 */
	public void updateSelectAllState(){
		// Reports all selected only if every selectable item is selected, using the same rules as
		// setAllSelected. With no selectable items the loop finds nothing, so the state becomes
		// all-selected.
		if (mode == 0){

			for (Object object : localVideos){
				MediaFile mediaFile = (MediaFile) object;
				if (mediaFile.type == 0 && !mediaFile.selected){
					allSelected = false;
					selectButton.setText(getString(R.string.select_all));
					return;
				}
			}

			allSelected = true;
			selectButton.setText(getString(R.string.deselect_all));

		}else{
			for (Object object : localPhotos){
				MediaFile mediaFile = (MediaFile) object;
				if ((mediaFile.type == 1 || mediaFile.type == 3) && mediaFile.path != null){
					if (!mediaFile.selected){
						allSelected = false;
						selectButton.setText(getString(R.string.select_all));
						return;
					}
				}
			}

			allSelected = true;
			selectButton.setText(getString(R.string.deselect_all));

		}
	}
}
