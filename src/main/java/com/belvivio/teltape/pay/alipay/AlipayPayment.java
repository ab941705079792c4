/*
 * Builds Alipay's order string as quoted key="value" pairs joined by &, signs those exact bytes,
 * and appends the URL-encoded signature and the sign type. All building and signing runs on the
 * thread that calls pay(). Only the blocking PayTask call runs on a new thread. Its result string
 * is posted back to the main looper and checked there for status 9000. payCallback is read only
 * when that result arrives, so setting it after pay() has started still works.
 */
package com.belvivio.teltape.pay.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Pays one order with Alipay: builds the order, signs it (RSA, SHA1) with the key the server gave,
 * asks Alipay off the UI thread and reports success on the UI thread.
 */
public class AlipayPayment {
    private final Activity activity;
    private final String privateKey;
    private final String partner;
    private final String seller;
    private final String subject;
    private final String orderId;
    private final String price;
    /**
     * Optional; while it is null, a successful payment reports to no one.
     */
    private AlipayCallback payCallback;

    public interface AlipayCallback {
        void onPaySuccess();
    }

    public AlipayPayment(Activity activity, String privateKey, String partner, String seller, String subject,
            String orderId, String price) {
        this.activity = activity;
        this.privateKey = privateKey;
        this.partner = partner;
        this.seller = seller;
        this.subject = subject;
        this.orderId = orderId;
        this.price = price;
    }

    public void setPayCallback(AlipayCallback payCallback) {
        this.payCallback = payCallback;
    }

    /**
     * Values go between double quotes as given, with no escaping, and subject fills both subject
     * and body. pay() sends this same string ahead of the signature, so its text must not change
     * between signing and sending.
     */
    String buildOrder() {
        return "partner=\"" + partner + "\"&seller_id=\"" + seller + "\"&out_trade_no=\"" + orderId
                + "\"&subject=\"" + subject + "\"&body=\"" + subject + "\"&total_fee=\"" + price
                + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
    }

    /**
     * Decodes the Base64 key into a PKCS#8 RSA private key on every call. It signs the UTF-8 bytes
     * and returns the signature as a single Base64 line. A malformed key throws here, and pay()
     * catches it.
     */
    String sign(String content) throws Exception {
        Signature signature = Signature.getInstance("SHA1WithRSA");
        signature.initSign(KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))));
        signature.update(content.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    public void pay() {
        final String payInfo;
        try {
            String order = buildOrder();
            // The Base64 signature can hold '+', '/' and '=', so it is URL-encoded. It goes after
            // the signed order, which leaves the signed text unchanged.
            payInfo = order + "&sign=\"" + URLEncoder.encode(sign(order), "UTF-8") + "\"&sign_type=\"RSA\"";
        } catch (Exception e) {
            // Any failure in building or signing ends pay() here, with no thread started and no
            // callback made.
            e.printStackTrace();
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // PayTask.pay blocks until the Alipay flow ends, which is why it runs on this
                // thread rather than the UI thread.
                final String result = new PayTask(activity).pay(payInfo, true);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a result that starts with status 9000 counts as paid; every other
                        // status is dropped without a call.
                        if (result.startsWith("resultStatus={9000}") && payCallback != null) {
                            payCallback.onPaySuccess();
                        }
                    }
                });
            }
        }).start();
    }
}
