/*
 * Base activity for the app's simple screens. onCreate loads the stored user id and phone from
 * private preferences, and onResume reloads them so changes made on other screens show up.
 * Overriding setContentView binds the shared toolbar views right after inflation, so subclasses
 * may use those fields only after calling it, and views absent from a layout are null. While alive
 * it stays registered with the application, reports resume and pause to Umeng analytics, and
 * toggles the global AppConfig.dialSoundOn flag. Back presses go through exit().
 */
package com.belvivio.teltape.cactivity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvivio.teltape.R;
import com.belvivio.teltape.capplication.AppConfig;
import com.belvivio.teltape.capplication.MyApplication;
import com.githang.statusbar.StatusBarCompat;
import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;
import java.util.List;

@SuppressLint({ "NewApi" })
public class BaseSimpleCActivity extends AppCompatActivity {
    protected Context context;
    protected boolean statusBarTint;
    protected RelativeLayout toolbarPanel;
    protected ImageView leftIcon;
    protected ImageView leftAltIcon;
    protected TextView titleText;
    protected TextView leftText;
    protected TextView leftAltText;
    protected TextView rightText;
    protected TextView rightAltText;
    protected TextView rightNewText;
    protected ImageView rightIcon;
    protected ImageView rightAltIcon;
    protected int userId;
    protected String userPhone;
    protected SharedPreferences settingsPrefs;
    protected SharedPreferences userInfoPrefs;

    public BaseSimpleCActivity() {
        // Set in the constructor so a subclass constructor can clear it before initToolbar runs,
        // which skips the status bar coloring.
        statusBarTint = true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // On Android P and later, lets the window extend into a display cutout along the short
        // edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // context must be set before the preferences call below uses it.
        this.context = this;
        MyApplication.getInstance().registerActivity(this);
        settingsPrefs = context.getSharedPreferences("xml_setting", Context.MODE_PRIVATE);
        userInfoPrefs = getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE);
        // 0 is the default when no id is stored; TokenBuilder treats ids at or below 0 as no user.
        userId = userInfoPrefs.getInt(AppConfig.userIdKey, 0);
        userPhone = userInfoPrefs.getString("key_phone","");
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initToolbar();
    }

    protected void initToolbar(){

        this.toolbarPanel = (RelativeLayout) findViewById(R.id.rl_toolbar_panel);
        this.leftIcon = (ImageView) findViewById(R.id.toolbar_iv_left);
        this.leftAltIcon = (ImageView) findViewById(R.id.toolbar_iv_left1);
        this.rightIcon = (ImageView) findViewById(R.id.toolbar_iv_right);
        this.rightAltIcon = (ImageView) findViewById(R.id.toolbar_iv_right1);
        this.titleText = (TextView) findViewById(R.id.toolbar_title);
        this.leftText = (TextView) findViewById(R.id.toolbar_tv_left);
        this.leftAltText = (TextView) findViewById(R.id.toolbar_tv_left1_new);
        this.rightText = (TextView) findViewById(R.id.toolbar_tv_right);
        this.rightAltText = (TextView) findViewById(R.id.toolbar_tv_right1);
        this.rightNewText = (TextView) findViewById(R.id.toolbar_tv_right_new);
        if (statusBarTint) {
            StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorPrimaryDark));
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so a login or logout done on another screen reaches this
        // screen's next request.
        userId = userInfoPrefs.getInt(AppConfig.userIdKey, 0);
        userPhone = userInfoPrefs.getString("key_phone","");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start turns the shared dial-sound flag on. onStop clears it only when the app as a
        // whole is no longer foreground, so moving between this app's own activities keeps it on.
        if(!AppConfig.dialSoundOn){
            AppConfig.dialSoundOn = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(!isAppForeground()){
            AppConfig.dialSoundOn = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration done in onCreate.
        MyApplication.getInstance().unregisterActivity(this);
    }

    // Returns true only when the app's main process is reported as IMPORTANCE_FOREGROUND; a null
    // process list counts as background.
    protected boolean isAppForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(
                ACTIVITY_SERVICE);
        String pkg = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo appProcess = iterator.next();
            if ((appProcess.processName.equals(pkg)) && (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a back press is handled; auto-repeat events fall through to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            exit();
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    // Back-key presses end here, as do subclass calls such as the feedback screen's toolbar icon,
    // so an override changes how all of them close.
    public void exit() {
        finish();
    }
}
