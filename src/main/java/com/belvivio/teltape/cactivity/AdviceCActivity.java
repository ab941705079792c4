/*
 * Feedback screen. The toolbar's right text acts as a submit button, enabled only while the
 * content field is non-empty. Pressing it copies both fields and posts them to the server with the
 * user id, a millisecond timestamp and a token built from those two values. The JSON reply picks
 * the outcome: a positive code with a message opens a dialog that finishes with RESULT_OK, an
 * unparsed reply shows a connection-error toast, and other codes toast the server's message. The
 * toolbar fields come from the base class's setContentView, so initViews must run after it.
 */
package com.belvivio.teltape.cactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.belvivio.teltape.R;
import com.belvivio.teltape.util.HttpCallback;
import com.belvivio.teltape.util.HttpPostUtil;
import com.belvivio.teltape.util.StringEscapeUtil;
import com.belvivio.teltape.util.TokenBuilder;
import com.belvivio.teltape.util.UiUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdviceCActivity extends BaseSimpleCActivity {
    private EditText contentInput;
    private EditText contactInput;
    /**
     * Snapshots of both inputs, taken on each submit tap; submitAdvice reads these fields, not the
     * views.
     */
    private String content = "";
    private String contact = "";

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setContentView(R.layout.activity_c_advice);
        initViews();
        bindListeners();
    }
    private void initViews(){
        leftIcon.setVisibility(View.VISIBLE);
        rightText.setText(R.string.str_submit);
        // Starts disabled because the content field starts empty; the watcher below flips it as
        // text changes.
        rightText.setEnabled(false);
        rightText.setVisibility(View.VISIBLE);
        contentInput = (EditText) findViewById(R.id.et_content);
        contactInput = (EditText) findViewById(R.id.et_contact);
        titleText.setText(R.string.str_advice);
        contentInput.setHint(R.string.advice_hint);
    }

    private void bindListeners(){
        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the content field gates submission, so the contact field may stay empty;
                // TextUtils.isEmpty checks length only, so whitespace-only text still enables the
                // button.
                if (!TextUtils.isEmpty(s.toString())){
                    rightText.setEnabled(true);
                }else {
                    rightText.setEnabled(false);
                }
            }
        });
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content = contentInput.getText().toString();
                contact = contactInput.getText().toString();
                submitAdvice();
            }
        });
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
    }

    private void submitAdvice(){
        long timestamp = new Date().getTime();
        Map<String, Object> params = new HashMap<String, Object>();
        // Numbers are sent as strings; userId is 0 when no user id is stored in the preferences.
        params.put("userid", "" + userId);
        params.put("timestamp", "" + timestamp);
        params.put("content", StringEscapeUtil.escapeUnicode(content));
        params.put("phone", StringEscapeUtil.escapeUnicode(contact));
        // The token hashes the same timestamp and userId sent above, together with the device id,
        // so all of them must come from this one call for the values to agree.
        params.put("token", TokenBuilder.buildToken(userId, timestamp));
        HttpPostUtil.post(context, "DRAddUserAdvice.ashx", params, new HttpCallback() {
            @Override
            public void onResult(String result) {
                // -999 survives only when the reply fails to parse as JSON. A parsed reply without
                // "code" falls back to 1 and counts as success: {"des":"Thanks"} gives code 1, and
                // a dialog shows "Thanks".
                int code = -999;
                String desc = "";
                try {
                    JSONObject json = new JSONObject(result);
                    code = json.optInt("code", 1);
                    desc = json.optString("des");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // A positive code with an empty "des" shows nothing, and the screen stays
                    // open.
                    if (code > 0) {
                        if (!TextUtils.isEmpty(desc)) {
                            showResultDialog(desc);
                        }
                    } else if (code == -999) {
                        UiUtil.showToastById(context, R.string.connct_error);
                    } else {
                        if (!TextUtils.isEmpty(desc)) {
                            UiUtil.showToast(context, desc);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The dialog is not cancelable, so RESULT_OK is set and the activity closes only when the user
     * presses confirm.
     */
    private void showResultDialog(String msg) {
        UiUtil.hideKeyboard(this);
        AlertDialog.Builder builder = UiUtil.createAlertBuilder(context);
        builder.setMessage(msg).setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AdviceCActivity.this.setResult(Activity.RESULT_OK);
                finish();
            }
        }).setCancelable(false);
        builder.create().show();
    }
}
