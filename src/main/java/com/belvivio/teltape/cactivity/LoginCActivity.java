/*
 * Lets the user register or log in with a phone number and an SMS code. Two text watchers keep the
 * phone and code fields in step and enable the login button only when both are filled. The
 * get-code button posts a code request and, on success, starts the shared countdown, whose
 * listener relabels and disables that button until it ends. Login posts phone, code and a token,
 * shows a progress dialog while the request runs, saves the returned user on success and replaces
 * this screen and the start screen with the main tab screen.
 */
package com.belvivio.teltape.cactivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.belvivio.teltape.R;
import com.belvivio.teltape.openudid.DeviceIdHelper;
import com.belvivio.teltape.util.CountdownTimer;
import com.belvivio.teltape.util.HttpCallback;
import com.belvivio.teltape.util.HttpPostUtil;
import com.belvivio.teltape.util.TokenBuilder;
import com.belvivio.teltape.util.UiUtil;
import com.belvivio.teltape.cbean.UserInfo;
import com.lzy.okgo.request.base.Request;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The phone and code fields hold the last values read from the inputs with spaces removed, and
 * they are what the two requests send.
 */
public class LoginCActivity extends BaseSimpleCActivity {
    /**
     * Length in seconds of the countdown started after a code is sent.
     */
    private static long codeTimeoutSeconds = 30;
    private String phone = "";
    private String code = "";
    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView getCodeButton;
    private TextView loginButton;
    private TextView agreementView;
    private CountdownTimer countdownManager;
    private ProgressDialog progressDialog = null;
    /**
     * Filled from the "result" object of a successful login reply and then saved.
     */
    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c_login);
        initViews();
        bindListeners();
    }

    private void initViews() {
        leftIcon.setVisibility(View.VISIBLE);
        titleText.setText(R.string.register_or_login);
        // Shared countdown instance; its listener is set later in bindListeners.
        countdownManager = CountdownTimer.getInstance();
        phoneEdit = (EditText) findViewById(R.id.et_phonenum);
        codeEdit = (EditText) findViewById(R.id.et_code);
        getCodeButton = (TextView) findViewById(R.id.tv_get_code);
        loginButton = (TextView) findViewById(R.id.tv_login);
        agreementView = (TextView) findViewById(R.id.tv_agreement);
        loginButton.setText(R.string.register_or_login);
    }

    private void bindListeners() {
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Formats the phone number as "xxx xxxx xxxx" while typing and removes the separators on delete
            @Override
            public void onTextChanged(CharSequence content, int start, int before, int count) {
                // count is 1 when a single character was typed, and 0 when characters were deleted
                // and none inserted.
                if (count == 1) {
                    // Typing the fourth digit splits it off after a space, for example "1234"
                    // becomes "123 4" with the cursor at 5.
                    if (content.length() == 4) {
                        // setText calls this method again with count set to the new length (5 or
                        // 10), so neither branch runs a second time.
                        phoneEdit.setText(content.subSequence(0, 3) + " " + content.charAt(3));
                        phoneEdit.setSelection(5);
                    }
                    // Typing the eighth digit adds the second space: "123 45678" becomes "123 4567
                    // 8" with the cursor at 10.
                    if (content.length() == 9) {
                        phoneEdit.setText(content.subSequence(0, 8) + " " + content.charAt(8));
                        phoneEdit.setSelection(10);
                    }
                } else if (count == 0) {
                    // Deleting back to "123 " or "123 4567 " drops the trailing space, so the user
                    // never has to delete a separator by hand.
                    if (content.length() == 4) {
                        phoneEdit.setText(content.subSequence(0, content.length() - 1));
                        phoneEdit.setSelection(3);
                    }
                    if (content.length() == 9) {
                        phoneEdit.setText(content.subSequence(0, content.length() - 1));
                        phoneEdit.setSelection(8);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable content) {
                // Both watchers reread both fields, so whichever field changed, the button state
                // matches the current pair of values.
                phone = phoneEdit.getText().toString().replace(" ", "").trim();
                code = codeEdit.getText().toString().trim();
                // Login is enabled only when neither value is empty after spaces are removed.
                // Length and format are not checked here.
                if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code)) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        });

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                phone = phoneEdit.getText().toString().replace(" ", "").trim();
                code = codeEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code)) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        });

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty number is rejected here; anything else goes to the server.
                phone = phoneEdit.getText().toString().replace(" ", "").trim();
                if (TextUtils.isEmpty(phone)) {
                    UiUtil.showToastById(context, R.string.input_phone_hint);
                    return;
                }
                // Moves focus and the keyboard to the code field before the request runs, so the
                // user can type the code as soon as it arrives.
                codeEdit.requestFocus();
                UiUtil.showKeyboard(codeEdit);
                sendVerifyCode();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = phoneEdit.getText().toString().replace(" ", "").trim();
                code = codeEdit.getText().toString().trim();
                login();
            }
        });

        // CountdownTimer is a shared instance, so setting the listener here replaces any earlier
        // listener; onDestroy takes it off again while a countdown may still run.
        countdownManager.setListener(new CountdownTimer.CountdownListener() {
            @Override
            public void onTick(final long millis) {
                // Both callbacks change views through runOnUiThread, so they are safe whichever
                // thread the timer calls from.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // millis is formatted into the label as given, and the button stays
                        // disabled for every tick.
                        getCodeButton.setText(getResources().getString(R.string.get_code_with_time, millis));
                        getCodeButton.setEnabled(false);
                    }
                });
            }

            @Override
            public void onFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCodeButton.setText(getResources().getString(R.string.get_code));
                        getCodeButton.setEnabled(true);
                    }
                });
            }
        });

        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewBActivity.class);
                intent.putExtra("intent_url", "http://service.example/rule_direcord.html");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this screen's listener from the shared timer so later ticks no longer touch this
        // activity's views.
        countdownManager.setListener(null);
    }

    /**
     * Requests an SMS code for the current phone value. The token is built from the same timestamp
     * string that is sent, together with the phone and the device id.
     */
    private void sendVerifyCode() {
        long curTime = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        String openUDID = DeviceIdHelper.getOpenUdid();
        params.put("timestamp", curTime + "");
        params.put("phone", phone);
        params.put("token", TokenBuilder.buildToken(curTime + "", phone, openUDID));
        // Disabled at once to block repeat taps. It is enabled again on failure, or by the
        // countdown's onFinish after a success.
        getCodeButton.setEnabled(false);
        HttpPostUtil.post(context, "DRSetMobileCode.ashx", params, new HttpCallback() {
            @Override
            public void onResult(String result) {
                String des = "";
                // -999 is left in place only when the reply is not valid JSON, and it is shown as
                // a connection error. The local code hides the field of the same name.
                int code = -999;
                try {
                    JSONObject json = new JSONObject(result);
                    // A reply with no "code" key counts as success (1). Any value of 0 or below is
                    // a failure.
                    code = json.optInt("code", 1);
                    des = json.optString("des");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (code > 0) {
                        // Starts the 30-second countdown, which keeps the button disabled until
                        // onFinish.
                        countdownManager.start(codeTimeoutSeconds);
                        if (!TextUtils.isEmpty(des)) {
                            UiUtil.showToast(context, des);
                        }
                    } else {
                        getCodeButton.setEnabled(true);
                        if (code == -999) {
                            UiUtil.showToastById(context, R.string.connct_error);
                        } else if (!TextUtils.isEmpty(des)) {
                            UiUtil.showToast(context, des);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends phone, code and a token built like the one in sendVerifyCode. On success the activity
     * ends; on failure it stays open with the dialog closed and a message shown.
     */
    private void login() {
        long curTime = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        String openUDID = DeviceIdHelper.getOpenUdid();
        params.put("timestamp", curTime + "");
        params.put("phone", phone);
        params.put("code", code);
        params.put("token", TokenBuilder.buildToken(curTime + "", phone, openUDID));
        HttpPostUtil.post(context, "DRRegister.ashx", params, new HttpCallback() {
            @Override
            public void onRequest(Request<String, ? extends Request> request) {
                super.onRequest(request);
                // The progress dialog opens when the request starts and is closed with the reply,
                // before the activity finishes on success.
                progressDialog = UiUtil.showProgressDialogById(context, R.string.being_login, false);
            }

            @Override
            public void onResult(String result) {
                String des = "";
                int code = -999;
                try {
                    JSONObject json = new JSONObject(result);
                    code = json.optInt("code", 1);
                    des = json.optString("des");
                    // Parsing the user sits in the same try block, so a failure here leaves code
                    // as already read. userInfo may then be null while code is still positive.
                    userInfo = JSON.parseObject(json.optString("result"), UserInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The same code rules as the code request apply: a missing code means success and
                // -999 means the reply could not be parsed.
                if (code > 0) {
                    try {
                        UiUtil.dismissDialogSafely(progressDialog, LoginCActivity.this);
                        UiUtil.saveUserInfo(context, userInfo);
                        Intent intent = new Intent(context, MainTabCActivity.class);
                        startActivity(intent);
                        // Closes the start screen too, if one is still open, so Back from the main
                        // screen does not return to it.
                        if (StartAppBActivity.getInstance() != null) {
                            StartAppBActivity.getInstance().finish();
                        }
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Every failure path closes the dialog before any message is shown.
                        UiUtil.dismissDialogSafely(progressDialog, LoginCActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (code == -999) {
                            UiUtil.showToastById(context, R.string.connct_error);
                        } else if (!TextUtils.isEmpty(des)) {
                            UiUtil.showToast(context, des);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
