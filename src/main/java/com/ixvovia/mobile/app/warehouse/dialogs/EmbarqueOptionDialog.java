package com.ixvovia.mobile.app.warehouse.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixvovia.mobile.app.warehouse.R;

/**
 * Offers three actions as buttons and reports which one was pressed by its view id.
 */
public class EmbarqueOptionDialog extends DialogFragment implements View.OnClickListener {

    private OnTransferListener listener;

    @Override
    public void onStart() {
        super.onStart();
        // Sets the window to full width once the dialog window exists.
        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The listener is held only in a field and is not saved with the fragment state, so a dialog
     * recreated by the system has none and its buttons only close it.
     */
    public static EmbarqueOptionDialog newInstance(OnTransferListener listener) {
        EmbarqueOptionDialog f = new EmbarqueOptionDialog();
        f.listener = listener;
        return f;
    }

    // passes the id of the pressed button to the listener
    @Override
    public void onClick(View v) {
        if (this.listener != null)
            this.listener.OnClick(v.getId());
        dismissAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_transfer_options, container, false);
        Button buttonGenerateOT = view.findViewById(R.id.buttonGenerateOT);
        Button buttonLoadContainer = view.findViewById(R.id.buttonLoadContainer);
        Button buttonTLoadPieces = view.findViewById(R.id.buttonTLoadPieces);
        // These three buttons are the only views given this handler, so the reported id is always
        // one of their ids.
        buttonGenerateOT.setOnClickListener(this);
        buttonLoadContainer.setOnClickListener(this);
        buttonTLoadPieces.setOnClickListener(this);
        return view;
    }

    public interface OnTransferListener {
        void OnClick(int id);
    }
}
