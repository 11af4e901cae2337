/*
 * Shows a menu of three buttons: master reception, load reception and open container. One click
 * handler serves all three buttons; it passes the clicked view's id to the listener and then
 * closes the dialog. The caller tells the choice apart by comparing that id against the three
 * button ids in the layout.
 */
package com.ixvovia.mobile.app.warehouse.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.ixvovia.mobile.app.warehouse.R;

public class ReceptionsDialog extends DialogFragment implements View.OnClickListener {

    private OnReceptionListener listener;

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public interface OnReceptionListener {
        void OnClick(int id);
    }


    /**
     * The listener is stored directly rather than in arguments, and this class does not retain its
     * instance.
     */
    public static ReceptionsDialog newInstance(OnReceptionListener listener) {
        ReceptionsDialog frag = new ReceptionsDialog();
        frag.listener = listener;
        return frag;
    }

    @Override
    public void onClick(View v) {
        // The listener runs before the dismiss, so it receives the id while the dialog is still
        // attached.
        listener.OnClick(v.getId());
        dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_receptions, container, false);
        Button buttonReceptionMaster = view.findViewById(R.id.buttonReceptionMaster);
        Button buttonReceptionLoad = view.findViewById(R.id.buttonReceptionLoad);
        Button buttonOpenContainer = view.findViewById(R.id.buttonOpenContainer);
        buttonReceptionMaster.setOnClickListener(this);
        buttonReceptionLoad.setOnClickListener(this);
        buttonOpenContainer.setOnClickListener(this);
        return view;
    }
}
