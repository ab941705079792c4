/*
 * Static helpers for screens: short toasts, alert and progress dialogs, soft keyboard control,
 * screen and package queries, saving the signed-in user, and rounding numbers for display. None of
 * them keeps state. Each one works only on the Context or View passed in, and the keyboard helper
 * that casts needs that Context to be an Activity.
 */
package com.belvivio.teltape.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.belvivio.teltape.R;
import com.belvivio.teltape.capplication.AppConfig;
import com.belvivio.teltape.cbean.UserInfo;

import java.math.BigDecimal;

public class UiUtil {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastById(Context context, int textId) {
        Toast.makeText(context, textId, Toast.LENGTH_SHORT).show();
    }

    public static AlertDialog.Builder createAlertBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * The dialog is shown before it is returned, so the caller only keeps it in order to dismiss
     * it later, for example through dismissDialog.
     */
    public static ProgressDialog showProgressDialogById(Context context, int textId, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(textId));
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    public static Dialog createLoadingDialog(Context context) {
        // Not cancelable, so back cannot close it; it stays until code dismisses it.
        return showProgressDialogById(context, R.string.str_loading, false);
    }

    /**
     * A null or already hidden dialog is ignored, so repeated calls do no harm.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    // Dismisses only while the activity is alive, so a late reply does not touch a dead window.
    public static void dismissDialogSafely(Dialog dialog, Activity activity) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dismissDialog(dialog);
        }
    }

    public static void saveUserInfo(Context context, UserInfo userInfo) {
        // commit() writes synchronously on the calling thread. The user id goes under
        // AppConfig.userIdKey and the phone number under a fixed key. The same xml_userinfo file
        // also holds the call log that DialTest reads back.
        context.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE).edit()
                .putInt(AppConfig.userIdKey, userInfo.getUserID())
                .putString("key_phone", userInfo.getPhone()).commit();
    }

    public static void showKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboardForView(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(Context context) {
        // The cast requires an Activity. With no focused view there is no window token to use, so
        // nothing is hidden.
        View focus = ((Activity) context).getCurrentFocus();
        if (focus != null) {
            hideKeyboardForView(context, focus);
        }
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's status_bar_height dimension by name. An id of 0 means no such
        // resource, and then the height is 0 pixels.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static String getVersionName(Context context) {
        try {
            // Returns an empty string instead of throwing if this package cannot be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra detail; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The number rounded to a whole, without exponent or decimals, e.g. 990.0 gives "990".
     */
    public static String formatNumber(double number) {
        // new BigDecimal(double) keeps the exact binary value before rounding half up, so 2.5
        // gives "3" and -2.5 gives "-3". toPlainString keeps large values such as 1e10 out of
        // exponent form.
        return new BigDecimal(number).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
