/*
 * Groups the permissions the app requests: the read and write contacts permissions as a pair, and
 * the phone call permission alone.
 */
package com.belvivio.teltape.util;

import android.Manifest;

public class PermissionUtil {
    public static final String[] contactsPermissions = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS };
    public static final String[] phonePermissions = { Manifest.permission.CALL_PHONE };
}
