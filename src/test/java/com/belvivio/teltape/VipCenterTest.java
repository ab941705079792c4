/*
 * Drives the VIP purchase screen under Robolectric against the server that TestSupport starts for
 * each test. Each test signs a user in, opens the screen and waits for the item list to fill. It
 * then taps the pay button and a payment row in the popup sheet. The Alipay outcome comes from the
 * static PayTask switch. The WeChat outcome is fed in by building the WeChat entry activity and
 * handing it a response.
 */
package com.belvivio.teltape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.belvivio.teltape.cactivity.VipCenterBActivity;
import com.belvivio.teltape.capplication.AppConfig;
import com.belvivio.teltape.standin.StandInServer;
import com.belvivio.teltape.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VipCenterTest extends TestSupport {
    private VipCenterBActivity vip;
    private ListView list;

    /**
     * PayTask.setPaidForTest sets a static flag, which would otherwise carry into the next test.
     */
    @After
    public void unpaid() {
        PayTask.setPaidForTest(false);
    }

    /**
     * Waits for five adapter rows that are also laid out as children, because the tests read rows
     * through getChildAt.
     */
    private void open() throws Exception {
        signIn("13800000001");
        vip = Robolectric.buildActivity(VipCenterBActivity.class).setup().get();
        list = (ListView) vip.findViewById(R.id.lv_vipcenter);
        waitFor(() -> list.getAdapter().getCount() == 5 && list.getChildCount() == 5);
    }

    /**
     * Checks that the WeChat row is shown before clicking the given row. Returns once
     * DRAddVipOrder has reached the server, not once the payment ends.
     */
    private void pay(int row) throws Exception {
        vip.findViewById(R.id.tv_pay).performClick();
        View sheet = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.ll_wxpay).getVisibility());
        sheet.findViewById(row).performClick();
        waitFor(() -> server.requests.contains("DRAddVipOrder.ashx"));
    }

    @Test
    public void listsTheItemsSelectsOneAndAnUnpaidAlipayOrderLeavesTheScreen() throws Exception {
        open();
        // Row 2 starts selected. The two footer texts match the server's Des2 and Des4 for a new
        // user with three free calls.
        assertTrue(list.getChildAt(2).isActivated());
        assertEquals("Calls never expire.", ((TextView) vip.findViewById(R.id.tv_footer_des)).getText().toString());
        assertEquals("You have 3 calls left.", ((TextView) vip.findViewById(R.id.tv_footer_des1)).getText().toString());
        waitFor(() -> server.requests.contains("vip.png"));

        list.performItemClick(list.getChildAt(3), 3, 0);
        waitFor(() -> list.getChildAt(3).isActivated());
        assertFalse(list.getChildAt(2).isActivated());

        pay(R.id.ll_alipay);
        // Gives the payment thread time to get its 6001 answer, then runs the looper once more so
        // that a late finish would be seen.
        Thread.sleep(500);
        waitFor(() -> true);
        assertFalse(vip.isFinishing());
    }

    @Test
    public void aPaidAlipayOrderFinishesWithResultOk() throws Exception {
        PayTask.setPaidForTest(true);
        open();
        pay(R.id.ll_alipay);
        waitFor(vip::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(vip).getResultCode());
        assertEquals(vip.getString(R.string.pay_success), toast());
    }

    @Test
    public void anOrderWhoseMoneyTokenDoesNotMatchStartsNoPayment() throws Exception {
        // This server hashes money tokens with a different secret from the one TestSupport passes.
        // PayTask would still report any signed order as paid, yet the test expects an error toast
        // and the screen to stay open.
        server.stop();
        server = new StandInServer("ANOTHER_CHECKSUM");
        AppConfig.serverUrl = server.url();
        PayTask.setPaidForTest(true);
        open();
        pay(R.id.ll_alipay);
        waitFor(() -> vip.getString(R.string.connct_error).equals(toast()));
        Thread.sleep(500);
        waitFor(() -> true);
        assertFalse(vip.isFinishing());
    }

    @Test
    public void weChatPaySavesTheAppIdSaysWeChatIsMissingAndAnAnswerFinishes() throws Exception {
        open();
        pay(R.id.ll_wxpay);
        waitFor(() -> vip.getString(R.string.wx_not_installed).equals(toast()));
        assertEquals("wxstandin", app.getSharedPreferences("xml_setting", Context.MODE_PRIVATE)
                .getString(AppConfig.wxAppIdKey, ""));
        // errCode 0 is WeChat's success code. The entry activity is expected to finish itself and
        // also finish the VIP screen with RESULT_OK.
        PayResp answer = new PayResp();
        answer.errCode = 0;
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        entry.onResp(answer);
        assertTrue(entry.isFinishing());
        assertTrue(vip.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(vip).getResultCode());
    }
}
