// Stand-in for the Alipay SDK's PayTask (billing is not rebuilt): it answers "not paid"
// (resultStatus 6001) unless a test's own call to setPaidForTest(true) says the next orders are paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile boolean paid;

    public PayTask(Activity activity) {
    }

    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    /**
     * Answers at once, unlike the SDK, which opens Alipay first.
     */
    public String pay(String orderInfo, boolean showLoading) {
        if (paid && orderInfo.contains("&sign=")) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={not paid};result={}";
    }
}
