/*
 * Full-width, focusable popup for choosing a payment method. The Alipay and WeChat entries share
 * one click listener, which tells them apart by view id. The WeChat entry is hidden unless the
 * flag is exactly 1; for example, 0 or 2 hide it.
 */
package com.belvivio.teltape.cview.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.belvivio.teltape.R;

/**
 * Bottom sheet to choose the payment: Alipay, and WeChat when the server's flag is 1.
 */
public class VipPayDialog extends PopupWindow {

    public VipPayDialog(Context context, int wxPayFlag, View.OnClickListener listener) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_c_vip_pay, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        getContentView().findViewById(R.id.ll_alipay).setOnClickListener(listener);
        View wxPay = getContentView().findViewById(R.id.ll_wxpay);
        wxPay.setOnClickListener(listener);
        // GONE rather than INVISIBLE, so the hidden entry takes no space.
        wxPay.setVisibility(wxPayFlag == 1 ? View.VISIBLE : View.GONE);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
    }
}
