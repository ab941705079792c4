/*
 * Exercises the contacts screen on top of a fake contacts provider: how rows are built, sorted and
 * filtered, what a tap does, and what shows without the contacts permission. Each test seeds the
 * provider, signs in, grants only the permissions it needs and opens the screen. The list carries
 * one header, so adapter position 1 is the first contact row.
 */
package com.belvivio.teltape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belvivio.teltape.adapter.ContactAdapter;
import com.belvivio.teltape.cactivity.DialCActivity;
import com.belvivio.teltape.cactivity.MailListCActivity;
import com.belvivio.teltape.cbean.ContactMember;
import com.belvivio.teltape.cview.MyLetterView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MailListTest extends TestSupport {

    /**
     * Runs before every test, so each one starts from the same seeded numbers. The provider is
     * registered under the real contacts authority so the activity's queries reach it.
     */
    @Before
    public void contacts() {
        FakeContactsProvider.contacts.clear();
        FakeContactsProvider.inserted.clear();
        FakeContactsProvider.add("张三", "138 0000 1111");
        FakeContactsProvider.add("Alice", "+86 139-0000-2222", "13900003333");
        // This contact with an empty name gets no row: the sorted test expects 57 rows from 58
        // numbers.
        FakeContactsProvider.add("", "13900004444");
        FakeContactsProvider.add("123 Bob", "13900005555");
        FakeContactsProvider.add("李四", "13700006666");
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Waits until more than one row exists or the failure text is visible, so each test can assert
     * on either outcome.
     */
    private MailListCActivity open() throws Exception {
        final MailListCActivity mail = Robolectric.buildActivity(MailListCActivity.class).setup().get();
        waitFor(() -> ((ListView) mail.findViewById(R.id.lv_mlist)).getAdapter().getCount() > 1
                || mail.findViewById(R.id.tv_cantact_failed).getVisibility() == View.VISIBLE);
        return mail;
    }

    /**
     * Flattens the wrapped adapter's contacts into "letter:name:number|" entries, one per row, so
     * a whole list compares as one string.
     */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (Object member : ((ContactAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter())
                .getWrappedAdapter()).getContacts()) {
            ContactMember m = (ContactMember) member;
            rows.append(m.getFirstLetter()).append(':').append(m.getContactName()).append(':').append(m.getPhoneNum()).append('|');
        }
        return rows.toString();
    }

    @Test
    public void tappingAContactBindsAndCallsAndLogsTheNumberInTheDialPad() throws Exception {
        signIn("13800000001");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CALL_PHONE);
        DialCActivity dial = Robolectric.buildActivity(DialCActivity.class).setup().get();
        final MailListCActivity mail = open();
        ListView list = (ListView) mail.findViewById(R.id.lv_mlist);
        int shown = ShadowDialog.getShownDialogs().size();

        // Rows run header, "#" for "123 Bob", Alice's two numbers, then L, so position 4 is 李四's
        // row and the call log below expects 13700006666.
        list.performItemClick(null, 4, 0);
        waitFor(() -> ShadowDialog.getShownDialogs().size() == shown + 1);
        // Confirms the dialog that the tap opened, which lets the call go ahead.
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);

        Intent call = shadowOf(mail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialed number comes from the bind, not from the contact's own number.
        assertTrue(call.getDataString().startsWith("tel:0105555"));
        // The dial pad was built before the contacts screen so its call log can show the number
        // just called.
        ListView log = (ListView) dial.findViewById(R.id.lv_call_log);
        assertEquals("13700006666", ((android.widget.TextView) log.getAdapter().getView(0, null, log)
                .findViewById(R.id.tv_number)).getText().toString());
        // The fake provider must have recorded exactly three inserts.
        assertEquals(2, FakeContactsProvider.inserted.size() - 1);
    }

    @Test
    public void aBindReplyWithoutAMiddleNumberCallsNothing() throws Exception {
        dropResultOf("DRPhoneBind");
        signIn("13800000004");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CALL_PHONE);
        MailListCActivity mail = open();
        ((ListView) mail.findViewById(R.id.lv_mlist)).performItemClick(null, 4, 0);
        // Waits until the bind request has been sent; after that no dialog or call may follow.
        waitFor(() -> server.requests.contains("DRPhoneBind.ashx"));
        // Gives any reply handling time to run before the checks below.
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(mail).getNextStartedActivityForResult());
    }

    @Test
    public void rowsAreSortedByLetterFilteredBySearchAndTheLetterBarJumps() throws Exception {
        signIn("13800000002");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Adds forty "Z" contacts with numbers ending 10 to 49.
        for (int i = 10; i < 50; i++) {
            FakeContactsProvider.add("Zoe" + i, "139000077" + i);
        }
        for (int i = 10; i < 22; i++) {
            // Adds twelve names that start with a digit, half of them behind "@"; all of them land
            // under "#".
            FakeContactsProvider.add((i % 2 == 0 ? "@" : "") + i + " Zoe", "139000088" + i);
        }
        // An order in which a comparator that ranks two "#" rows each below the other throws.
        Collections.shuffle(FakeContactsProvider.contacts, new Random(2));
        final MailListCActivity mail = open();
        final ListView list = (ListView) mail.findViewById(R.id.lv_mlist);
        // Stripping each ":name:number|" leaves only the letters: 13 "#" rows (the 12 added plus
        // "123 Bob"), A and A for Alice, L for 李四, Z for 张三, then the 40 Zoe rows.
        assertEquals(String.join("", Collections.nCopies(13, "#")) + "AALZ" + String.join("", Collections.nCopies(40, "Z")),
                rows(list).replaceAll(":[^|]*\\|", ""));
        assertTrue(rows(list).contains("|A:Alice:13900002222|A:Alice:13900003333|L:李四:13700006666|"));

        EditText search = (EditText) mail.findViewById(R.id.et_query);
        search.setText("Ali");
        // Search matches on names, so "Ali" leaves only Alice's two numbers.
        waitFor(() -> rows(list).equals("A:Alice:13900002222|A:Alice:13900003333|"));
        assertEquals(View.VISIBLE, mail.findViewById(R.id.iv_search_clear).getVisibility());
        mail.findViewById(R.id.iv_search_clear).performClick();
        assertEquals("", search.getText().toString());
        // Clearing the search brings back all 57 rows.
        waitFor(() -> rows(list).split("\\|").length == 57);

        MyLetterView letters = (MyLetterView) mail.findViewById(R.id.right_letter);
        // The bar is taken as 27 equal slots, "#" then A to Z, so 12.5 slots down is the middle of
        // the L slot.
        float y = letters.getHeight() * (12 + 0.5f) / 27;
        long now = SystemClock.uptimeMillis();
        letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        assertEquals("L", ((android.widget.TextView) mail.findViewById(R.id.dialog)).getText().toString());
        // 13 "#" rows and two A rows come before L, so L is the 16th contact and, after the
        // header, list position 16.
        waitFor(() -> list.getFirstVisiblePosition() == 16);
    }

    @Test
    public void withoutTheContactsPermissionTheFailureShows() throws Exception {
        signIn("13800000003");
        MailListCActivity mail = open();
        // Without a granted contacts permission, only the failure text shows and the list panel is
        // hidden.
        assertEquals(View.VISIBLE, mail.findViewById(R.id.tv_cantact_failed).getVisibility());
        assertEquals(View.GONE, mail.findViewById(R.id.rl_mail_panel).getVisibility());
    }
}
