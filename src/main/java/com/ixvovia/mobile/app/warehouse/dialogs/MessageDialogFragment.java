/*
 * Shows a full-width dialog with a title, a message and one accept button. newInstance stores the
 * texts, the cancel flag and the listener in plain fields. onCreate applies the cancel flag,
 * onCreateView puts the texts in the layout, and a tap on accept calls the listener first and then
 * dismisses.
 */
package com.ixvovia.mobile.app.warehouse.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvovia.mobile.app.warehouse.R;

/**
 * Shows a title and a message with an OK button. The listener, when given, is called on OK.
 */
public class MessageDialogFragment extends DialogFragment {

    /**
     * Set only by newInstance; a null title or message is shown as empty text.
     */
    private String mTitle, mMessage;
    private boolean mCancelable;
    private MessageDialogListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this same object through a configuration change, so the fields set by newInstance
        // are still there when the view is rebuilt.
        setRetainInstance(true);
        // Relies on newInstance having already set mCancelable. False stops back presses and
        // outside taps from closing the dialog, so only the button does.
        setCancelable(mCancelable);
    }

    public static MessageDialogFragment newInstance(String title, String message, boolean cancelable,
                                                    MessageDialogListener listener) {
        MessageDialogFragment frag = new MessageDialogFragment();
        frag.mTitle = title;
        frag.mMessage = message;
        frag.mCancelable = cancelable;
        frag.mListener = listener;
        return frag;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Adds the fragment itself with commitAllowingStateLoss, so it can be shown even after the
        // host has saved its state. An IllegalStateException is only logged, and the dialog then
        // simply does not appear.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart because the dialog window exists by then; it spans the screen width and
        // is as tall as its content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        TextView textViewMessage = view.findViewById(R.id.textViewMessage);
        Button buttonAccept = view.findViewById(R.id.buttonAccept);
        textViewTitle.setText(mTitle == null ? "" : mTitle);
        textViewMessage.setText(mMessage == null ? "" : mMessage);

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the dismiss, while the fragment is still attached.
                if (mListener != null)
                    mListener.onDialogPositiveClick(MessageDialogFragment.this);
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    public interface MessageDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
    }
}
