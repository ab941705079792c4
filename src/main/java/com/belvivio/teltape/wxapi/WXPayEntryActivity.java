/*
 * Passes the intent WeChat delivers to the SDK, which calls onResp, and then closes at once. Only
 * a reply of the pay type with ERR_OK calls the static callback held by WxPayHelper. Cancels and
 * errors close the screen without any call.
 */
package com.belvivio.teltape.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belvivio.teltape.wxpay.WxPayHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Started by WeChat with the answer to a payment; a successful one calls WxPayHelper's PayCallback.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same app id that WxPayHelper registers, read from the same preferences entry.
        api = WXAPIFactory.createWXAPI(this, WxPayHelper.getAppId(this));
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest reply when this activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && resp.errCode == BaseResp.ErrCode.ERR_OK
                && WxPayHelper.getPayCallback() != null) {
            WxPayHelper.getPayCallback().onPayDone();
        }
        finish();
    }
}
