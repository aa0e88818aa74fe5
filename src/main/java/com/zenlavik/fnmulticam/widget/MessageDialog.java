/*
 * Builds a dialog in code: a vertical layout holding a message text and, below it, a row that the
 * button setters append to. Each setter goes through addButton, which gives the button its
 * framework id and a click handler. That handler calls the listener with the dialog and the
 * DialogInterface constant, then closes the dialog if asked to.
 */
package com.zenlavik.fnmulticam.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A plain dialog with a message and up to two buttons. The positive button has the id
 * android.R.id.button1 and the negative one android.R.id.button2.
 */
public class MessageDialog extends Dialog {

    public interface DialogClickListener {
        void onClick(MessageDialog messageDialog, int which);
    }

    private final TextView messageView;
    private final LinearLayout buttons;

    public MessageDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding of 16 density-independent pixels converted to screen pixels: at density 2.0 this
        // is 32 px, cut to an int.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        messageView = new TextView(context);
        root.addView(messageView);
        // A LinearLayout is horizontal by default, so buttons sit side by side in the order their
        // setters were called.
        buttons = new LinearLayout(context);
        root.addView(buttons);
        setContentView(root);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setMessageGravity(int gravity) {
        messageView.setGravity(gravity);
    }

    /**
     * Each call appends one more button; nothing replaces a button added before.
     */
    public void setPositiveButton(CharSequence text, DialogClickListener listener, boolean dismiss) {
        addButton(android.R.id.button1, DialogInterface.BUTTON_POSITIVE, text, listener, dismiss);
    }

    public void setNegativeButton(CharSequence text, DialogClickListener listener, boolean dismiss) {
        addButton(android.R.id.button2, DialogInterface.BUTTON_NEGATIVE, text, listener, dismiss);
    }

    /**
     * The listener, if any, gets the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. With dismiss
     * set, the dialog closes after the listener returns.
     */
    private void addButton(int id, final int which, CharSequence text, final DialogClickListener listener, final boolean dismiss) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(MessageDialog.this, which);
                }
                // Dismissing only after the listener lets it still read the dialog's views while
                // it runs.
                if (dismiss) {
                    dismiss();
                }
            }
        });
        buttons.addView(button);
    }
}
