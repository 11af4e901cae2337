/*
 * Lists the boxes (OtPicking) of an OtPickingGroup through OtPickingAdapter and lets the user
 * delete boxes. The adapter reports a delete tap through onDelete, which opens a yes/no prompt
 * naming the box's complete code. Confirming removes the box from the list and refreshes the rows
 * and the count header. Close reports true and then dismisses; every dismissal also reports false
 * to the listener.
 */
package com.ixvovia.mobile.app.warehouse.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.adapters.OtPickingAdapter;
import com.ixvovia.mobile.app.warehouse.model.OtPicking;
import com.ixvovia.mobile.app.warehouse.model.OtPickingGroup;

import java.util.ArrayList;

public class OtPickingDialog extends DialogFragment implements OtPickingAdapter.OtPickingListener {

    /**
     * These fields are never read.
     */
    private String mTitle, mMessage;
    private OtPickingDialogListener mListener;
    private TextView textViewTitle;
    private Button buttonClose;

    private OtPickingGroup otPickingGroup;
    private ArrayList<OtPicking> otPickingArrayList = new ArrayList<>();
    private OtPickingAdapter otPickingAdapter;

    private RecyclerView mRecyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public static OtPickingDialog newInstance(OtPickingGroup otPickingGroup,
                                              OtPickingDialogListener listener) {
        OtPickingDialog frag = new OtPickingDialog();
        frag.mListener = listener;
        frag.otPickingGroup = otPickingGroup;
        // The rows are read from the group once, when the dialog is created, and deletions change
        // this list.
        frag.otPickingArrayList = otPickingGroup.getOtPickingArrayList();
        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();

        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_otpicking, container, false);
        otPickingAdapter = new OtPickingAdapter(getActivity(), otPickingArrayList, this, true);
        textViewTitle = view.findViewById(R.id.textViewTitle);
        buttonClose = view.findViewById(R.id.buttonClose);

        //Obtener views
        mRecyclerView = view.findViewById(R.id.mRecyclerView);

        //Layout managers
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        //Set adapter
        mRecyclerView.setAdapter(otPickingAdapter);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports true first; the dismissal that follows calls onDismiss, which reports
                // false.
                mListener.onDialogDismiss(true);
                dismissAllowingStateLoss();
            }
        });


        // This runs after the adapter is created, because actCount notifies it.
        actCount();

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mListener.onDialogDismiss(false);
    }

    /**
     * The header compares the current number of rows with the group's total. Deleting one of 4
     * rows with a total of 4 changes "4/4 Caja(s)" to "3/4 Caja(s)". A total of 0 shows only the
     * row count.
     */
    private void actCount() {
        otPickingAdapter.notifyDataSetChanged();

        if (otPickingGroup.getTotal_units() != 0) {
            textViewTitle.setText(otPickingArrayList.size() + "/" + otPickingGroup.getTotal_units() + " Caja(s)");
        } else {
            textViewTitle.setText(otPickingArrayList.size() + " Caja(s)");
        }


    }

    /**
     * The adapter calls this with the position of the row whose delete action was tapped; nothing
     * is removed until the user confirms.
     */
    @Override
    public void onDelete(final int position) {
        showDialogDelete(position);

    }

    private void showDialogDelete(final int position) {
        // The position is captured when the prompt is built, so the list must not change before
        // the answer; the message reads that row's complete code.
        YesNoDialogFragment fragment = YesNoDialogFragment.newInstance("Ixvovia", "¿Esta seguro de eliminar el código " + otPickingArrayList.get(position).getComplete_code() + "?", "Cancelar", "Aceptar", new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {


                // Removing a row shifts every later row down by one. actCount calls
                // notifyDataSetChanged, which rebinds all rows so their positions match again.
                otPickingArrayList.remove(position);
                actCount();
            }

            // Declining leaves the list and the header unchanged.
            @Override
            public void onYesNoDialogNegativeClick() {

            }
        });
        // getFragmentManager returns the manager this dialog is attached to, so the prompt opens
        // beside it and not as a child.
        fragment.show(getFragmentManager(), "yesno");
    }


    /**
     * onDialogDismiss receives true only from the Close button and false from every dismissal.
     */
    public interface OtPickingDialogListener {
        void onDialogDismiss(boolean dismiss);
    }

}
