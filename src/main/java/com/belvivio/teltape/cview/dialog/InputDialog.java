/*
 * Shows a dialog whose only view is an edit field filled with the given text; confirm passes the
 * field's text to the callback, and cancel just closes. setup must be called before the dialog is
 * shown, because onCreateDialog builds everything from the context, text and callback it stored.
 */
package com.belvivio.teltape.cview.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.belvivio.teltape.R;

/**
 * Dialog with one text field; confirm hands its text to the callback.
 */
public class InputDialog extends DialogFragment {
    private Context context;
    private String text;
    private InputCallback callback;

    public interface InputCallback {
        void onConfirm(String text);
    }

    public void setup(Context context, String text, InputCallback callback) {
        this.context = context;
        this.text = text;
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(context);
        input.setText(text);
        return new AlertDialog.Builder(context)
                .setView(input)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the field at the moment of the tap, so the text as edited is
                        // passed, not the starting text.
                        callback.onConfirm(input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.str_cancel, null)
                .create();
    }
}
