/*
 * Changes the camera's Wi-Fi password, then waits for the phone to reconnect before closing.
 * changePassword checks the typed text, asks for confirmation, encrypts it with PasswordCipher and
 * sends command 3004. responseListener handles every reply, choosing its branch by the what value.
 * A 3004 reply with status 0 stores the cipher in the "editDevice" preferences, sends 3018 and
 * shows a result dialog. Dismissing that dialog sets reconnecting and disconnects CCKit, so the
 * next onResume sends 3035. A successful 3035 marks the device connected and closes the screen
 * through cancelRequestAndFinish, which sends 3021 before finish.
 */
package com.garvevel.dvr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvevel.cckit.CCKit;
import com.inseal.CarDVR.R;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;
import app.util.AppLog;
import app.util.PasswordCipher;
import app.util.RequestSender;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * SSID read from CCKit's device info in onCreate; it is handed back unchanged under "curSSID"
     * when the screen is left.
     */
    public String curSsid                      = "";
    /**当前无线信号的密码*/
    public String curPassword                  = "";
    /**
     * Holds the typed password until onConfirm replaces it with its PasswordCipher form; the 3004
     * success branch stores whatever it holds then.
     */
    public String newPassword                  = "";

    /**确认按钮*/
    public TextView sureButton                 = null;
    /**返回按钮*/
    public ImageButton backButton              = null;
    /**新密码输入框*/
    public EditText newPasswordEdit            = null;
    /**确认密码输入框*/
    public EditText confirmPasswordEdit        = null;
    /**
     * Shared slot for the confirmation, failure and result dialogs; each path checks isShowing
     * first so only one of them is on screen at a time.
     */
    public ConfirmDialog alertDialog;
    /**
     * Created in onConfirm just before 3004 is sent, and dismissed by the response branches; it
     * stays null if no request was confirmed.
     */
    public LoadingDialog progressDialog;
    /**
     * Set only by the result dialog's dismiss callback and cleared in onResume, so each dismissal
     * leads to exactly one 3035 request.
     */
    public boolean reconnecting                = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        // These two values are what back navigation returns; changePassword may later overwrite
        // curPassword with the stored preference value.
        curSsid = CCKit.getInstance().getDeviceInfo().getSsid();
        curPassword = CCKit.getInstance().getDeviceInfo().getPassword();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.info("onresume reconnect == " + reconnecting);
        // Cleared before the request is sent, so a later resume does not send 3035 again unless
        // the result dialog sets the flag once more.
        if(reconnecting){
            reconnecting = false;
            // Skips showing the loading dialog while finishing, when it was never created, or when
            // it is already visible, which avoids a second show.
            if(!ModifyPasswordActivity.this.isFinishing() && progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();
            // The reply comes back to responseListener under what 3035; success closes the screen
            // and failure reopens the result dialog.
            RequestSender.sendCommandWithParam(3035, 3035, 20, responseListener);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent=new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("curSSID", curSsid);
        bundle.putString("curPassword", curPassword);
        intent.putExtras(bundle);
        // Result code 1001 carries the SSID and password under "curSSID" and "curPassword", the
        // same bundle the back button builds in onClick.
        setResult(1001, intent);

        cancelRequestAndFinish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sure_btn:
                changePassword();
                break;

            case R.id.back_btn:
                Intent intent=new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("curSSID", curSsid);
                bundle.putString("curPassword", curPassword);
                intent.putExtras(bundle);
                setResult(1001, intent);

                cancelRequestAndFinish();
                break;

            default:
                break;
        }
    }
    /**
     * One listener for every command sent here; each call passes its command number as what, and
     * replies without a matching branch, such as 3018 and 3021, are only logged.
     */
    public OnResponseListener responseListener = new OnResponseListener() {
        @Override
        public void onStart(int what) {
            AppLog.debug("onStart what:" + what);
        }

        @Override
        public void onSucceed(int what, Response response) {

            // The body is read as a raw string; the 3004 branch searches it directly for the
            // status tag instead of parsing it.
            String result = (String)response.get();

            if (what == 3004) {//修改wifi密码
                // Only a raw reply containing status 0 changes the password here. Any other 3004
                // reply is reported as a failed setting.
                if (result.contains("<Status>0</Status>")) {
                    progressDialog.dismiss();
                    AppLog.info("wifi restart!!");

                    //重置密码
                    SharedPreferences preferences = getSharedPreferences("editDevice", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // newPassword holds the value from PasswordCipher.encrypt at this point, so
                    // "editDevice" stores that form.
                    editor.putString("password", newPassword);
                    editor.commit();

                    // The connection is marked down here; onSucceed for 3035 sets it back to true
                    // once the phone has reconnected.
                    CCKit.getInstance().setDeviceConnected(false);
                    RequestSender.sendCommand(3018, 3018, responseListener);
                    // Opens the result dialog whose dismissal starts the reconnect through
                    // onResume.
                    showSettingResult(true);
                } else {
                    progressDialog.dismiss();
                    // A new failure dialog is built only when no dialog in alertDialog is showing,
                    // so repeated failures do not stack dialogs.
                    if (null == alertDialog || !alertDialog.isShowing()) {
                        alertDialog = new ConfirmDialog(ModifyPasswordActivity.this, getString(R.string.setting_fail), getString(R.string.ok));
                        alertDialog.show();
                    }
                }
            } else if (3035 == what) {
                // 3035 succeeding means the device answers again, so it is marked connected and
                // the screen closes without a result being set here.
                CCKit.getInstance().setDeviceConnected(true);
                progressDialog.dismiss();
                finishFromResponse(ModifyPasswordActivity.this);
            }
        }

        @Override
        public void onFailed(int what, Response response) {
            AppLog.info("onResponseListener Error:" + response.getException().getMessage());
            // Failures of 3016 and 3035 both reopen the result dialog through showSettingResult,
            // so dismissing it sets reconnecting again for the next onResume.
            if (3016 == what) {
                progressDialog.dismiss();
                showSettingResult(false);
            }else if(3004 == what){
                progressDialog.dismiss();
                if (null == alertDialog || !alertDialog.isShowing()) {
                    alertDialog = new ConfirmDialog(ModifyPasswordActivity.this, getString(R.string.setting_fail), getString(R.string.ok));
                    alertDialog.show();
                }
            }else if(3035 == what){
                progressDialog.dismiss();
                showSettingResult(false);
            }
        }

        @Override
        public void onFinish(int what) {
            AppLog.debug("onFinish what:" + what);
        }

    };

    /**
     * 从服务器返回信息中结束当前界面
     * @param activity
     */
    public static void finishFromResponse(ModifyPasswordActivity activity){
        // Static entry used from the listener; it only forwards to the instance's
        // cancelRequestAndFinish.
        activity.cancelRequestAndFinish();
    }

    /**
     * 发送 3021 请求后结束当前界面
     */
    private void cancelRequestAndFinish(){
        // The 3021 request is sent without waiting for its reply, and finish follows at once.
        RequestSender.sendCommand(3021, 3021, responseListener);
        finish();
    }

    /**
     * 修改密码
     */
    private void changePassword(){
        SharedPreferences preferences = getSharedPreferences("editDevice", MODE_PRIVATE);
        // Reloads the stored password, which is in cipher form after an earlier change; the device
        // info value is used when "editDevice" has none.
        curPassword = preferences.getString("password",CCKit.getInstance().getDeviceInfo().getPassword());
        newPassword = newPasswordEdit.getText().toString();
        String confirmPwd = confirmPasswordEdit.getText().toString();

        // Checks run in order and each shows one message and returns, so the user sees only the
        // first problem found.
        if(newPassword.length() == 0 || confirmPwd.length() == 0){
            ConfirmDialog confirmDialog = new ConfirmDialog(this,getString(R.string.new_password_insufficient_length),getString(R.string.ok));
            confirmDialog.setDismissCallback(new ConfirmDialog.DismissCallback() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            confirmDialog.show();
            return;
        }

        if(!newPassword.equals(confirmPwd)){
            ConfirmDialog confirmDialog = new ConfirmDialog(this,getString(R.string.password_and_confirm_password_not_same),getString(R.string.ok));
            confirmDialog.setDismissCallback(new ConfirmDialog.DismissCallback() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            confirmDialog.show();
            return;
        }

        // The literal is rejected before the length and character check, so this message wins even
        // though the text would pass that check.
        if(newPassword.equals("12345678")){
            ConfirmDialog confirmDialog = new ConfirmDialog(this,getString(R.string.not_same_default_pw),getString(R.string.ok));
            confirmDialog.setDismissCallback(new ConfirmDialog.DismissCallback() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            confirmDialog.show();
            return;
        }

        // Only newPassword is matched against the pattern, because confirmPwd is already known to be
        // equal. Example: "abc123" fails on length 6, "Abc12345" passes, and "Abc_1234" fails on
        // the underscore.
        if(newPassword.length() < 8 || confirmPwd.length() < 8 || newPassword.length() > 15 || confirmPwd.length() > 15 || !newPassword.matches("[a-zA-Z0-9]+")){
            ConfirmDialog confirmDialog = new ConfirmDialog(this,getString(R.string.create_password_815_characters),getString(R.string.ok));
            confirmDialog.setDismissCallback(new ConfirmDialog.DismissCallback() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            confirmDialog.show();
            return;
        }

        // This runs last, so the message about reusing the old password only appears for input
        // that is otherwise valid. The stored password is cipher output, so the typed text is
        // compared in that form.
        String typedCipher = newPassword;
        try {
            typedCipher = PasswordCipher.encrypt(newPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If encryption threw, typedCipher still holds the plain text, and that is what gets
        // compared to the stored value.
        if (typedCipher.equals(curPassword)) {
            ConfirmDialog confirmDialog = new ConfirmDialog(this,getString(R.string.not_same_old_pw),getString(R.string.ok));
            confirmDialog.setDismissCallback(new ConfirmDialog.DismissCallback() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            confirmDialog.show();
            return;
        }

        InputMethodManager imm4Hide = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard so it does not cover the confirmation dialog shown next.
        imm4Hide.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // The request is sent only from onConfirm; cancelling leaves newPassword as plain text and
        // sends nothing.
        if (null == alertDialog || !alertDialog.isShowing()) {
            alertDialog = new ConfirmDialog(this,getString(R.string.warn),getString(R.string.change_wifi_password_confirm),getString(R.string.cancel),getString(R.string.ok));
            alertDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }

                @Override
                public void onConfirm(DialogInterface dialog) {
                    try {
                        // Encrypts in place, so the 3004 request and the later preference write
                        // both use the cipher; if encryption throws, the plain text stays in
                        // newPassword.
                        newPassword = PasswordCipher.encrypt(newPassword);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.info("error");
                    }

                    progressDialog = new LoadingDialog(ModifyPasswordActivity.this);
                    progressDialog.setMessage(getString(R.string.processing));
                    progressDialog.show();
                    // The reply arrives in responseListener under what 3004.
                    RequestSender.sendCommandWithString(3004, 3004, newPassword, responseListener);
                }
            });
            alertDialog.show();
        }
    }

    /**
     * 显示修改密码结果弹框，同时为重连无线设施做标记
     * @param result 设施重置结果
     */
    public void showSettingResult(boolean result){
        // No dialog is built once the activity is finishing, since its window is about to go away.
        if(!this.isFinishing()) {
            // Any dialog still showing is closed first, so only the result dialog remains.
            if (null != alertDialog && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            String msg = getString(R.string.setting_suc);
            alertDialog = new ConfirmDialog(this,msg,getString(R.string.reconnect_new_password),getString(R.string.ok));
            // Not cancelable, so back and outside taps cannot dismiss it; it closes only through
            // its button, which fires the dismiss callback below.
            alertDialog.setCancelable(false);
            alertDialog.setDismissCallback(new ConfirmDialog.DismissCallback() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // 断开与设备的连接，重新连接由onResume进行
                    reconnecting = true;
                    // Dropping the connection here lets onResume run the 3035 request once the
                    // activity comes back to the front.
                    CCKit.getInstance().disconnect();
                }
            });

            alertDialog.show();
        }
    }

    /**
     * 初始化视图
     */
    private void initViews(){
        // The casts must match the widget types in activity_modify_password, or a
        // ClassCastException is thrown during onCreate.
        sureButton = (TextView) this.findViewById(R.id.sure_btn);
        backButton = (ImageButton) this.findViewById(R.id.back_btn);
        newPasswordEdit = (EditText) this.findViewById(R.id.newPsw_edt);
        confirmPasswordEdit = (EditText) this.findViewById(R.id.confirmPwd_edt);

        // Both buttons send their clicks to onClick, which tells them apart by id.
        sureButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }
}
