/*
 * Collects a name and key from two filtered text fields, sends them to the device as command 3032,
 * and after a status of "0" runs a fixed chain of follow-up commands before returning to
 * MainActivity. submitForm validates the fields and asks for confirmation. Its confirm handler
 * shows progressDialog, URL-encodes "name:key" and calls postWifiSettings, which makes the request
 * on an io thread and handles the reply on the main thread. On success it sends 3033 with
 * parameter 1 through responseListener. That listener's 3033 branch clears the connected flag in
 * CCKit, sends 3018 and shows a message dialog whose dismissal opens MainActivity.
 */
package com.garvevel.dvr;

import android.content.Context;
import android.content.DialogInterface;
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

import com.garvevel.cckit.CCKit;
import com.inseal.CarDVR.R;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;
import app.model.JsonResponse;
import app.util.AppLog;
import app.util.RequestSender;
import app.util.ResponseParser;
import app.util.UrlBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ConnectHotSpotActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A new dialog is created on each confirm in submitForm, and every reply path dismisses it, so
     * those paths rely on onConfirm having set it first.
     */
    public LoadingDialog progressDialog;
    /**
     * Holds the last dialog from showMessageDialog, so a newer one can replace it and
     * goToMainActivity can close it.
     */
    public ConfirmDialog messageDialog = null;

    public EditText nameEdit = null;
    public EditText keyEdit = null;

    public boolean pending = false;

    // 仅允许数字、空格、字母和下划线
    public InputFilter charFilter = new InputFilter() {
        // Keeps only digits, any Unicode space character, ASCII letters and underscore from
        // source[start, end) and drops everything else; typing "a-b" leaves "ab".
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            AppLog.i("SpannableStringBuilder  start: " + start + " end: " + end + " dstart: " + dstart + " dend: " + dend);

            // A SpannableStringBuilder is edited in place and returned, which keeps its spans; any
            // other source is copied into a plain String.
            if (source instanceof SpannableStringBuilder) {
                SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;

                // Walks backwards so that deleting one char does not shift the indexes still to be
                // checked; for "a-b" over 0..3, index 1 is removed and index 0 stays valid.
                for (int i = end - 1; i >= start; i--) {
                    char currentChar = source.charAt(i);
                    if (!Character.isDigit(currentChar) && !Character.isSpaceChar(currentChar) && !isAllowedChar(currentChar)) {
                        sourceAsSpannableBuilder.delete(i, i+1);
                    }
                }

                AppLog.i("SpannableStringBuilder: " + source);

                return source;
            } else {
                // Allowed chars are copied in their original order, and the returned String
                // replaces the whole inserted range.
                StringBuilder sb = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char currentChar = source.charAt(i);
                    if (Character.isDigit(currentChar) || Character.isSpaceChar(currentChar) || isAllowedChar(currentChar))
                        sb.append(currentChar);
                }

                AppLog.i("StringBuilder: " + sb.toString());

                return sb.toString();
            }
        }
    };

    /**
     * Handles replies to commands sent through RequestSender; `what` carries the command code each
     * request was sent with, so the switch routes by command.
     */
    public OnResponseListener responseListener = new OnResponseListener() {
        @Override
        public void onStart(int what) {
            AppLog.i("onStart what:" + what);
        }

        @Override
        public void onSucceed(int what, Response response) {
            String responseStr = (String)response.get();
            AppLog.i("onStart result:" + responseStr);

            JsonResponse jsonResponse = ResponseParser.parse(responseStr);
            String result = jsonResponse.status;

            switch (what) {

                // Repeats the success steps of postWifiSettings for a 3032 reply that arrives
                // here; the test passes when result is "0" or an empty string.
                case 3032:
                    if ("0".contains(result)) {
                        progressDialog.dismiss();
                        AppLog.e("wifi restart!!");
                        Toast.makeText(ConnectHotSpotActivity.this, R.string.setting_suc, Toast.LENGTH_SHORT).show();

                        RequestSender.sendCommandWithParam(3033, 3033, 1, responseListener);

                    }
                    break;

                // The 3033 reply's status is not checked: any successful reply marks the device
                // disconnected, sends 3018 and shows the completion dialog; a 3018 reply matches
                // no branch.
                case 3033:

                    CCKit.getInstance().setDeviceConnected(false);

                    RequestSender.sendCommand(3018, 3018, responseListener);

                    // The dialog is not cancelable, so dismissing it through its button is the
                    // only way on to MainActivity.
                    showMessageDialog(getString(R.string.txt_set_hot_spot_complete), new ConfirmDialog.DismissCallback() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            goToMainActivity();
                        }
                    });
                    break;
            }
        }

        @Override
        public void onFailed(int what, Response response) {
            AppLog.e("onResponseListener Error:" + response.getException().getMessage());
        }

        @Override
        public void onFinish(int what) {
            AppLog.i("onFinish what:" + what);
        }
    };

    /**
     * Accepts only ASCII letters and '_', so 'é' is rejected; digits and spaces are checked
     * separately by charFilter.
     */
    public static boolean isAllowedChar(char currentChar) {
        return (currentChar >= 'a' && currentChar <= 'z') || (currentChar >= 'A' && currentChar <= 'Z') || currentChar == '_';
    }

    private void initViews() {
        TextView sureTV = (TextView)findViewById(R.id.sure_btn);
        ImageButton backIB = (ImageButton)findViewById(R.id.back_btn);

        sureTV.setOnClickListener(this);
        backIB.setOnClickListener(this);

        nameEdit = (EditText)findViewById(R.id.editText);
        // Filters run in array order, so LengthFilter counts only the chars charFilter kept: the
        // name is capped at 32 and the key at 26, and submitForm enforces the key's minimum of 8.
        nameEdit.setFilters(new InputFilter[]{charFilter, new InputFilter.LengthFilter(32)});

        keyEdit = (EditText)findViewById(R.id.keyEditText);
        keyEdit.setFilters(new InputFilter[]{charFilter, new InputFilter.LengthFilter(26)});
    }

    /**
     * Closes the message dialog first, then starts MainActivity and finishes this screen so that
     * back from MainActivity does not return here.
     */
    public final void goToMainActivity() {
        dismissMessageDialog();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The value must already be URL-encoded, because it is appended to the str query parameter as
     * it is.
     */
    public final void postWifiSettings(final String value) {
        AppLog.i("value: " + value);

        String url = RequestSender.baseUrl() + "/?custom=1&cmd=3032&str=" + value;

        // 创建异步发送请求的RxJava对象Observable
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                /**
                 * OnSubscribe:事件源，调用observable.subscribe(subscriber)时会调用到OnSubscribe的call方法来传递数据，
                 * 调用中会把数据一个个传递给subscriber，subscriber只负责接受数据
                 */
                //同步发送请求，不用考虑线程问题
                String response = UrlBuilder.build(url);
                // The request and its parsing both run on the io thread, and only the status
                // string is passed on to the main thread.
                JsonResponse jsonResponse = ResponseParser.parse(response);
                //传递数据
                subscriber.onNext(jsonResponse.status);

                subscriber.onCompleted();
            }

            /**
             *  subscribeOn(Schedulers.io()): 事件源 observable的call方法在订阅subscriber一方的代码会在io线程中执行
             *  observeOn(AndroidSchedulers.mainThread()): 告诉接受者(订阅方子线程)，在UI主线程中接收请求的响应结果
             *  subscribe:订阅事件源，传入订阅者
             */
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                // Only an exact "0" counts as success; any other status dismisses the progress
                // dialog with the failure toast.
                if ("0".equals(s)) {
                    //成功
                    progressDialog.dismiss();
                    AppLog.e("wifi restart!!");
                    Toast.makeText(ConnectHotSpotActivity.this, R.string.setting_suc, Toast.LENGTH_SHORT).show();

                    // The next step is command 3033 with parameter 1, and its reply is handled in
                    // responseListener's 3033 branch.
                    RequestSender.sendCommandWithParam(3033, 3033, 1, responseListener);
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(ConnectHotSpotActivity.this, R.string.setting_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                // No reply (an unreachable camera) fails like a refusal.
                progressDialog.dismiss();
                Toast.makeText(ConnectHotSpotActivity.this, R.string.setting_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Replaces any dialog still showing; because it is not cancelable, it closes only through its
     * own button, which triggers the callback.
     */
    public final void showMessageDialog(String message, ConfirmDialog.DismissCallback callback) {
        if (messageDialog != null) {
            if (messageDialog.isShowing() && !isFinishing()) {
                messageDialog.dismiss();
            }
        }

        messageDialog = new ConfirmDialog(this, message);
        messageDialog.setCancelable(false);
        messageDialog.setDismissCallback(callback);
        messageDialog.show();
    }

    private void dismissMessageDialog() {
        if (this.messageDialog != null && messageDialog.isShowing() && !isFinishing()) {
            messageDialog.dismiss();
        }
    }

    /**
     * Both back paths set the same result code with an empty Intent, so the caller sees the same
     * outcome either way.
     */
    @Override
    public void onBackPressed() {
        // 设置返回结果并关闭页面
        setResult(0x3f4, new Intent());
        finishActivity();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_btn) {
            // 设置返回结果并关闭页面
            setResult(0x3f4, new Intent());
            finishActivity();
        } else if (id == R.id.sure_btn) {
            submitForm();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_hot_spot);

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public final void finishActivity() {
        finish();
    }

    /**
     * Checks run in order (empty name, empty key, key under 8 chars), and each failure shows its
     * own dialog and returns; a key of "abc123" (6 chars) gets txt_key_long_8.
     */
    public final void submitForm() {
        final String name = nameEdit.getText().toString();
        final String key = keyEdit.getText().toString();


        if (name.length() == 0) {
            new ConfirmDialog(this, getString(R.string.txt_name_not_null), getString(R.string.ok)).show();
            return;
        }

        if (key.length() == 0) {
            new ConfirmDialog(this, getString(R.string.txt_key_not_null), getString(R.string.ok)).show();
            return;
        }

        if (key.length() < 8) {
            new ConfirmDialog(this, getString(R.string.txt_key_long_8), getString(R.string.ok)).show();
            return;
        }


        //确认是否连接小车无线热点
        ConfirmDialog confirmDialog = new ConfirmDialog(this, null,
                getString(R.string.txt_help_car),
                getString(R.string.cancel),
                getString(R.string.ok));

        // Nothing is sent until the user confirms; cancel does nothing, and both fields keep their
        // text.
        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm(DialogInterface dialog) {

                progressDialog = new LoadingDialog(ConnectHotSpotActivity.this);
                progressDialog.setMessage(getString(R.string.processing));
                progressDialog.show();
                String urlValue = null;
                try {
                    // The colon is joined in here, and charFilter keeps ':' out of both fields, so
                    // it is the only colon in the value.
                    urlValue = URLEncoder.encode(name + ":" + key, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported on the Java platform, so this branch is not
                    // expected to run.
                    throw new RuntimeException(e);
                }
                // URLEncoder writes spaces as '+', and charFilter keeps a literal '+' out, so
                // every '+' stands for a space; "my car:abc_1234" becomes "my%20car%3Aabc_1234".
                urlValue = urlValue.replaceAll("\\+", "%20");

                postWifiSettings(urlValue);

            }

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        // The keyboard is hidden after the confirm dialog is shown, using the window token of the
        // focused view.
        confirmDialog.show();

        //隐藏软键盘
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus()
                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
