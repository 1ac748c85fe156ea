package com.garvevel.dvr;

import android.widget.Toast;

import com.inseal.CarDVR.R;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import app.model.JsonResponse;

import app.util.AppLog;
import app.util.RequestSender;
import app.util.ResponseParser;

import java.util.Locale;

/**
 * Applies an unlock reply to the shared MediaFile and refreshes its row.
 */
public class UnlockResponseListener implements OnResponseListener {

    public final UnlockConfirmListener confirmListener;

    public UnlockResponseListener(UnlockConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * 请求开始。
     */
    @Override
    public void onStart(int what) {
    }

    /**
     * 请求结束。
     */
    @Override
    public void onFinish(int what) {

    }

    /**
     * 请求成功。
     */
    @Override
    public void onSucceed(int what, Response response) {

        int responseCode = response.getHeaders().getResponseCode();
        String headResult = String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}",
                responseCode, response.getNetworkMillis());
        String jsonStr = (String) response.get();
        AppLog.log("onSucceed what:" + what + ", responseCode:" + responseCode +
                ", headResult:" + headResult + ", result:\n" + jsonStr);

        JsonResponse jsonResponse = ResponseParser.parse(jsonStr);
        // A reply without a file path is a refused unlock and is handled as a failure.
        if (jsonResponse == null || jsonResponse.getFilePath() == null) {
            onFailed(what, response);
            return;
        }
        // path is taken from the reply, and locked is cleared.
        confirmListener.file.path = jsonResponse.getFilePath();
        confirmListener.file.locked = false;
        // url is rebuilt only when path is non-null. The "A:" prefix becomes the device's
        // HTTP base and backslashes become slashes, so "A:\D\F.MOV" maps to base + "/D/F.MOV".
        if (confirmListener.file.path != null) {
            confirmListener.file.url = confirmListener.file.path.replace("A:",
                    RequestSender.baseUrl()).replace("\\", "/");
        }

        AppLog.log("onSucceed fPath:" + confirmListener.file.path);

        confirmListener.handler.fragment.refreshItem(confirmListener.position);

        if (!confirmListener.activity.isFinishing()) {
            Toast.makeText(confirmListener.activity, confirmListener.handler.fragment.getString(R.string.unlock_suc), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 请求失败。
     */
    @Override
    public void onFailed(int what, Response response) {

        // On failure the file is left unchanged; the toast appears only while the activity is
        // alive.
        if (!confirmListener.activity.isFinishing()) {
            Toast.makeText(confirmListener.activity, confirmListener.handler.fragment.getString(R.string.unlock_fail), Toast.LENGTH_SHORT).show();
        }

    }
}
