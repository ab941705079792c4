/*
 * Drives the login screen through three failure paths against the shared test server: no phone
 * number, a code the server rejects, and a server that cannot be reached. Each test builds a fresh
 * activity, clicks the real views, then checks the toast, the dialogs and the server's request
 * log.
 */
package com.belvivio.teltape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivio.teltape.cactivity.LoginCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginErrorPathsTest extends TestSupport {

    /**
     * Runs the activity through its full setup lifecycle so its views exist and can be clicked.
     */
    private LoginCActivity open() {
        return Robolectric.buildActivity(LoginCActivity.class).setup().get();
    }

    @Test
    public void anEmptyPhoneAsksForItAndSendsNothing() throws Exception {
        LoginCActivity login = open();
        login.findViewById(R.id.tv_get_code).performClick();
        assertEquals(login.getString(R.string.input_phone_hint), toast());
        // The click must stop before any request reaches the server.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aWrongCodeShowsTheServersMessageAndStays() throws Exception {
        final LoginCActivity login = open();
        type((EditText) login.findViewById(R.id.et_phonenum), "13812345678");
        ((EditText) login.findViewById(R.id.et_code)).setText("0000");
        login.findViewById(R.id.tv_login).performClick();
        // Taken right after the click, so the check below sees the dialog that this login attempt
        // opened.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> "Wrong code".equals(toast()));
        assertFalse(progress.isShowing());
        assertFalse(login.isFinishing());
    }

    @Test
    public void anUnreachableServerShowsTheConnectionError() throws Exception {
        // Stopped before the activity opens, so the get-code request has nowhere to go.
        server.stop();
        final LoginCActivity login = open();
        type((EditText) login.findViewById(R.id.et_phonenum), "13812345678");
        final TextView getCode = (TextView) login.findViewById(R.id.tv_get_code);
        getCode.performClick();
        waitFor(() -> login.getString(R.string.connct_error).equals(toast()));
        // The button must be usable again after the failure so the user can try again.
        assertTrue(getCode.isEnabled());
    }
}
