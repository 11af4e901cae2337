/*
 * Shows a dialog that asks for a single text observation and returns it, trimmed, to the listener.
 * Accept refuses an empty or whitespace-only entry with an error on the field and keeps the dialog
 * open. Cancel closes without calling the listener.
 */
package com.ixvovia.mobile.app.warehouse.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixvovia.mobile.app.warehouse.R;

public class MarkNotArrivedMasterDialog extends DialogFragment {

    private OnMarkNorArrivedListener listener;

    //Views
    private Button buttonAccept, buttonCancel;
    private EditText editText;
    private TextView textViewDate;

    /**
     * The listener is held only in a field, so it must not be null, because Accept calls it
     * without a check.
     */
    public static MarkNotArrivedMasterDialog newInstance(OnMarkNorArrivedListener listener) {
        MarkNotArrivedMasterDialog dialog = new MarkNotArrivedMasterDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart because the dialog window exists by then; this makes the dialog full
        // width and as tall as its content.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_not_arrived_master, container, false);

        buttonAccept = view.findViewById(R.id.buttonAccept);
        buttonCancel = view.findViewById(R.id.buttonCancel);
        editText = view.findViewById(R.id.editText);
        textViewDate = view.findViewById(R.id.textViewDate);

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming first means that "   " counts as empty and shows the error instead of
                // sending a blank observation.
                if (editText.getText().toString().trim().isEmpty()) {
                    editText.setError("Debe insertar el codigo");
                    return;
                }

                // The trimmed text is the one sent, so "  late  " reaches the listener as "late".
                String observation = editText.getText().toString().trim();
                listener.onFinish(observation);
                dismissAllowingStateLoss();
            }
        });

        // Cancel dismisses without a callback, so the caller learns nothing about the cancel.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        return view;
    }

    public interface OnMarkNorArrivedListener {
        void onFinish(String observation);
    }

}
