/*
 * Shows message-board posts, one row each, with the post's content and its post time as the text
 * the bean holds.
 */
package com.belvivio.teltape.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belvivio.teltape.R;
import com.belvivio.teltape.adapter.base.BaseListAdapter;
import com.belvivio.teltape.cbean.MsgBoardInfo;

import java.util.List;

public class MessageAdapter extends BaseListAdapter<MsgBoardInfo> {

    public MessageAdapter(Context context, List<MsgBoardInfo> data) {
        super(context, data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_c_message;
    }

    @Override
    protected void bindView(View view, MsgBoardInfo item, int position) {
        ((TextView) view.findViewById(R.id.tv_content)).setText(item.getContent());
        ((TextView) view.findViewById(R.id.tv_time)).setText(item.getPostTime());
    }
}
