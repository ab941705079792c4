package com.belvivio.teltape.capplication;

import android.os.Environment;

/**
 * Preference keys, folders and settings shared by the screens.
 */
public class AppConfig {
    // Keys in xml_userinfo
    public static final String userIdKey = "key_userid";
    // Keys in xml_setting
    public static final String dialFirstDesKey = "key_dial_first_des";
    /**
     * Stored values are found by these exact strings. Renaming a key loses what is already saved
     * under the old name.
     */
    public static final String dialFirstTipKey = "key_dial_first_tip";
    public static final String dialSoundKey = "key_dial_sound";
    public static final String wxAppIdKey = "key_wx_appid";

    // True while an activity of the app is in the foreground.
    public static boolean dialSoundOn = true;

    // Folders under external storage; callers append file names, so each ends in '/'.
    public static String imageDir = Environment.getExternalStorageDirectory() + "/teltape/image/";
    /**
     * Ends in '/' for the same reason as imageDir.
     */
    public static String audioDir = Environment.getExternalStorageDirectory() + "/teltape/audio/";

    public static String appSlogan = "TelTape: call through a middle number and keep every call's recording. "
            + "http://service.example/";

    // Server address that every HttpPostUtil.post goes to, followed by the action name.
    public static String serverUrl = "http://service.example/";
}
