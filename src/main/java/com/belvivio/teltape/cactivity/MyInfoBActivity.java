/*
 * Shows the signed-in user's account screen: phone number, remaining call count, app version and a
 * row of settings entries. onCreate looks up the views and then attaches the click handlers.
 * onResume posts to DRGetMeCount.ashx each time the screen becomes visible and fills the user
 * panel from the reply. The fields userId, userPhone, context and userInfoPrefs are inherited from
 * BaseSimpleCActivity. A phone number returned by the server is also written back to
 * userInfoPrefs.
 */
package com.belvivio.teltape.cactivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.belvivio.teltape.R;
import com.belvivio.teltape.capplication.AppConfig;
import com.belvivio.teltape.capplication.MyApplication;
import com.belvivio.teltape.cbean.MyInfo;
import com.belvivio.teltape.util.HttpCallback;
import com.belvivio.teltape.util.HttpPostUtil;
import com.belvivio.teltape.util.TokenBuilder;
import com.belvivio.teltape.util.UiUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyInfoBActivity extends BaseSimpleCActivity {

    //布局文件
    private LinearLayout userInfoPanel;  //用户信息面板

    private RelativeLayout helpLayout;  //帮助与反馈
    private RelativeLayout shareLayout;  //分享给好友
    private RelativeLayout praiseLayout;  //给个好评
    private RelativeLayout protocolLayout;  //软件协议
    private RelativeLayout clearCacheLayout;  //清空缓存
    private RelativeLayout logoutLayout;  //退出当前账号

    private TextView phoneNumText;  //登录的电话号码
    private TextView remainCallTimeText;  //账户剩余通话次数
    private TextView buyTimeText;  //立即购买
    private TextView versionCodeText;  //当前版本号
    private TextView praiseText;  //给个好评

    //数据
    private MyInfo myInfo;

    /**
     * Kept as a field so the delayed runnable can dismiss the same dialog it opened; a second tap
     * within the delay replaces the reference, so only the newest dialog is dismissed by the later
     * runnable.
     */
    private Dialog clearCacheDialog;  //清除缓存进度对话框

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c_myinfo);
        // Views must be looked up before setListeners runs, because every listener is attached to
        // one of these fields.
        initViews();
        setListeners();
    }

    private void initViews() {
        userInfoPanel = (LinearLayout) findViewById(R.id.ll_user_info_panel);
        helpLayout = (RelativeLayout) findViewById(R.id.rl_help);
        shareLayout = (RelativeLayout) findViewById(R.id.rl_share);
        praiseLayout = (RelativeLayout) findViewById(R.id.rl_praise);
        protocolLayout = (RelativeLayout) findViewById(R.id.rl_protocol);
        clearCacheLayout = (RelativeLayout) findViewById(R.id.rl_clear_cache);
        logoutLayout = (RelativeLayout) findViewById(R.id.rl_logout);
        phoneNumText = (TextView) findViewById(R.id.tv_phone_num);
        remainCallTimeText = (TextView) findViewById(R.id.tv_remain_call_time);
        buyTimeText = (TextView) findViewById(R.id.tv_buy_time);
        versionCodeText = (TextView) findViewById(R.id.tv_version_code);
        praiseText = (TextView) findViewById(R.id.tv_praise);
        // From Lollipop on, the panel gets a top padding equal to the status bar height so its
        // content starts below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            userInfoPanel.setPadding(0, UiUtil.getStatusBarHeight(this), 0, 0);
        }
        versionCodeText.setText(context.getResources().getString(R.string.str_version,
                UiUtil.getVersionName(context)));
        // Chooses the praise label: the time-limited text is shown only to a signed-in user once
        // more than ten days have passed since the fixed day parsed below.
        long _time = System.currentTimeMillis();
        long upTime = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            upTime = sdf.parse("2019-3-21").getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // 10 * 24 * 60 * 60 * 1000 is evaluated in int as 864,000,000 ms, which fits below
        // Integer.MAX_VALUE. If the parse failed, upTime stays 0, so the elapsed time is always
        // larger and the label then depends only on userId.
        if (userId > 0 && (_time - upTime > 10 * 24 * 60 * 60 * 1000)) {
            praiseText.setText(R.string.str_praise_time);
        } else {
            praiseText.setText(R.string.str_praise);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadUserCount();
    }

    private void setListeners() {
        buyTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, VipCenterBActivity.class);
                startActivity(intent);
            }
        });

        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HelpAndFeedbackCActivity.class);
                // The target activity reads the page address from the "intent_url" extra.
                intent.putExtra("intent_url",
                        "http://service.example/help_direcord.html");
                startActivity(intent);
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a plain-text ACTION_SEND with the slogan as its body and wraps it in a
                // chooser, so the user picks the app to share with.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                String title = getResources().getString(R.string.str_share);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                sendIntent.putExtra(Intent.EXTRA_TEXT, AppConfig.appSlogan);
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.str_share_to)));
            }
        });

        praiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market: scheme asks a store app to open this package's page; if none is
                    // installed, startActivity throws ActivityNotFoundException, which is caught
                    // here, so the tap does nothing.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        protocolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewBActivity.class);
                intent.putExtra("intent_url",
                        "http://service.example/rule_direcord.html");
                startActivity(intent);
            }
        });

        clearCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a loading dialog, then after 1000 ms dismisses it and shows the completion
                // toast; no other work is done between the two steps.
                clearCacheDialog = UiUtil.createLoadingDialog(context);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UiUtil.dismissDialog(clearCacheDialog);
                        UiUtil.showToastById(context, R.string.str_clear_complete);
                    }
                }, 1000);
            }
        });

        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });
    }

    //获取当前信息
    private void loadUserCount() {
        // The token is built from the same userId and timestamp that are sent, so all three values
        // must come from this single _time.
        long _time = new Date().getTime();
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("userid", "" + userId);
        requestParams.put("timestamp", "" + _time);
        requestParams.put("token", TokenBuilder.buildToken(userId, _time));
        HttpPostUtil.post(context, "DRGetMeCount.ashx", requestParams, new HttpCallback() {
            @Override
            public void onResult(String result) {
                // -999 survives only if the reply is not valid JSON; a reply without a "code" key
                // defaults to 1 and is treated as success.
                int code = -999;
                try {
                    JSONObject resultObject = new JSONObject(result);
                    code = resultObject.optInt("code", 1);
                    // If "result" is missing or fails to parse, myInfo stays as before or becomes
                    // null, and the null case is caught by the second try block below.
                    myInfo = JSON.parseObject(resultObject.optString("result"), MyInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // On a non-positive code, nothing is changed, so the panel keeps whatever state it
                // had before.
                if (code > 0) {
                    try {
                        userInfoPanel.setVisibility(View.VISIBLE);
                        // An empty phone from the server falls back to the cached userPhone. A
                        // non-empty one is shown and stored under "key_phone" with commit, which
                        // writes synchronously.
                        if (!TextUtils.isEmpty(myInfo.getPhone())) {
                            phoneNumText.setText(myInfo.getPhone());
                            userInfoPrefs.edit().putString("key_phone", myInfo.getPhone()).commit();
                        } else {
                            phoneNumText.setText(userPhone);
                        }
                        // The count from getTimesNow is inserted into the
                        // remain_call_time_with_count format string.
                        remainCallTimeText.setText(context.getResources().getString(R.string.remain_call_time_with_count,
                                myInfo.getTimesNow()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void showLogoutDialog() {
        AlertDialog.Builder builder = UiUtil.createAlertBuilder(context);
        builder.setMessage(R.string.dialog_exit)
                .setTitle(R.string.str_logout)
                .setPositiveButton(R.string.str_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // The account is logged out before the start screen is opened, so
                                // that screen starts in the logged-out state.
                                MyApplication.getInstance().logout();
                                Intent intent = new Intent(context, StartAppBActivity.class);
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(R.string.str_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.create().show();
    }
}
