/*
 * Shows call log entries, one row each, with the entry's number and its date as year-month-day
 * hour:minute.
 */
package com.belvivio.teltape.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belvivio.teltape.R;
import com.belvivio.teltape.adapter.base.BaseListAdapter;
import com.belvivio.teltape.cbean.CallLogInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CallLogAdapter extends BaseListAdapter<CallLogInfo> {

    public CallLogAdapter(Context context, List<CallLogInfo> data) {
        super(context, data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_c_call_log;
    }

    /**
     * The date is read as milliseconds since the epoch, since it goes to new Date(long). Each row
     * gets a new formatter in the device's default locale and time zone, so the shown hour follows
     * the phone's zone.
     */
    @Override
    protected void bindView(View view, CallLogInfo item, int position) {
        ((TextView) view.findViewById(R.id.tv_number)).setText(item.getNumber());
        ((TextView) view.findViewById(R.id.tv_time)).setText(
                new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(item.getDate())));
    }
}
