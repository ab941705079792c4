/*
 * Fills a WeChat PayReq for a prepay order and signs it. The six signed fields are sorted by key
 * in a TreeMap and joined as key=value&, then key= and the merchant key are appended. The MD5 of
 * that text in upper-case hex becomes the sign. pay() optionally checks that WeChat is installed,
 * registers the app id and sends the request. The outcome comes back later through the static
 * PayCallback, so one callback serves the whole app and the last one set wins.
 */
package com.belvivio.teltape.wxpay;

import android.app.Activity;
import android.content.Context;

import com.belvivio.teltape.R;
import com.belvivio.teltape.capplication.AppConfig;
import com.belvivio.teltape.util.UiUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Pays one order with WeChat: builds and signs a PayReq for the app id saved under wxAppIdKey and
 * sends it to WeChat, whose answer reaches PayCallback through WXPayEntryActivity.
 */
public class WxPayHelper {
    /**
     * Static so that the separate WeChat entry activity can reach it; it stays set until it is
     * replaced.
     */
    private static PayCallback payCallback;
    private final Activity activity;
    private final String partner;
    private final String key;
    private final String body;
    private final String orderId;
    private final String totalFee;
    private final boolean checkInstalled;

    public interface PayCallback {
        void onPayDone();
    }

    public static void setPayCallback(PayCallback callback) {
        payCallback = callback;
    }

    public static PayCallback getPayCallback() {
        return payCallback;
    }

    public WxPayHelper(Activity activity, String partner, String key, String body, String orderId, String totalFee,
            boolean checkInstalled) {
        this.activity = activity;
        this.partner = partner;
        this.key = key;
        this.body = body;
        this.orderId = orderId;
        this.totalFee = totalFee;
        this.checkInstalled = checkInstalled;
    }

    public static String getAppId(Context context) {
        // Empty when nothing has been saved under wxAppIdKey.
        return context.getSharedPreferences("xml_setting", Context.MODE_PRIVATE).getString(AppConfig.wxAppIdKey, "");
    }

    PayReq buildRequest() throws Exception {
        PayReq req = new PayReq();
        req.appId = getAppId(activity);
        req.partnerId = partner;
        req.prepayId = orderId;
        req.packageValue = "Sign=WXPay";
        // 32 hex characters: a random UUID with its four dashes removed.
        req.nonceStr = UUID.randomUUID().toString().replace("-", "");
        // Seconds since the epoch, not milliseconds.
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        // extData goes along with the request but is not one of the signed fields.
        req.extData = body + "|" + totalFee;
        // TreeMap sorts by key, so the signed text always lists appid, noncestr, package,
        // partnerid, prepayid and timestamp in that order.
        Map<String, String> fields = new TreeMap<>();
        fields.put("appid", req.appId);
        fields.put("noncestr", req.nonceStr);
        fields.put("package", req.packageValue);
        fields.put("partnerid", req.partnerId);
        fields.put("prepayid", req.prepayId);
        fields.put("timestamp", req.timeStamp);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            text.append(field.getKey()).append('=').append(field.getValue()).append('&');
        }
        text.append("key=").append(key);
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"));
        // Signum 1 reads the digest as a positive number, and %032X pads it to 32 upper-case hex
        // digits. A digest that begins with zero bytes therefore keeps its leading zeros.
        req.sign = String.format("%032X", new BigInteger(1, digest));
        return req;
    }

    /**
     * Sends the request; false when WeChat cannot take it.
     */
    public boolean pay() {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, getAppId(activity));
        // When checkInstalled is false, no toast is shown and the request is sent anyway.
        if (checkInstalled && !api.isWXAppInstalled()) {
            UiUtil.showToastById(activity, R.string.wx_not_installed);
            return false;
        }
        try {
            api.registerApp(getAppId(activity));
            // True only means WeChat accepted the request; whether payment succeeded arrives later
            // in WXPayEntryActivity.
            return api.sendReq(buildRequest());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
