/*
 * Shows recordings with their local name and post time. A recording that is not marked ready shows
 * its post time inside the not-ready string instead.
 */
package com.belvivio.teltape.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belvivio.teltape.R;
import com.belvivio.teltape.adapter.base.BaseListAdapter;
import com.belvivio.teltape.cbean.DialRecordingInfo;

import java.util.List;

public class RecordingAdapter extends BaseListAdapter<DialRecordingInfo> {

    public RecordingAdapter(Context context, List<DialRecordingInfo> data) {
        super(context, data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_c_recording;
    }

    /**
     * Only isOK == 1 counts as ready. Any other value, such as 0, passes the post time as the
     * format argument of str_not_ready.
     */
    @Override
    protected void bindView(View view, DialRecordingInfo item, int position) {
        ((TextView) view.findViewById(R.id.tv_name)).setText(item.getLocalName());
        ((TextView) view.findViewById(R.id.tv_time)).setText(item.getIsOK() == 1 ? item.getPostTime()
                : context.getString(R.string.str_not_ready, item.getPostTime()));
    }
}
