/*
 * Walks the successful sign-in path: a typed phone number, a code fetched from the test server,
 * then login. Login must store the user and open the tab screen. The test also waits out the
 * get-code countdown until the button returns to its first label.
 */
package com.belvivio.teltape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivio.teltape.cactivity.LoginCActivity;
import com.belvivio.teltape.cactivity.MainTabCActivity;
import com.belvivio.teltape.capplication.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestSupport {

    @Test
    public void getCodeThenLogInSavesTheUserAndOpensTheTabs() throws Exception {
        final LoginCActivity login = Robolectric.buildActivity(LoginCActivity.class).setup().get();
        EditText phone = (EditText) login.findViewById(R.id.et_phonenum);
        final TextView getCode = (TextView) login.findViewById(R.id.tv_get_code);
        TextView loginButton = (TextView) login.findViewById(R.id.tv_login);

        type(phone, "13812345678");
        // As the eleven digits are typed, the field groups them 3, 4 and 4 with spaces.
        assertEquals("138 1234 5678", phone.getText().toString());
        // Login stays disabled while there is no code.
        assertFalse(loginButton.isEnabled());

        getCode.performClick();
        // Waits for two things: the server has issued a code for this number, and the button shows
        // a countdown ending in " s".
        waitFor(() -> server.lastCode("13812345678") != null && getCode.getText().toString().endsWith(" s"));
        assertFalse(getCode.isEnabled());

        ((EditText) login.findViewById(R.id.et_code)).setText(server.lastCode("13812345678"));
        // Login enables once the code field holds the issued code.
        assertTrue(loginButton.isEnabled());
        loginButton.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        waitFor(login::isFinishing);
        assertEquals(MainTabCActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The user id is read with a default of 0, so any value above 0 means login stored one.
        assertTrue(app.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE).getInt(AppConfig.userIdKey, 0) > 0);
        assertEquals("13812345678", app.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE).getString("key_phone", ""));

        // Passes 40 as the second argument so the countdown has room to run out before the label
        // is checked.
        waitFor(() -> getCode.isEnabled(), 40);
        assertEquals("Get code", getCode.getText().toString());
    }
}
