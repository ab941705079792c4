/*
 * Shows VIP purchase options with title and price, and marks one chosen row as activated so the
 * row layout can style the selection.
 */
package com.belvivio.teltape.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belvivio.teltape.R;
import com.belvivio.teltape.adapter.base.BaseListAdapter;
import com.belvivio.teltape.cbean.VipBuyInfo;

import java.util.List;

public class VipItemAdapter extends BaseListAdapter<VipBuyInfo> {
    /**
     * Position of the activated row. The start value -1 matches no row, so nothing is marked.
     */
    private int selected = -1;

    public VipItemAdapter(Context context, List<VipBuyInfo> data) {
        super(context, data);
    }

    /**
     * Redraws all rows so the old row loses the activated state and the new one gains it. A
     * position outside the list marks nothing.
     */
    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_c_vip;
    }

    @Override
    protected void bindView(View view, VipBuyInfo item, int position) {
        ((TextView) view.findViewById(R.id.tv_title)).setText(item.getVipTitle());
        ((TextView) view.findViewById(R.id.tv_price)).setText(context.getString(R.string.str_price, item.getPrice()));
        // Set on every bind, to true or false, because a recycled row would otherwise keep an
        // earlier row's state.
        view.setActivated(position == selected);
    }
}
