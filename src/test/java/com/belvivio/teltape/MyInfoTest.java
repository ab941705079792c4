/*
 * Checks the account screen: the signed-in phone number, the remaining call time and the version
 * it shows, where each row's tap leads, clearing the cache, and logging out. Each test signs in
 * first and waits until the remaining-time text has loaded.
 */
package com.belvivio.teltape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.belvivio.teltape.cactivity.HelpAndFeedbackCActivity;
import com.belvivio.teltape.cactivity.MyInfoBActivity;
import com.belvivio.teltape.cactivity.StartAppBActivity;
import com.belvivio.teltape.cactivity.VipCenterBActivity;
import com.belvivio.teltape.cactivity.WebViewBActivity;
import com.belvivio.teltape.capplication.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyInfoTest extends TestSupport {

    private MyInfoBActivity open() throws Exception {
        signIn("13800000001");
        final MyInfoBActivity my = Robolectric.buildActivity(MyInfoBActivity.class).setup().get();
        waitFor(() -> text(my, R.id.tv_remain_call_time).length() > 0);
        return my;
    }

    private static String text(MyInfoBActivity my, int id) {
        return ((TextView) my.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a view and returns the intent of the activity that the click started, or null if none
     * started.
     */
    private static Intent tap(MyInfoBActivity my, int id) {
        my.findViewById(id).performClick();
        return shadowOf(my).getNextStartedActivity();
    }

    @Test
    public void showsTheAccountAndEachRowOpensItsPage() throws Exception {
        MyInfoBActivity my = open();
        assertEquals("13800000001", text(my, R.id.tv_phone_num));
        // The text is the format string filled with 3.
        assertEquals(my.getString(R.string.remain_call_time_with_count, 3), text(my, R.id.tv_remain_call_time));
        assertEquals("Version 1.0", text(my, R.id.tv_version_code));

        assertEquals(VipCenterBActivity.class.getName(), tap(my, R.id.tv_buy_time).getComponent().getClassName());
        Intent help = tap(my, R.id.rl_help);
        assertEquals(HelpAndFeedbackCActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("http://service.example/help_direcord.html", help.getStringExtra("intent_url"));
        // The share row starts a chooser, so the send intent is the one wrapped in EXTRA_INTENT.
        Intent share = tap(my, R.id.rl_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(AppConfig.appSlogan, share.getStringExtra(Intent.EXTRA_TEXT));
        // The rate row opens a market link for this app's own package.
        assertEquals("market://details?id=com.belvivio.teltape", tap(my, R.id.rl_praise).getDataString());
        assertEquals(WebViewBActivity.class.getName(), tap(my, R.id.rl_protocol).getComponent().getClassName());

        my.findViewById(R.id.rl_clear_cache).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Advances the main looper's clock by 1.1 seconds; by then the progress dialog must be
        // gone and the completion toast shown.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertEquals(my.getString(R.string.str_clear_complete), toast());
    }

    @Test
    public void logOutForgetsTheUserClosesTheScreensAndShowsTheStart() throws Exception {
        MyInfoBActivity my = open();
        my.findViewById(R.id.rl_logout).performClick();
        // Confirms the logout dialog.
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        // A stored id of 0 reads the same as no user.
        assertEquals(0, app.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE).getInt(AppConfig.userIdKey, 0));
        assertTrue(my.isFinishing());
        assertEquals(StartAppBActivity.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
    }
}
