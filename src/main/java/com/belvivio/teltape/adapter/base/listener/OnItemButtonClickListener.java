package com.belvivio.teltape.adapter.base.listener;

import android.view.View;

/**
 * Click on a button inside a list row: the button, the row, the row's data index and its item.
 */
public interface OnItemButtonClickListener {
    /**
     * object is the item bound when the row was last drawn; cast it to the adapter's item type.
     */
    void onItemButtonClick(View view, View parentView, Integer position, Object object);
}
