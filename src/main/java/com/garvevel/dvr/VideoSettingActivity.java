/*
 * Shows one camera setting as a list of options, lets the user pick one, sends the choice to the
 * camera through RequestSender, and hands the resulting index back to the calling screen. onCreate
 * turns the caller's "mode" extra into a setting number from 1 to 6. That number then picks the
 * title, the option list and current value read from the extras, the command sent on a tap, and
 * the result code used on leaving. Every command replies into the one responseListener, whose
 * "what" id tells which step a reply belongs to. A resolution change (setting 1) is a chain of
 * three requests, 2015, then 2002, then 2015 again, each sent only after the previous reply
 * carries status 0; every other setting is a single request. curSize starts at the caller's value
 * and moves to the selected index only on a status-0 reply, so leaving returns the last value the
 * camera accepted.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.inseal.CarDVR.R;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import app.media.list.ItemClickListener;
import app.media.list.VideoSizeAdapter;

import app.util.AppLog;
import app.util.RequestSender;

import dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.Iterator;

public class VideoSettingActivity extends BaseActivity implements View.OnClickListener{
    private ImageButton backButton = null;

    private TextView titleView;
    private ListView videoSizeList;

    /**
     * Options listed on screen; onCreate replaces this empty list with the caller's "list" extra,
     * so it stays empty only when mode matches none of the known request codes.
     */
    private ArrayList sizeOptions = new ArrayList<>();
    /**
     * Index of the option in effect: handed to the adapter as the initial selection and sent back
     * under the "curSize" extra when the screen closes.
     */
    private int           curSize;

    /**
     * Setting shown, 1 to 6, set once in onCreate; 0 means the caller's mode extra matched no
     * known code, which leaves a blank title and sends no command on a tap.
     */
    private int mode = 0;

    /**
     * Request id of the last step of a resolution change. Its reply, on status 0, is what shows
     * the success toast.
     */
    private final int successWhat = 11;
    /**
     * Request id of the first resolution step. A tap in setting 1 overwrites it with the tapped
     * position, so tapping the third option sends request id 2, and onSucceed recognises the first
     * reply by this id.
     */
    private int pendingWhat = 10;

    /**
     * Holds selectedIndex, which the 2002 step and every curSize update read instead of the tapped
     * position.
     */
    private VideoSizeAdapter adapter;

    /**
     * Replaced by a new dialog on each tap; the reply handlers dismiss whichever one is current.
     */
    private LoadingDialog loadingDialog;

    /**
     * Must run after onCreate has set mode, sizeOptions and curSize, because the title switch and
     * the adapter read them once here; a mode outside 1 to 6 leaves the title empty.
     */
    private void initViews() {
        titleView = findViewById(R.id.toolbar_title);

        String title = "";
        switch (mode) {
            case 1:
                title = getString(R.string.video_resolution);
                break;
            case 2:
                title = getString(R.string.video_segmentation);
                break;
            case 3:
                title = getString(R.string.delay_shutdown);
                break;
            case 4:
                title = getString(R.string.volume_control);
                break;
            case 5:
                title = getString(R.string.txt_driving_gsensor);
                break;
            case 6:
                title = getString(R.string.txt_parking_collision);
                break;
            default:
                break;
        }
        titleView.setText(title);


        backButton = findViewById(R.id.left_btn);
        backButton.setOnClickListener(this);

        videoSizeList = findViewById(R.id.video_size_listview);

        adapter = new VideoSizeAdapter(this, sizeOptions, curSize, itemListener);
        videoSizeList.setAdapter(adapter);
    }

    /**
     * Handles a tap on option pos by showing a processing dialog, then sending the command for the
     * current setting. Settings 2 to 6 pass a parameter with a request id equal to the command
     * number, so onSucceed routes each reply by that number.
     */
    private ItemClickListener itemListener = new ItemClickListener() {
        @Override
        public void onItemClick(int pos) {
            loadingDialog = new LoadingDialog(VideoSettingActivity.this);
            loadingDialog.setMessage(getString(R.string.processing));
            loadingDialog.show();
            // each setting is sent with its own request id, which comes back as "what"
            if (mode == 1) {
                // The position doubles as the request id, and no parameter is sent; the chosen
                // index goes out later with command 2002.
                pendingWhat = pos;
                RequestSender.sendCommand(pendingWhat, 2015, responseListener);
            } else if (mode == 2) {
                AppLog.w("videosizelist == " + sizeOptions.toString() + "--cupos==" + pos);
                // The parameter is one more than the position: position 0 is sent as 1, position 2
                // as 3.
                RequestSender.sendCommandWithParam(2003, 2003, pos + 1, responseListener);
            } else if (mode == 3) {
                RequestSender.sendCommandWithParam(8026, 8026, pos, responseListener);
            } else if (mode == 4) {
                RequestSender.sendCommandWithParam(8027, 8027, pos, responseListener);
            } else if (mode == 5) {
                RequestSender.sendCommandWithParam(2011, 2011, pos, responseListener);
            } else if (mode == 6) {
                RequestSender.sendCommandWithParam(8005, 8005, pos, responseListener);
            }
        }
    };

    /**
     * Receives the replies of every command this screen sends, including the one from onDestroy;
     * onStart and onFinish only log.
     */
    private OnResponseListener responseListener = new OnResponseListener() {
        @Override
        public void onStart(int what) {
            AppLog.info("onStart what:" + what);
        }

        @Override
        public void onSucceed(int what, Response response) {
            response.getHeaders().getResponseCode();
            // The reply body is read as text and only searched for the substring
            // <Status>0</Status>; any other body, including one without a Status element, counts
            // as failure.
            final String result = (String) response.get();
            AppLog.info("result == " + result);
            // Tested first because in setting 1 pendingWhat holds the tapped position; the
            // fixed-id branches below are reached only when it does not match.
            if (what == pendingWhat) {
                if (result.contains("<Status>0</Status>")) {
                    // First step accepted, so send the second step: command 2002 carrying the
                    // adapter's selectedIndex, under request id 2002 so the branch below picks up
                    // its reply. The dialog stays open across the whole chain.
                    RequestSender.sendCommandWithParam(2002, 2002, adapter.selectedIndex, responseListener);
                }
                else {
                    // The dialog is dismissed only while the activity is live and the dialog is
                    // still on screen.
                    if (!VideoSettingActivity.this.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
                }
            }
            else if (what == successWhat) {
                if (!VideoSettingActivity.this.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (result.contains("<Status>0</Status>")) {
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_suc), Toast.LENGTH_SHORT).show();
                    curSize = adapter.selectedIndex;
                } else {
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
                }
            }
            else if (what == 2002) {
                if (result.contains("<Status>0</Status>")) {
                    // Second resolution step succeeded, so send the final command under
                    // successWhat. curSize, the value handed back on leaving, follows the
                    // selection only once the camera has taken it.
                    RequestSender.sendCommand(successWhat, 2015, responseListener);
                    curSize = adapter.selectedIndex;
                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
                }
            }
            else if (what == 2003) {
                if (result.contains("<Status>0</Status>")) {
                    loadingDialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_suc), Toast.LENGTH_SHORT).show();
                    curSize = adapter.selectedIndex;
                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
                }
            }
            else if (what == 2011) {
                if (result.contains("<Status>0</Status>")) {
                    loadingDialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_suc), Toast.LENGTH_SHORT).show();
                    curSize = adapter.selectedIndex;
                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
                }
            }
            else if (what == 8026) {
                if (result.contains("<Status>0</Status>")) {
                    loadingDialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_suc), Toast.LENGTH_SHORT).show();
                    curSize = adapter.selectedIndex;
                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
                }
            }
            else if (what == 8027) {
                if (result.contains("<Status>0</Status>")) {
                    loadingDialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_suc), Toast.LENGTH_SHORT).show();
                    curSize = adapter.selectedIndex;
                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
                }
            }
            else if (what == 8005) {
                if (result.contains("<Status>0</Status>")) {
                    loadingDialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_suc), Toast.LENGTH_SHORT).show();
                    curSize = adapter.selectedIndex;
                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onFailed(int what, Response response) {
            AppLog.w("onResponseListener Error:" + response.getException().getMessage());
            // A setting still waiting for its reply is reported as failed.
            if (!VideoSettingActivity.this.isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                Toast.makeText(VideoSettingActivity.this, getString(R.string.setting_fail), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFinish(int what) {
            AppLog.info("onFinish what:" + what);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_rec_size);
        Bundle bundle = getIntent().getExtras();
        // map the caller's request code to the setting shown here
        if (bundle.getInt("mode") == 1002) {
            mode = 1;
        }
        else if (bundle.getInt("mode") == 1003) {
            mode = 2;
        }
        else if (bundle.getInt("mode") == 1007) {
            mode = 3;
        }
        else if (bundle.getInt("mode") == 1008) {
            mode = 4;
        }
        else if (bundle.getInt("mode") == 1005) {
            mode = 5;
        }
        else if (bundle.getInt("mode") == 1010) {
            mode = 6;
        }

        if (mode == 1) {
            // The shown list is the caller's list with every "VGA" entry removed, so tap positions
            // count entries of the filtered list.
            sizeOptions = bundle.getStringArrayList("list");
            for (Iterator iterator = sizeOptions.iterator(); iterator.hasNext();) {
                String opt = (String) iterator.next();
                if (opt.equals("VGA")) {
                    // Removing through the iterator avoids the ConcurrentModificationException
                    // that removing from the list mid-loop would raise.
                    iterator.remove();
                }
            }
            // Each setting reads its current value from its own extra: "curSize" for settings 1, 5
            // and 6, and "curCyclic", "curDelay" and "curVolume" for 2, 3 and 4.
            curSize = bundle.getInt("curSize");
        }
        else if (mode == 2) {
            curSize = bundle.getInt("curCyclic");
            sizeOptions = bundle.getStringArrayList("list");
        }
        else if (mode == 3) {
            curSize = bundle.getInt("curDelay");
            sizeOptions = bundle.getStringArrayList("list");
        }
        else if (mode == 4) {
            curSize = bundle.getInt("curVolume");
            sizeOptions = bundle.getStringArrayList("list");
        }
        else if (mode == 5) {
            curSize = bundle.getInt("curSize");
            sizeOptions = bundle.getStringArrayList("list");
        }
        else if (mode == 6) {
            curSize = bundle.getInt("curSize");
            sizeOptions = bundle.getStringArrayList("list");
        }

        initViews();
    }

    @Override
    public void onDestroy() {
        // Command 3021 goes out each time the screen is destroyed, under request id 3021;
        // onSucceed has no fixed branch for that id, so its reply is only logged.
        RequestSender.sendCommand(3021, 3021, responseListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Returns curSize under the result code the caller passed in as mode, so setting 2 answers
        // 1003. setResult runs before finish so the caller receives it, and with mode 0 no result
        // is set at all.
        Intent intent = new Intent();
        intent.putExtra("curSize", curSize);
        if (mode == 1) {
            setResult(1002, intent);
        }
        else if (mode == 2) {
            setResult(1003, intent);
        }
        else if (mode == 3) {
            setResult(1007, intent);
        }
        else if (mode == 4) {
            setResult(1008, intent);
        }
        else if (mode == 5) {
            setResult(1005, intent);
        }
        else if (mode == 6) {
            setResult(1010, intent);
        }
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The toolbar back button returns the same result as the system back key.
        if (v.getId() == R.id.left_btn) {
            Intent intent = new Intent();
            intent.putExtra("curSize", curSize);
            if (mode == 1) {
                setResult(1002, intent);
            }
            else if (mode == 2) {
                setResult(1003, intent);
            }
            else if (mode == 3) {
                setResult(1007, intent);
            }
            else if (mode == 4) {
                setResult(1008, intent);
            }
            else if (mode == 5) {
                setResult(1005, intent);
            }
            else if (mode == 6) {
                setResult(1010, intent);
            }
            finish();
        }
    }
}
