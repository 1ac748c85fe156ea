package com.garvevel.dvr;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.inseal.CarDVR.R;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import app.model.JsonResponse;
import app.util.AppLog;
import app.util.RequestSender;
import app.util.ResponseParser;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Shows the device's firmware version, free space and total space. onCreate sets the three views
 * to the processing text and sends commands 3012, 3017 and 8012 through RequestSender, all
 * answered to responseListener. Each reply with status 0 is parsed and written to its own field
 * and view, with sizes passed through formatBytes. A failed request or a non-zero status leaves
 * that view on the processing text.
 */
public class DeviceInfoActivity extends BaseActivity {

    public TextView titleView;
    public ImageButton backButton;

    public LinearLayout totalSpaceLayout;

    public TextView firmwareVersionView = null;
    public TextView freeSpaceView = null;
    public TextView totalSpaceView = null;

    public String firmwareVersion = "";
    public String freeSpace = "";
    public String totalSpace = "";

    /**
     * Parses a byte count and prints it in the largest unit whose value is at least 1, with KB as
     * the floor and up to two decimals; "1610612736" gives "1.5 GB" and "500" gives "0.49 KB". A
     * non-numeric string throws NumberFormatException.
     */
    public final String formatBytes(String bytes) {
        Double k = Double.parseDouble(bytes)/1024.0;
        Double m = k/1024.0;
        Double g = m/1024.0;

        String size = "";

        // A value under 1 GB drops to MB, and under 1 MB to KB; KB is used even when it is below
        // 1.
        if (g < 1) {
            if (m < 1) {
                // DecimalFormat uses the default locale, so the decimal separator can be a comma,
                // and trailing zeros are omitted ("2.50" prints as "2.5").
                size = new DecimalFormat("#.##").format(k) + " KB";
            }
            else {
                size = new DecimalFormat("#.##").format(m) + " MB";
            }
        } else {
            size = new DecimalFormat("#.##").format(g) + " GB";
        }

        return size;
    }

    public OnResponseListener responseListener = new OnResponseListener() {
        /**
         * 开始请求.
         */
        @Override
        public void onStart(int what) {
            AppLog.i("onStart what:" + what);
        }

        /**
         * 请求成功.
         */
        @Override
        public void onSucceed(int what, Response response) {
            int responseCode = response.getHeaders().getResponseCode();// 服务器响应码
            String result = (String)response.get();

            AppLog.i("EditDevice onSucceed what:" + what
                    + ", responseCode:" + responseCode
                    + ", headResult:" + String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getNetworkMillis())
                    + ", result:\n" + result);

            // `what` is the command code each request was sent with in onCreate, so each reply
            // updates only its own field and view.
            switch (what) {
                // 固件
                case 3012:
                    // The raw text is checked for a status of 0 before parsing; any other reply
                    // leaves the view unchanged.
                    if (result.contains("<Status>0</Status>")) {
                        JsonResponse jsonResponse = ResponseParser.parse(result);
                        firmwareVersion = jsonResponse.getVersion();
                        firmwareVersionView.setText(firmwareVersion);
                    }
                    break;

                case 3017:
                    if (result.contains("<Status>0</Status>")) {
                        JsonResponse jsonResponse = ResponseParser.parse(result);
                        freeSpace = jsonResponse.value;
                        freeSpaceView.setText(formatBytes(freeSpace));
                    }
                    break;

                case 8012:
                    if (result.contains("<Status>0</Status>")) {
                        JsonResponse jsonResponse = ResponseParser.parse(result);
                        totalSpace = jsonResponse.value;
                        totalSpaceView.setText(formatBytes(totalSpace));
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * 请求失败.
         */
        @Override
        public void onFailed(int what, Response response) {
            // Failures are only logged, so the affected view keeps showing the processing text.
            AppLog.e("onResponseListener Error:" + response.getException().getMessage());
        }

        /**
         * 请求结束.
         */
        @Override
        public void onFinish(int what) {
            AppLog.i("onFinish what:" + what);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);

        titleView = findViewById(R.id.toolbar_title);
        titleView.setText(getString(R.string.device_information));

        backButton = findViewById(R.id.left_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        totalSpaceLayout = (LinearLayout)findViewById(R.id.layout_total_space);

        firmwareVersionView = (TextView)findViewById(R.id.fw_version_tv);
        freeSpaceView = (TextView)findViewById(R.id.space_tv);
        totalSpaceView = (TextView)findViewById(R.id.total_space_tv);

        // Placeholder text stays in place until a reply with status 0 replaces it.
        firmwareVersionView.setText(getString(R.string.processing));
        freeSpaceView.setText(getString(R.string.processing));
        totalSpaceView.setText(getString(R.string.processing));

        // 获取固件版本号
        RequestSender.sendCommand(3012, 3012, responseListener);
        // 获取剩余空间
        RequestSender.sendCommand(3017, 3017, responseListener);
        // 获取总空间
        RequestSender.sendCommand(8012, 8012, responseListener);
    }
}
