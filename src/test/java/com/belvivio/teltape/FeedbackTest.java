/*
 * Checks the web page, help and feedback screens under Robolectric. Each activity is opened with
 * PAGE as its intent_url extra, so the screens that host a web view load it. Clicks are then
 * judged by the URL loaded, the next started activity or the dialog shown. The feedback tests sign
 * in and send through the test server, then read the stored advice back to compare with what was
 * typed. The list test adds advice directly on the server and waits for the list to reload.
 */
package com.belvivio.teltape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivio.teltape.cactivity.AdviceCActivity;
import com.belvivio.teltape.cactivity.HelpAndFeedbackCActivity;
import com.belvivio.teltape.cactivity.MyFeedBackCActivity;
import com.belvivio.teltape.cactivity.WebViewBActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends TestSupport {
    /**
     * Only passed as text in the intent; the shadow WebView records the URL without fetching
     * anything.
     */
    private static final String PAGE = "http://service.example/help_direcord.html";

    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent().putExtra("intent_url", PAGE)).setup().get();
    }

    private static String started(Activity activity) {
        // Removes the intent it returns, so two calls in a row see two separate starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theWebPageLoadsItsUrlAndBackCloses() {
        WebViewBActivity web = open(WebViewBActivity.class);
        assertEquals(PAGE, shadowOf((WebView) web.findViewById(R.id.wv_content)).getLastLoadedUrl());
        web.findViewById(R.id.toolbar_iv_left).performClick();
        // The toolbar's left icon closes the screen.
        assertTrue(web.isFinishing());
    }

    @Test
    public void helpOpensMyFeedbackAndNewFeedback() {
        HelpAndFeedbackCActivity help = open(HelpAndFeedbackCActivity.class);
        assertEquals(PAGE, shadowOf((WebView) help.findViewById(R.id.wv_content)).getLastLoadedUrl());
        TextView right = (TextView) help.findViewById(R.id.toolbar_tv_right);
        assertEquals(help.getString(R.string.my_feedback), right.getText().toString());
        right.performClick();
        assertEquals(MyFeedBackCActivity.class.getName(), started(help));
        assertEquals(View.VISIBLE, help.findViewById(R.id.ll_add_feedback).getVisibility());
        help.findViewById(R.id.ll_add_feedback).performClick();
        assertEquals(AdviceCActivity.class.getName(), started(help));
    }

    @Test
    public void feedbackIsSentUnicodeEscapedAndKeptAsWritten() throws Exception {
        int userId = signIn("13800000001");
        AdviceCActivity advice = open(AdviceCActivity.class);
        TextView submit = (TextView) advice.findViewById(R.id.toolbar_tv_right);
        // Submit stays disabled while the fields are empty.
        assertFalse(submit.isEnabled());
        ((EditText) advice.findViewById(R.id.et_content)).setText("录音 C:\\users\\rec.wav \\u0041");
        ((EditText) advice.findViewById(R.id.et_contact)).setText("张 13800000001");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // The thanks dialog appears only after the server has replied.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Thanks for your feedback", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(advice.isFinishing());
        // Finishing with RESULT_OK is what makes My feedback reload, as the last test shows.
        assertEquals(Activity.RESULT_OK, shadowOf(advice).getResultCode());
        // Reads the user's first stored advice directly from the test server.
        com.alibaba.fastjson.JSONObject kept = server.handle("DRGetMyAdvice", form("userid", "" + userId))
                .getJSONArray("result").getJSONObject(0);
        assertEquals("录音 C:\\users\\rec.wav \\u0041", kept.getString("Content"));
        assertEquals("张 13800000001", kept.getString("Contact"));
    }

    @Test
    public void myFeedbackListsTheUsersFeedbackAndReloadsAfterANewOne() throws Exception {
        int userId = signIn("13800000001");
        // Added on the server before the screen opens, so the first load shows one entry.
        server.handle("DRAddUserAdvice", form("userid", "" + userId, "content", "first"));
        final MyFeedBackCActivity mine = open(MyFeedBackCActivity.class);
        final ListView list = (ListView) mine.findViewById(R.id.lv_my_feedback);
        waitFor(() -> list.getAdapter().getCount() == 1);

        mine.findViewById(R.id.toolbar_iv_right).performClick();
        ShadowActivity.IntentForResult write = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals(AdviceCActivity.class.getName(), write.intent.getComponent().getClassName());
        // The new-feedback screen is started for a result with code 102.
        assertEquals(102, write.requestCode);
        // The started AdviceCActivity does not actually run under Robolectric, so the second entry
        // is added directly on the server.
        server.handle("DRAddUserAdvice", form("userid", "" + userId, "content", "second"));
        // Delivering RESULT_OK for that request makes the list load again from the server.
        shadowOf(mine).receiveResult(write.intent, Activity.RESULT_OK, null);
        waitFor(() -> list.getAdapter().getCount() == 2);
    }
}
