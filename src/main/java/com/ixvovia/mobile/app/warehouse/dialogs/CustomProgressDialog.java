/*
 * Shows a modal loading box with a fixed title and a message that setText can change. show adds
 * the fragment in a transaction that tolerates already-saved state, and dismissDialog closes it
 * the same way. Because the dialog is not cancelable, it stays until code dismisses it.
 * setRetainInstance keeps the instance through configuration changes.
 */
package com.ixvovia.mobile.app.warehouse.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvovia.mobile.app.warehouse.R;

public class CustomProgressDialog extends DialogFragment {
    private TextView mTextViewMessage;

    // commits with state loss allowed so showing after onSaveInstanceState does not crash
    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ise) {
            // If the transaction still throws, the error is logged and the dialog is not shown.
            Log.d("ABSDIALOGFRAG", "Exception", ise);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Back presses and outside taps do not close it; only dismissDialog or a direct dismiss
        // does.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // No root is passed because the builder supplies the container through setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout
                .dialog_custom_progress, null);
        TextView textViewTitle = view.findViewById(R.id.mTextViewTitle);
        textViewTitle.setText("Depotrix");
        mTextViewMessage = view.findViewById(R.id.mTextViewMessage);
        mTextViewMessage.setText("Cargando...");
        builder.setView(view);
        return builder.create();
    }

    public void dismissDialog() {
        dismissAllowingStateLoss();
    }

    /**
     * This only works once onCreateDialog has run, since that is where mTextViewMessage is
     * assigned.
     */
    public void setText(String message){
        mTextViewMessage.setText(message);
    }
}
