/*
 * Makes a random UUID once per app data, keeps it in the xml_device preferences and returns it
 * from both getters. init must run before either getter, since they return null until then.
 */
package com.belvivio.teltape.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random id per installation, kept in preferences.
 */
public class DeviceIdHelper {
    private static String deviceId;

    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("xml_device", Context.MODE_PRIVATE);
        deviceId = prefs.getString("key_device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // commit writes synchronously, so the new id is stored before init returns.
            prefs.edit().putString("key_device_id", deviceId).commit();
        }
    }

    public static String getOpenUdid() {
        return deviceId;
    }

    public static String getDeviceId() {
        return deviceId;
    }
}
