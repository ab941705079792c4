/*
 * Tests the recordings list. Each call is made by binding and cancelling a number through the test
 * server, which then lists one recording per call. Tapping a row downloads the audio into
 * AppConfig.audioDir and plays it, the export button shares it, and a long press deletes it. A
 * pull, or a resume with needRefresh set, fetches the list again. Counting paths in the server's
 * request log shows which fetches and downloads actually happened.
 */
package com.belvivio.teltape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.belvivio.teltape.cactivity.DialRecordingCActivity;
import com.belvivio.teltape.cactivity.MainTabCActivity;
import com.belvivio.teltape.cbean.DialRecordingInfo;
import com.belvivio.teltape.capplication.AppConfig;
import com.belvivio.teltape.cview.xlist.XListViewByAutoLoad;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest extends TestSupport {
    /**
     * Kept so a test can pause and resume the same screen.
     */
    private ActivityController<DialRecordingCActivity> controller;
    private DialRecordingCActivity screen;
    private XListViewByAutoLoad list;
    /**
     * The first entry of the server's recording list, used to work out file names and the audio
     * path.
     */
    private JSONObject recording;
    private int userId;

    /** Signs in, makes the calls through the server, and opens the tabs and the recordings. */
    private void open(int calls) throws Exception {
        userId = signIn("13800000001");
        for (int i = 0; i < calls; i++) {
            // The bind reply carries the middle number, which the cancel has to repeat.
            String middle = server.handle("DRPhoneBind", form("userid", "" + userId, "phonea", "13800000001",
                    "phoneb", "1391234567" + i)).getJSONObject("result").getString("MiddleNumber");
            server.handle("DRPhoneCancel", form("userid", "" + userId, "phonea", "13800000001", "phoneb", "1391234567" + i,
                    "middlenumber", middle));
        }
        recording = server.handle("DRGetUserAudio", form("userid", "" + userId)).getJSONArray("result").getJSONObject(0);
        Robolectric.buildActivity(MainTabCActivity.class).setup();
        controller = Robolectric.buildActivity(DialRecordingCActivity.class).setup();
        screen = controller.get();
        list = (XListViewByAutoLoad) screen.findViewById(R.id.lv_dial_record);
        // Either outcome ends the wait: the expected number of rows, or the empty hint.
        waitFor(() -> rows() == calls || screen.findViewById(R.id.ll_empty_content).getVisibility() == View.VISIBLE);
    }

    private int rows() {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private File saved() {
        // The saved name joins PostTime and LocalName, with every ':' turned into '_'.
        return new File(AppConfig.audioDir, (recording.getString("PostTime") + recording.getString("LocalName")).replace(":", "_"));
    }

    /**
     * Counts how many times a path appears among the server's requests.
     */
    private int calls(String path) {
        return Collections.frequency(server.requests, path);
    }

    @Test
    public void listsDownloadsAndPlaysRefreshesAndReloadsAfterACall() throws Exception {
        open(1);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_empty_content).getVisibility());
        File file = saved();
        // Deleting the file forces the tap below to download it.
        file.delete();
        // Registers a 500 ms clip for the file's URI so the media player shadow can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen, Uri.parse("file://" + file.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // The audio's path relative to the server, as it appears in the request log.
        String audio = recording.getString("FileName").substring(AppConfig.serverUrl.length());

        // Position 1, because position 0 is the list header.
        list.performItemClick(null, 1, 0);
        waitFor(() -> JCVideoPlayer.player != null && JCVideoPlayer.player.isPlaying());
        assertEquals(4044, file.length());
        Object first = JCVideoPlayer.player;
        list.performItemClick(null, 1, 0);
        // A second tap replaces the player with a new one but downloads nothing, because the file
        // is now on disk: the audio path was requested only once.
        assertNotSame(first, JCVideoPlayer.player);
        assertTrue(JCVideoPlayer.player.isPlaying());
        assertEquals(1, calls(audio));

        // The short drag must not refresh; the longer one below does.
        drag(list, list.getChildAt(1), 20, 10);
        assertEquals(1, calls("DRGetUserAudio.ashx"));
        drag(list, list.getChildAt(1), 600, 10);
        waitFor(() -> calls("DRGetUserAudio.ashx") == 2);

        // With the flag set, resuming the screen fetches the list again.
        DialRecordingCActivity.needRefresh = true;
        controller.pause().resume();
        waitFor(() -> calls("DRGetUserAudio.ashx") == 3);
    }

    @Test
    public void aPullOverARowRefreshesWithoutTappingOrLongPressingIt() throws Exception {
        open(1);
        // One drag starts on the row's export button, the next on the row itself; neither may act
        // as a tap.
        drag(list, list.getChildAt(1).findViewById(R.id.ll_export), 60, 10);
        drag(list, list.getChildAt(1), 300, 10);
        waitFor(() -> calls("DRGetUserAudio.ashx") == 2);
        // Waits for the header to collapse back to zero height before the next pull.
        waitFor(() -> list.getChildAt(0).getLayoutParams().height == 0);
        drag(list, list.getChildAt(1), 300, 100);
        waitFor(() -> calls("DRGetUserAudio.ashx") == 3);
        // The pulls caused no download, dialog, popup or new screen, so none of them acted as a
        // tap or a long press.
        assertEquals(0, calls(recording.getString("FileName").substring(AppConfig.serverUrl.length())));
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(null, shadowOf(app).getLatestPopupWindow());
        assertEquals(null, shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void aRecordingThatIsNotReadyShowsTheMinutesLeft() throws Exception {
        // The test server reports the recording as ready in 30 minutes.
        server.readyMinutes = 30;
        open(1);
        list.performItemClick(null, 1, 0);
        // The tip shows the server's minute count.
        assertEquals(screen.getString(R.string.dialog_dialrecord_tip, 30),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void shareDownloadsFirstThenSendsACopyThroughTheFileProvider() throws Exception {
        open(1);
        saved().delete();
        // Row 1's export button opens a popup with the share targets.
        list.getChildAt(1).findViewById(R.id.ll_export).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.ll_export_com).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The share goes through a chooser, so the send intent sits in EXTRA_INTENT.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        File copy = new File(AppConfig.audioDir, recording.getString("LocalShareName"));
        // The stream is a content URI from the app's file provider for a copy named
        // LocalShareName, not for the saved file itself.
        assertEquals(Uri.parse("content://com.belvivio.teltape.fileprovider" + copy.getAbsolutePath()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(4044, copy.length());
        // The first share names no component, so the chooser decides where it goes.
        assertEquals(null, send.getComponent());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installs a package with this name so the second share target is offered and its intent
        // is aimed at that package.
        shadowOf(app.getPackageManager()).installPackage(weChat);
        list.getChildAt(1).findViewById(R.id.ll_export).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_export_wx).performClick();
        send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.tencent.mm", send.getComponent().getPackageName());
    }

    @Test
    public void aLongPressDeletesAfterConfirmingAndTheLastOneLeavesTheEmptyHint() throws Exception {
        open(3);
        synchronized (server) { // holds the reply back while another row is long-pressed
            // Deleting row 1 removes the newest call, the number ending 2; row 3 is cancelled, so
            // the numbers ending 1 and 0 stay.
            longPressAndAnswer(list, 1, AlertDialog.BUTTON_POSITIVE);
            longPressAndAnswer(list, 3, AlertDialog.BUTTON_NEGATIVE);
        }
        waitFor(() -> rows() == 2);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            // Item i + 1 skips the header.
            names.append(((DialRecordingInfo) list.getAdapter().getItem(i + 1)).getLocalName()).append('|');
        }
        assertEquals("13912345671.wav|13912345670.wav|", names.toString());
        // Deletes the top row twice, waiting first for one row and then for none.
        for (int left = 1; left >= 0; left--) {
            longPressAndAnswer(list, 1, AlertDialog.BUTTON_POSITIVE);
            final int count = left;
            waitFor(() -> rows() == count);
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_empty_content).getVisibility());
        // The server's list is empty too, so the deletes reached it.
        assertTrue(server.handle("DRGetUserAudio", form("userid", "" + userId)).getJSONArray("result").isEmpty());
        assertEquals(screen.getString(R.string.str_dialrecord_no_data),
                ((android.widget.TextView) screen.findViewById(R.id.tv_empty_content)).getText().toString());
    }
}
