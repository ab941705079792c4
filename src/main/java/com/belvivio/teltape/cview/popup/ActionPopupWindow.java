/*
 * Full-width, focusable popup of a recording's actions. One click listener is shared by the play,
 * three export and delete entries, so the listener has to tell them apart by view id.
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
 * Bottom sheet of a recording's actions: play, export to WeChat, QQ or any app, delete.
 */
public class ActionPopupWindow extends PopupWindow {

    public ActionPopupWindow(Context context, View.OnClickListener listener) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_c_action, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        for (int id : new int[] { R.id.ll_play, R.id.ll_export_wx, R.id.ll_export_qq, R.id.ll_export_com, R.id.ll_delete }) {
            getContentView().findViewById(id).setOnClickListener(listener);
        }
        // A background drawable, here transparent, is what lets an outside touch dismiss the popup
        // on older platform versions.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
    }
}
