/*
 * Lets the user enter a new vehicle identification number and send it to the camera as command
 * 8052. The old VIN arrives in the "curVin" extra and is shown as the input hint. vinFilter and a
 * 17-character length filter limit what can be typed, and submitVin only checks for empty input
 * and an exact length of 17. A reply whose parsed status is "0" returns RESULT_OK with the new
 * VIN, while back navigation returns code 1009 with the old one.
 */
package com.garvevel.dvr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.inseal.CarDVR.R;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;
import app.util.AppLog;
import app.util.RequestSender;
import app.util.ResponseParser;

public class ModifyVinActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Old VIN from the "curVin" extra; it is returned on back and never changed by a successful
     * send.
     */
    public String vin                          = "";
    /** The VIN being sent; vin keeps the old value until the camera takes the new one. */
    public String newVin                       = "";
    /**VIN输入框*/
    public EditText vinEdit = null;
    /**
     * Created anew by each submitVin call and dismissed by either branch of the 8052 handling.
     */
    public LoadingDialog progressDialog;
    public boolean pending = false;

    /**
     * VIN输入过滤器
     */
    public InputFilter vinFilter = new InputFilter() {
        // Drops every character that is not a digit, '-' or an allowed capital letter. Example:
        // pasting "a-B1o" leaves "-B1", because 'a' and 'o' are lowercase and fail isVinChar.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // 只保留数字、'-' 和 VIN 允许的大写字母
            AppLog.debug("SpannableStringBuilder  start: " + start + " end: " + end + " dstart: " + dstart + " dend: " + dend);
            // A SpannableStringBuilder source is edited in place and returned, while other sources
            // are copied into a new string.
            if(source instanceof SpannableStringBuilder){
                SpannableStringBuilder stringBuilder = (SpannableStringBuilder)source;
                // Walks backward so each delete removes a position that has already been checked
                // and does not shift the indices still to be visited.
                for(int i = end - 1;i >= start;i--){
                    char current = source.charAt(i);
                    if(!Character.isDigit(current) && current != '-' && !isVinChar(current)){
                        stringBuilder.delete(i,i + 1);
                    }
                }
                AppLog.debug("SpannableStringBuilder: " + source);
                return source;
            }else{
                StringBuilder stringBuilder = new StringBuilder();
                // Copies only the accepted characters; returning the filtered string, empty or
                // not, replaces the inserted text with it.
                for(int i = start;i < end;i++){
                    char current = source.charAt(i);
                    if(Character.isDigit(current) || current == '-' || isVinChar(current)){
                        stringBuilder.append(source.charAt(i));
                    }
                }
                AppLog.debug("StringBuilder: " + stringBuilder.toString());
                return stringBuilder.toString().equals("") ? "" : stringBuilder.toString();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_vin);
        Bundle bundle = this.getIntent().getExtras();
        // The VIN arrives under "curVin" and is reused as the input hint.
        vin = bundle.getString("curVin");
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        Intent intent=new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("curVin", vin);
        intent.putExtras(bundle);
        // Code 1009 returns the VIN unchanged, since back navigation discards anything typed.
        setResult(1009, intent);

        finishActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sure_btn:
                submitVin();
                break;

            case R.id.back_btn:
                Intent intent=new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("curVin", vin);
                intent.putExtras(bundle);
                setResult(1009, intent);

                finishActivity();
                break;

            default:
                break;
        }
    }
    public OnResponseListener responseListener = new OnResponseListener() {
        @Override
        public void onStart(int what) {
            AppLog.debug("onStart what:" + what);
        }

        @Override
        public void onSucceed(int what, Response response) {

            String result = (String)response.get();
            AppLog.debug("onStart result:" + result);
            // Putting the literal first in "0".equals(status) makes a null status take the failure
            // branch instead of throwing.
            String status = ResponseParser.parse(result).status;
            if (what == 8052) {
                if ("0".equals(status)) {
                    progressDialog.dismiss();
                    AppLog.info("wifi restart!!");
                    Toast.makeText(ModifyVinActivity.this, R.string.setting_suc, Toast.LENGTH_SHORT).show();
                    Intent intent=new Intent();
                    // Success returns RESULT_OK with the new VIN under the same "curVin" key that
                    // back navigation uses for the old one.
                    intent.putExtra("curVin", newVin);
                    setResult(RESULT_OK, intent);
                    closeActivity(ModifyVinActivity.this);
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(ModifyVinActivity.this, R.string.setting_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onFailed(int what, Response response) {
            AppLog.info("onResponseListener Error:" + response.getException().getMessage());
            // Only 8052 failures are acted on; any other what is only logged.
            if (what == 8052) {
                progressDialog.dismiss();
                Toast.makeText(ModifyVinActivity.this, R.string.setting_fail, Toast.LENGTH_SHORT).show();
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
    public static void closeActivity(ModifyVinActivity activity){
        // Static entry used from the listener; it forwards to finishActivity, which just calls
        // finish.
        activity.finishActivity();
    }

    /**
     * 结束当前界面
     */
    private void finishActivity(){
        finish();
    }

    /**
     * 修改车辆识别码
     */
    private void submitVin(){
        newVin = vinEdit.getText().toString();
        // The input filters already limit the characters, so only the length is checked here.
        // Example: 16 characters show the vin_rule message, while 17 are sent.
        if(newVin.length() == 0){
            ConfirmDialog confirmDialog = new ConfirmDialog(this,getString(R.string.pvin_enter),getString(R.string.ok));
            confirmDialog.show();
            return;
        }

        if(newVin.length() != 17){
            ConfirmDialog confirmDialog = new ConfirmDialog(this,getString(R.string.vin_rule),getString(R.string.ok));
            confirmDialog.show();
            return;
        }

        InputMethodManager imm4Hide = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard before the loading dialog appears.
        imm4Hide.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        progressDialog = new LoadingDialog(ModifyVinActivity.this);
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.show();
        // The reply comes back to responseListener with what 8052.
        RequestSender.sendCommandWithString(8052, 8052, newVin, responseListener);
    }

    /**
     * 初始化视图
     */
    private void initViews(){
        TextView sureButton             = (TextView) this.findViewById(R.id.sure_btn);
        ImageButton backButton          = (ImageButton) this.findViewById(R.id.back_btn);
        vinEdit                         = (EditText) this.findViewById(R.id.editText);

        sureButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // The old VIN is shown as a hint, so the field starts empty and needs a full 17-character
        // entry.
        vinEdit.setHint(vin);
        // 限制可输入的字符及长度
        vinEdit.setFilters(new InputFilter[] { vinFilter, new InputFilter.LengthFilter(17) });
    }

    /**
     * 判断是否为 VIN 允许的字母
     *
     * @param ch 验证字符
     * @return 是否可以输入
     */
    public static boolean isVinChar(char ch) {
        // Only 'A' to 'Z' can pass, apart from 'I', 'O' and 'Q'; lowercase letters and every other
        // character return false.
        if (ch >= 'A' && ch <= 'Z') {
            if (ch == 'I' || ch == 'O' || ch == 'Q') {
                return false;
            }
            return true;
        }
        return false;
    }
}
