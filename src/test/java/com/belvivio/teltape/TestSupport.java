package com.belvivio.teltape;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.belvivio.teltape.capplication.AppConfig;
import com.belvivio.teltape.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Starts the stand-in server for each test and points the app at it. */
public abstract class TestSupport {
    /**
     * Replaced by dropResultOf and by tests that need another checksum, so read it afresh rather
     * than keeping a reference across those calls.
     */
    protected StandInServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // The checksum the server hashes money tokens with; a server made with another one hands
        // out tokens that do not match.
        server = new StandInServer("YOUR_CHECKSUM");
        // AppConfig.serverUrl is static and each server takes a new free port, so it must be set
        // again whenever the server is replaced.
        AppConfig.serverUrl = server.url();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the stand-in server anew so that its replies to action come without their result. */
    protected void dropResultOf(final String action) throws Exception {
        // The old server's users and codes are lost with it, so call this before signIn.
        server.stop();
        server = new StandInServer("YOUR_CHECKSUM") {
            @Override
            public synchronized JSONObject handle(String name, Map<String, String> f) throws Exception {
                JSONObject reply = super.handle(name, f);
                // The action name comes without ".ashx", as handle takes it.
                if (name.equals(action)) {
                    reply.remove("result");
                }
                return reply;
            }
        };
        AppConfig.serverUrl = server.url();
    }

    /** Runs the main looper, a frame at a time, until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 10);
    }

    public static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        // Wall-clock time, not looper time, so the limit is real seconds.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // Each pass runs 16 ms of main-looper time, so that answers posted from background
            // HTTP threads get delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.call()) {
                return;
            }
            // Checked after the condition, so even a limit of 0 s tests the condition once.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Real time for the background threads, which the looper clock does not move.
            Thread.sleep(20);
        }
    }

    protected static Map<String, String> form(String... pairs) {
        Map<String, String> form = new HashMap<>();
        // handle rejects any form without timestamp and token, so both are always set; pairs given
        // later override them.
        form.put("timestamp", "" + System.currentTimeMillis());
        form.put("token", "t");
        // pairs must have even length; an odd one throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        return form;
    }

    /** Registers phone on the server and saves it as the signed-in user, as login does. */
    protected int signIn(String phone) throws Exception {
        // Called directly, not over HTTP, so these calls do not appear in server.requests.
        server.handle("DRSetMobileCode", form("phone", phone));
        // The phone must be 1 and ten digits; otherwise no code is stored, the reply has no
        // result, and this throws a NullPointerException.
        int userId = server.handle("DRRegister", form("phone", phone, "code", server.lastCode(phone)))
                .getJSONObject("result").getIntValue("UserID");
        // commit writes before returning, so an activity built right after sees the user.
        app.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE).edit()
                .putInt(AppConfig.userIdKey, userId).putString("key_phone", phone).commit();
        return userId;
    }

    /** Clicks a dialog's button; the dialog hands the click on through the main looper. */
    protected static void click(android.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the click handling that the dialog posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the list row and answers the dialog that it opens with the given button. */
    protected static void longPressAndAnswer(ListView list, int row, int button) {
        // The listener is called with a null view and id 0, so it must take the row from the
        // position only.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        // Throws ClassCastException if the latest dialog is not an android.app.AlertDialog.
        click((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog(), button);
    }

    /** Types the text one key at a time. */
    protected static void type(android.widget.EditText edit, String text) {
        for (char c : text.toCharArray()) {
            // One append per character, so text watchers fire once for each key.
            edit.getText().append(c);
        }
    }

    /** Drags the list from the middle of the view down by the given pixels, in 10 moves the given ms apart. */
    protected static void drag(ListView list, View from, int by, int millis) {
        Rect at = new Rect();
        from.getDrawingRect(at);
        // Makes the rect relative to the list, which is where the touch events land.
        list.offsetDescendantRectToMyCoords(from, at);
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        for (int i = 1; i <= 10; i++) {
            // Idling also moves SystemClock on, so each move has a later event time than the one
            // before.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, at.centerX(),
                    at.centerY() + by * i / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                at.centerX(), at.centerY() + by, 0));
        // Lets flings, animations and posted follow-ups finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static String toast() {
        // Null if no toast has been shown.
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }
}
