/*
 * Runs a dialer screen that builds a spaced number from keypad taps and plays DTMF tones, and
 * shows a call log kept as JSON in preferences. Pressing send or tapping a log entry first asks
 * for phone permissions, then posts a bind request with this user's phone and the target number. A
 * successful reply supplies middleNumber, which dialCall rings and saves to the log under the
 * target number. When that call screen returns with request code 101, a cancel request is posted.
 * phoneNumber and middleNumber are shared fields: bindPhone fills them, and dialCall and
 * cancelPhoneBind read them later, so a bind has to come before either.
 */
package com.belvivio.teltape.cactivity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.belvivio.teltape.R;
import com.belvivio.teltape.adapter.CallLogAdapter;
import com.belvivio.teltape.capplication.AppConfig;
import com.belvivio.teltape.util.ContactsUtil;
import com.belvivio.teltape.util.HttpCallback;
import com.belvivio.teltape.util.HttpPostUtil;
import com.belvivio.teltape.util.PermissionUtil;
import com.belvivio.teltape.util.TokenBuilder;
import com.belvivio.teltape.util.UiUtil;
import com.belvivio.teltape.cbean.CallLogInfo;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 拨号
 */
public class DialCActivity extends BaseSimpleCActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no dial
     * screen exists and callers must check for that.
     */
    private static DialCActivity instance;

    private EditText numberInput;
    private LinearLayout dialPanel;
    private ListView callLogList;

    private CallLogAdapter callLogAdapter;
    private List<CallLogInfo> callLogs;

    private ToneGenerator toneGenerator;
    /**
     * Guards toneGenerator, so playTone cannot start a tone on a generator that onDestroy is
     * releasing.
     */
    private Object toneLock = new Object();
    /**
     * Static, so it is shared by every instance; each onCreate reads it again from the system
     * setting.
     */
    private static boolean toneEnabled;
    private String middleNumber = "", phoneNumber;

    private String displayText = "";
    private boolean dialSoundEnabled;

    public static DialCActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c_dial);
        instance = this;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the toolbar is pushed down by the status bar height so the two do
            // not overlap.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolbarPanel.getLayoutParams();
            layoutParams.topMargin = UiUtil.getStatusBarHeight(this);
        }

        initViews();
        initListeners();

        // Must follow initViews, because loadCallLogs hands its list to the adapter created there;
        // until then the adapter was built with a null list.
        loadCallLogs();

        // 隐藏软键盘
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            // Up to API 10 the field takes no text input, so tapping it raises no keyboard; the
            // keypad buttons still set its text directly.
            numberInput.setInputType(InputType.TYPE_NULL);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // setShowSoftInputOnFocus is called by reflection so the field keeps focus and its
            // cursor without opening the keyboard; if the call fails, the error is only logged and
            // the hidden-keyboard window mode still applies.
            try {
                Method method = EditText.class.getMethod("setShowSoftInputOnFocus", Boolean.TYPE);
                method.setAccessible(true);
                method.invoke(numberInput, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // An unset DTMF system setting counts as enabled because the default passed is 1.
            toneEnabled = Settings.System.getInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
            synchronized (toneLock) {
                if (toneEnabled && toneGenerator == null) {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 60);
                    // Makes the volume keys adjust the DTMF stream that the keypad tones use.
                    setVolumeControlStream(AudioManager.STREAM_DTMF);
                }
            }
        } catch (Exception e) {
            // Any failure, such as the ToneGenerator constructor throwing, turns tones off, and
            // playTone then returns at once.
            toneEnabled = false;
            toneGenerator = null;
        }

        // Both callbacks are empty, so the outcome is not acted on here; dialCall checks
        // WRITE_CONTACTS again before it saves a contact.
        Acp.getInstance(context)
                .request(new AcpOptions.Builder()
                                .setPermissions(PermissionUtil.contactsPermissions)
                                .setDeniedMessage(context.getString(R.string.denied_msg_contacts))
                                .setRationalMessage(context.getString(R.string.ration_msg_contacts))
                                .build()
                        , new AcpListener() {
                            @Override
                            public void onGranted() {
                            }

                            @Override
                            public void onDenied(List<String> deniedList) {

                            }
                        });

        if (settingsPrefs.getBoolean(AppConfig.dialFirstDesKey, true)) {
            // The flag is cleared with commit before the dialog opens, so the explanation appears
            // only on the first launch that finds the flag unset or true.
            settingsPrefs.edit().putBoolean(AppConfig.dialFirstDesKey, false).commit();
            showExplainDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        dialSoundEnabled = settingsPrefs.getBoolean(AppConfig.dialSoundKey, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        synchronized (toneLock) {
            // Releasing the generator under the lock and nulling it makes any later playTone
            // return early instead of using a released generator.
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
    }

    private void initViews() {
        titleText.setText(R.string.str_dial_recording);
        callLogList = findViewById(R.id.lv_call_log);
        dialPanel = findViewById(R.id.ll_dial_panel);
        numberInput = findViewById(R.id.et_dial_show);

        // callLogs is still null at this point; loadCallLogs supplies the real list right
        // afterwards.
        callLogAdapter = new CallLogAdapter(context, callLogs);
        callLogList.setAdapter(callLogAdapter);
    }

    private void initListeners() {
        callLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the adapter's current data, so the position matches the row shown
                // even after dialCall has replaced the list.
                final CallLogInfo callLogInfo = callLogAdapter.getData().get(position);
                Acp.getInstance(context)
                        .request(new AcpOptions.Builder()
                                        .setPermissions(PermissionUtil.phonePermissions)
                                        .setDeniedMessage(context.getString(R.string.denied_msg_call_phone))
                                        .setRationalMessage(context.getString(R.string.ration_msg_call_phone))
                                        .build()
                                , new AcpListener() {
                                    @Override
                                    public void onGranted() {
                                        // phoneNumber is set only once permission is granted, so a
                                        // denial leaves the previous target in place.
                                        phoneNumber = callLogInfo.getNumber();
                                        bindPhone();
                                    }

                                    @Override
                                    public void onDenied(List<String> deniedList) {
                                    }
                                });
            }
        });
    }

    protected void playTone(int tone) {
        if (!toneEnabled) {
            return;
        }

        // 静音、震动下不能播放
        int ringerMode = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        // No tone plays in silent or vibrate mode, even when the system DTMF setting is on.
        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            return;
        }

        synchronized (toneLock) {
            if (toneGenerator == null) {
                return;
            }
            // Each key press plays a 120 ms tone.
            toneGenerator.startTone(tone, 120);
        }
    }

    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.ll_dial_del:
                playTone(ToneGenerator.TONE_DTMF_0);
                // The length check is what keeps editDisplay's delete branch from cutting an empty
                // string.
                if (displayText.length() > 0) {
                    editDisplay("", true);
                }
                break;
            case R.id.ll_dial_eight://8
                playTone(ToneGenerator.TONE_DTMF_8);
                appendDigit("8");
                break;
            case R.id.ll_dial_five://5
                playTone(ToneGenerator.TONE_DTMF_5);
                appendDigit("5");
                break;
            case R.id.ll_dial_four://4
                playTone(ToneGenerator.TONE_DTMF_4);
                appendDigit("4");
                break;
            case R.id.ll_dial_nine://9
                playTone(ToneGenerator.TONE_DTMF_9);
                appendDigit("9");
                break;
            case R.id.ll_dial_one://1
                playTone(ToneGenerator.TONE_DTMF_1);
                appendDigit("1");
                break;
            case R.id.ll_dial_send:
                // The spaces that editDisplay inserts are stripped here, so "138 1234 5678" is
                // sent as "13812345678".
                phoneNumber = numberInput.getText().toString().replace(" ", "").trim();
                if (TextUtils.isEmpty(phoneNumber)) {
                    return;
                }
                // phoneNumber is already set before the permission prompt, so bindPhone reads this
                // number once the grant arrives.
                Acp.getInstance(context)
                        .request(new AcpOptions.Builder()
                                        .setPermissions(PermissionUtil.phonePermissions)
                                        .setDeniedMessage(context.getString(R.string.denied_msg_call_phone))
                                        .setRationalMessage(context.getString(R.string.ration_msg_call_phone))
                                        .build()
                                , new AcpListener() {
                                    @Override
                                    public void onGranted() {
                                        bindPhone();
                                    }

                                    @Override
                                    public void onDenied(List<String> deniedList) {

                                    }
                                });
                break;
            case R.id.ll_dial_seven://7
                playTone(ToneGenerator.TONE_DTMF_7);
                appendDigit("7");
                break;
            case R.id.ll_dial_six://6
                playTone(ToneGenerator.TONE_DTMF_6);
                appendDigit("6");
                break;
            case R.id.ll_dial_three://3
                playTone(ToneGenerator.TONE_DTMF_3);
                appendDigit("3");
                break;
            case R.id.ll_dial_two://2
                playTone(ToneGenerator.TONE_DTMF_2);
                appendDigit("2");
                break;
            case R.id.ll_dial_zero:
                playTone(ToneGenerator.TONE_DTMF_0);
                appendDigit("0");
                break;
            case R.id.tv_dial_explain:
                playTone(ToneGenerator.TONE_DTMF_0);
                showExplainDialog();
                break;
        }
    }

    private void appendDigit(String digit) {
        editDisplay(digit, false);
    }

    /**
     * Formats the number as groups of 3, 5 and the rest, e.g. "138 1234 5678". A space goes in
     * when the 4th or 9th digit arrives, that is when the text length is 3 or 8. Deleting at
     * length 5 or 10 drops the last digit together with the space before it. The caller only passes
     * isDelete when displayText is non-empty, so substring never gets a negative end.
     */
    private void editDisplay(String digit, boolean isDelete) {
        if (!isDelete) {
            if (displayText.length() == 3 || displayText.length() == 8) {
                displayText += " " + digit;
            } else {
                displayText += digit;
            }
        } else {
            if (displayText.length() == 5 || displayText.length() == 10) {
                displayText = displayText.substring(0, displayText.length() - 2);
            } else {
                displayText = displayText.substring(0, displayText.length() - 1);
            }
        }
        numberInput.setText(displayText);
        numberInput.setSelection(numberInput.length());
    }

    public void loadCallLogs() {
        // The same preference key is written by dialCall; when parsing yields null, as with no
        // stored value, an empty list is used so the adapter never gets null.
        callLogs = JSON.parseArray(userInfoPrefs.getString("key_calllog", ""), CallLogInfo.class);
        if (callLogs == null) {
            callLogs = new ArrayList<>();
        }
        callLogAdapter.setData(callLogs);
    }

    private void bindPhone() {
        long currentTime = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId + "");
        // The same currentTime goes into both the timestamp and the token, so the token is built
        // from the exact value that is sent.
        params.put("timestamp", currentTime + "");
        params.put("phonea", userPhone);
        params.put("phoneb", phoneNumber);
        params.put("token", TokenBuilder.buildToken(userId, currentTime));
        HttpPostUtil.post(context, "DRPhoneBind.ashx", params, new HttpCallback() {
            @Override
            public void onResult(String result) {
                // -999 is the marker for "no usable response": the body does not parse, or a
                // success reply has no result to take the middle number from. A parsable body with
                // no code field gives 1 instead and is treated as success.
                int code = -999;
                String des = "";
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    code = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");

                    // If "result" is missing, res is null and this throws after code and des were
                    // already set; a success code is then dropped below, so no call goes to the
                    // middleNumber left over from a previous bind.
                    JSONObject res = jsonObject.optJSONObject("result");
                    middleNumber = res.optString("MiddleNumber");
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only a success code is replaced. For example, a body of
                    // {"code":-9,"des":"x"} with no result still throws at res.optString, but code
                    // stays -9 and the VIP dialog is shown.
                    if (code > 0) {
                        code = -999;
                    }
                }
                try {
                    if (code > 0) {
                        // Until the user has confirmed once, the middle number is shown for
                        // approval before dialing; after that, dialCall runs straight away.
                        if (settingsPrefs.getBoolean(AppConfig.dialFirstTipKey, true)) {
                            showLineConfirm();
                        } else {
                            dialCall();
                        }
                    } else if (code == -9) {
                        showVipDialog(des);
                    } else if (code == -999) {
                        UiUtil.showToastById(context, R.string.connct_error);
                    } else {
                        // An unrecognised non-positive code with an empty des shows nothing.
                        if (!TextUtils.isEmpty(des)) {
                            showMessage(des);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showVipDialog(String msg) {
        AlertDialog.Builder builder = UiUtil.createAlertBuilder(context);
        // An empty server message is replaced by the built-in dialog_time_short text.
        builder.setMessage(TextUtils.isEmpty(msg) ? context.getResources().getString(R.string.dialog_time_short) : msg)
                .setPositiveButton(R.string.str_go_buy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent = new Intent(context, VipCenterBActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showMessage(String des) {
        AlertDialog.Builder builder = UiUtil.createAlertBuilder(context);
        builder.setMessage(des)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void cancelPhoneBind() {
        long currentTime = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId + "");
        params.put("timestamp", currentTime + "");
        params.put("phonea", userPhone);
        params.put("phoneb", phoneNumber);
        // Sends the middleNumber from the last bind along with the same pair of phones, so it
        // refers to the bind that dialCall used; the reply is ignored.
        params.put("middlenumber", middleNumber);
        params.put("token", TokenBuilder.buildToken(userId, currentTime));
        HttpPostUtil.post(context, "DRPhoneCancel.ashx", params, new HttpCallback() {
            @Override
            public void onResult(String result) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code that dialCall passes to the call screen. Whatever the result
        // code, the recording screen is flagged to refresh and the bind is cancelled.
        if (requestCode == 101) {
            DialRecordingCActivity.needRefresh = true;
            cancelPhoneBind();
        }
    }

    private void showLineConfirm() {
        AlertDialog.Builder builder = UiUtil.createAlertBuilder(context);
        // The middle number returned by the server is placed in the dial_line_with_num message
        // text.
        builder.setMessage(context.getResources().getString(R.string.dial_line_with_num, middleNumber))
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        dialCall();
                        // The first-time flag is cleared only after the user confirms. The dialog
                        // cannot be cancelled, so confirming is the only way to close it.
                        settingsPrefs.edit().putBoolean(AppConfig.dialFirstTipKey, false).commit();
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void dialCall() {
        int hasWriteContactsPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS);
        if (hasWriteContactsPermission == PackageManager.PERMISSION_GRANTED) {
            // When WRITE_CONTACTS is granted, the middle number is saved as a contact under the
            // dial_vip_line name.
            ContactsUtil.saveContact(context, getResources().getString(R.string.dial_vip_line), middleNumber);
        }

        // ACTION_CALL places the call directly instead of opening the system dialer.
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri uri = Uri.parse("tel:" + middleNumber);
        intent.setData(uri);
        startActivityForResult(intent, 101);

        // The log is read again from preferences rather than taken from the in-memory list, then
        // the new entry goes in front. The entry holds the number the user dialed, not the middle
        // number, so the list stays newest first.
        callLogs = JSON.parseArray(userInfoPrefs.getString("key_calllog", ""), CallLogInfo.class);
        if (callLogs == null) {
            callLogs = new ArrayList<>();
        }
        CallLogInfo callLogInfo = new CallLogInfo();
        callLogInfo.setNumber(phoneNumber);
        callLogInfo.setDate(System.currentTimeMillis());
        callLogs.add(0, callLogInfo);
        callLogAdapter.setData(callLogs);
        // The updated list is written back with commit, so loadCallLogs and later dialCall calls
        // see the new entry.
        userInfoPrefs.edit().putString("key_calllog", JSON.toJSONString(callLogs)).commit();
    }

    private void showExplainDialog() {
        AlertDialog.Builder builder = UiUtil.createAlertBuilder(context);
        builder.setMessage(R.string.dial_explain)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
