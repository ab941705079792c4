/*
 * Tests the message board: posting, long-press deletion and paging. Messages are added straight
 * through the test server before the screen opens. shown() reads the rows as the digits after
 * "message ", so "21" means message 2 sits above message 1.
 */
package com.belvivio.teltape;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;

import com.belvivio.teltape.cactivity.MsgBoardCActivity;
import com.belvivio.teltape.cbean.MsgBoardInfo;
import com.belvivio.teltape.cview.dialog.InputDialog;
import com.belvivio.teltape.cview.xlist.XListViewByAutoLoad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class MsgBoardTest extends TestSupport {
    private MsgBoardCActivity board;
    private XListViewByAutoLoad list;
    /**
     * Kept from sign-in so later posts go in under the same user.
     */
    private int userId;

    private void open(int messages) throws Exception {
        userId = signIn("13800000001");
        for (int i = 1; i <= messages; i++) {
            server.handle("DRAddMessage", form("userid", "" + userId, "content", "message " + i));
        }
        board = Robolectric.buildActivity(MsgBoardCActivity.class).setup().get();
        list = (XListViewByAutoLoad) board.findViewById(R.id.lv_msgboard);
        // Exactly one request means the screen loaded its first page with a single call.
        waitFor(() -> server.requests.size() == 1 && shown().length() > 0);
    }

    /** The contents of the rows, top first. */
    private String shown() {
        StringBuilder rows = new StringBuilder();
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
            rows.append(((MsgBoardInfo) adapter.getWrappedAdapter().getItem(i)).getContent().replace("message ", ""));
        }
        return rows.toString();
    }

    /** Taps the footer, then waits until the rows or the toast read as expected. */
    private void loadMore(String expected) throws Exception {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        // The footer is the adapter's last view, so clicking it asks for the next page.
        adapter.getView(adapter.getCount() - 1, null, list).performClick();
        // Either outcome ends the wait, so a page that adds no rows can be checked by its toast.
        waitFor(() -> shown().equals(expected) || expected.equals(toast()));
    }

    @Test
    public void postsGoOnTopAndALongPressDeletesWhileThereIsOnePage() throws Exception {
        open(2);
        assertEquals("21", shown());
        board.findViewById(R.id.toolbar_iv_right).performClick();
        waitFor(() -> board.getSupportFragmentManager().findFragmentByTag("reply") != null);
        // The input dialog is a fragment tagged "reply", and its view is the text box that the
        // post is typed into.
        AlertDialog input = (AlertDialog) ((InputDialog) board.getSupportFragmentManager().findFragmentByTag("reply")).getDialog();
        ((EditText) shadowOf(input).getView()).setText("message 3");
        click(input, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shown().equals("321"));

        synchronized (server) { // holds the reply back while another row is long-pressed
            // Row 1 is message 3 and gets deleted; row 3 is message 1 and is kept, so "21"
            // remains.
            longPressAndAnswer(list, 1, AlertDialog.BUTTON_POSITIVE);
            longPressAndAnswer(list, 3, AlertDialog.BUTTON_NEGATIVE);
        }
        waitFor(() -> shown().equals("21"));
        assertEquals("Message deleted", toast());
    }

    @Test
    public void loadMoreAppendsPagesAFailedPageStepsBackAndRefreshStartsOver() throws Exception {
        // With two per page, five messages load as "54", then "32", then "1", and a fourth page is
        // empty.
        server.pageSize = 2;
        open(5);
        assertEquals("54", shown());
        loadMore("5432");
        loadMore("54321");
        loadMore("No more messages");
        assertEquals("54321", shown());
        server.handle("DRAddMessage", form("userid", "" + userId, "content", "message 6"));
        server.handle("DRAddMessage", form("userid", "" + userId, "content", "message 7"));
        board.onLoadMore();
        // After the empty page, the next load asks for page four again. Messages 6 and 7 now sit
        // in front, so page four holds message 1, and "1" is appended a second time.
        waitFor(() -> shown().equals("543211"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        // A long press followed by a drag must not open the delete dialog; the drag refreshes the
        // list back to its first page, "76".
        drag(list, list.getChildAt(1), 300, 100);
        assertEquals(null, ShadowDialog.getLatestDialog());
        waitFor(() -> shown().equals("76"));
        board.onLoadMore();
        waitFor(() -> shown().equals("7654"));
    }
}
