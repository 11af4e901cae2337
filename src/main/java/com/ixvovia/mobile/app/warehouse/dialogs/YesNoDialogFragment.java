/*
 * Shows a full-width dialog with a title, a message and two buttons whose captions the caller
 * sets. newInstance stores all texts and the listener in plain fields, and onCreateView puts them
 * in the layout. Each button calls its listener method before dismissing; the positive call
 * receives this dialog, the negative one receives nothing.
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
 * Question with a negative and a positive button. It is not cancelable, so one of the two
 * listener calls always follows.
 */
public class YesNoDialogFragment extends DialogFragment {

    /**
     * Set only by newInstance. A null title or message is shown as empty text, while the button
     * captions go to setText as they are.
     */
    private String mTitle, mMessage, mNegativeText, mPositiveText;
    private YesNoDialogListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object through configuration changes, so the fields and listener set by
        // newInstance are not lost.
        setRetainInstance(true);
        // Fixed here, unlike MessageDialogFragment's flag, so a caller cannot make this dialog
        // cancelable.
        setCancelable(false);
    }

    public static YesNoDialogFragment newInstance(String title, String message, String negativeText,
                                                  String positiveText, YesNoDialogListener listener) {
        YesNoDialogFragment frag = new YesNoDialogFragment();
        frag.mTitle = title;
        frag.mMessage = message;
        frag.mNegativeText = negativeText;
        frag.mPositiveText = positiveText;
        frag.mListener = listener;
        return frag;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commitAllowingStateLoss lets the dialog be added even after the host saved its state. An
        // IllegalStateException is logged, and the dialog is simply not shown.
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
        // In onStart the dialog window exists; it is stretched to the full width and sized to its
        // content's height.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_yes_no, container, false);
        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        TextView textViewMessage = view.findViewById(R.id.textViewMessage);
        Button buttonNegative = view.findViewById(R.id.buttonNegative);
        Button buttonPositive = view.findViewById(R.id.buttonPositive);
        textViewTitle.setText(mTitle == null ? "" : mTitle);
        textViewMessage.setText(mMessage == null ? "" : mMessage);
        buttonNegative.setText(mNegativeText);
        buttonPositive.setText(mPositiveText);

        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the button only closes the dialog.
                if (mListener != null)
                    mListener.onYesNoDialogNegativeClick();
                dismissAllowingStateLoss();
            }
        });

        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so the dialog it receives is still attached.
                if (mListener != null)
                    mListener.onYesNoDialogPositiveClick(YesNoDialogFragment.this);
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    public interface YesNoDialogListener {
        void onYesNoDialogPositiveClick(DialogFragment dialog);

        void onYesNoDialogNegativeClick();
    }
}
