/*
 * Drives the dial screen under Robolectric against the test server and helpers inherited from
 * TestSupport. Each test signs in, presses keypad buttons through KEYS, taps send, and then waits
 * for dialogs, started intents or toasts. The tests check number grouping and deletion, and the
 * bind flow that returns a middle number to call. They also check the call log kept in
 * xml_userinfo and the VIP offer when no calls are left. Finally they check that nothing is sent
 * for an empty number, a denied call permission or a bind reply without a result.
 */
package com.belvivio.teltape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.belvivio.teltape.cactivity.DialCActivity;
import com.belvivio.teltape.cactivity.VipCenterBActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialTest extends TestSupport {
    /**
     * Indexed by digit, so KEYS[c - '0'] maps '0' to '9' onto their buttons. press therefore
     * accepts only strings of digits.
     */
    private static final int[] KEYS = { R.id.ll_dial_zero, R.id.ll_dial_one, R.id.ll_dial_two, R.id.ll_dial_three,
            R.id.ll_dial_four, R.id.ll_dial_five, R.id.ll_dial_six, R.id.ll_dial_seven, R.id.ll_dial_eight,
            R.id.ll_dial_nine };

    static void press(Activity dial, String digits) {
        for (char c : digits.toCharArray()) {
            dial.findViewById(KEYS[c - '0']).performClick();
        }
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The shadow exposes the message text that was set on the dialog, which AlertDialog has no
     * getter for.
     */
    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private DialCActivity open() {
        // setup() takes the activity through create and resume and makes it visible, so the
        // first-run explanation is already showing when this returns.
        return Robolectric.buildActivity(DialCActivity.class).setup().get();
    }

    @Test
    public void sendBindsCallsTheMiddleNumberLogsItAndCancelsOnReturn() throws Exception {
        final int userId = signIn("13800000001");
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        final DialCActivity dial = open();
        // The first open shows the explanation. The second open below adds no dialog, which is why
        // the shown count stays at one.
        assertEquals(dial.getString(R.string.dial_explain), message(latestAlert()));
        latestAlert().dismiss();
        open();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        press(dial, "13912345678");
        // Eleven digits are grouped 3-4-4 with spaces.
        assertEquals("139 1234 5678", ((EditText) dial.findViewById(R.id.et_dial_show)).getText().toString());
        dial.findViewById(R.id.ll_dial_send).performClick();
        // The bind request is answered asynchronously; the second dialog shown is the line
        // confirmation.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        String line = message(latestAlert());
        // Removing every non-digit from the message leaves the middle number the server returned.
        // The next check confirms the message was built from that number.
        String middle = line.replaceAll("\\D", "");
        assertEquals(dial.getString(R.string.dial_line_with_num, middle), line);
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);

        // The call is started for a result with request code 101, so the screen is told when the
        // call returns.
        ShadowActivity.IntentForResult call = shadowOf(dial).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CALL, call.intent.getAction());
        assertEquals("tel:" + middle, call.intent.getDataString());
        assertEquals(101, call.requestCode);
        ListView log = (ListView) dial.findViewById(R.id.lv_call_log);
        assertEquals(1, log.getAdapter().getCount());
        // The dialled number is stored in the key_calllog entry of xml_userinfo as well as shown
        // in the list.
        assertTrue(app.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE).getString("key_calllog", "")
                .contains("13912345678"));

        // After the call returns, the test polls the server until the user has exactly one audio
        // entry.
        shadowOf(dial).receiveResult(call.intent, Activity.RESULT_OK, null);
        waitFor(() -> server.handle("DRGetUserAudio", form("userid", "" + userId)).getJSONArray("result").size() == 1);

        // Tapping a log entry dials again straight away: a new call starts, no confirmation dialog
        // is added, and the log grows to two entries.
        log.performItemClick(log.getAdapter().getView(0, null, log), 0, 0);
        waitFor(() -> shadowOf(dial).peekNextStartedActivityForResult() != null);
        assertEquals("tel:", shadowOf(dial).getNextStartedActivityForResult().intent.getDataString().substring(0, 4));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(2, log.getAdapter().getCount());
    }

    @Test
    public void keysGroupTheNumberAndDeleteTakesTheSpaceWithTheDigit() throws Exception {
        signIn("13800000002");
        DialCActivity dial = open();
        EditText show = (EditText) dial.findViewById(R.id.et_dial_show);
        press(dial, "1381");
        // A space goes after the third digit, and another after the seventh.
        assertEquals("138 1", show.getText().toString());
        // Deleting the only digit after a space removes the space with it. So "138 1" becomes
        // "138", and "138 1234 5" becomes "138 1234".
        dial.findViewById(R.id.ll_dial_del).performClick();
        assertEquals("138", show.getText().toString());
        press(dial, "12345");
        assertEquals("138 1234 5", show.getText().toString());
        dial.findViewById(R.id.ll_dial_del).performClick();
        assertEquals("138 1234", show.getText().toString());
        dial.findViewById(R.id.ll_dial_del).performClick();
        assertEquals("138 123", show.getText().toString());
    }

    @Test
    public void noCallsLeftOffersTheVipCentre() throws Exception {
        // With no free calls, send answers with the buy-more dialog instead of a line
        // confirmation.
        server.freeCalls = 0;
        signIn("13800000003");
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        final DialCActivity dial = open();
        press(dial, "13912345678");
        dial.findViewById(R.id.ll_dial_send).performClick();
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertEquals("You have no calls left, please buy more", message(latestAlert()));
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the VIP centre as a plain activity start, not for a result.
        assertEquals(VipCenterBActivity.class.getName(),
                shadowOf(dial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBindReplyWithoutAMiddleNumberCallsNothing() throws Exception {
        // The bind reply comes back without a result, so the app shows the connection error toast,
        // opens no second dialog and starts no call.
        dropResultOf("DRPhoneBind");
        signIn("13800000005");
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        final DialCActivity dial = open();
        press(dial, "13912345678");
        dial.findViewById(R.id.ll_dial_send).performClick();
        waitFor(() -> dial.getString(R.string.connct_error).equals(toast()));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(dial).getNextStartedActivityForResult());
    }

    @Test
    public void anEmptyNumberOrADeniedPhonePermissionSendsNothing() throws Exception {
        signIn("13800000004");
        DialCActivity dial = open();
        // The first send has permission but an empty number field; the second has a number but the
        // permission has been denied.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        dial.findViewById(R.id.ll_dial_send).performClick();
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        press(dial, "13912345678");
        dial.findViewById(R.id.ll_dial_send).performClick();
        // Gives any background request time to reach the server before the test checks that no
        // bind request was made.
        Thread.sleep(500);
        waitFor(() -> true);
        assertFalse(server.requests.contains("DRPhoneBind.ashx"));
        assertNull(shadowOf(dial).getNextStartedActivityForResult());
    }
}
