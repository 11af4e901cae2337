/*
 * Lists the boxes (OtPicking) of an OtPickingGroup through OtEmbarque2Adapter, with a header that
 * shows how many boxes there are. Tapping a row's register-phone action starts
 * RegisterPhoneImageActivity with that box and the product line, and remembers the row position.
 * When that activity returns RESULT_OK, the codes it returns are stored on the remembered box, the
 * box is marked as having a phone image, and the list is refreshed. Close reports true and then
 * dismisses; every dismissal also reports false, so Close produces two callbacks.
 */
package com.ixvovia.mobile.app.warehouse.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.ixvovia.mobile.app.warehouse.activities.RegisterPhoneImageActivity;
import com.ixvovia.mobile.app.warehouse.adapters.OtEmbarque2Adapter;
import com.ixvovia.mobile.app.warehouse.model.OtPicking;
import com.ixvovia.mobile.app.warehouse.model.OtPickingGroup;

import java.util.ArrayList;

public class OtPicking2Dialog extends DialogFragment implements OtEmbarque2Adapter.OtEmbarque2Listener {

    /**
     * This tells onActivityResult that a result belongs to this launch; results with other codes
     * are left to super.
     */
    private static final int REQUEST_CODE_REGISTER_PHONE = 200;

    private String mTitle, mMessage;
    private OtPickingDialogListener mListener;
    private TextView textViewTitle;
    private Button buttonClose;

    private OtPickingGroup otPickingGroup;
    private ArrayList<OtPicking> otPickingArrayList = new ArrayList<>();
    private OtEmbarque2Adapter adapter;

    private RecyclerView mRecyclerView;
    private String product_line;

    /**
     * This is the row of the last launch of the register activity. Only one launch is tracked, so
     * a second launch before the first returns would overwrite it.
     */
    private int currentPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public static OtPicking2Dialog newInstance(OtPickingGroup otPickingGroup,
                                               String product_line,
                                               OtPickingDialogListener listener) {
        OtPicking2Dialog frag = new OtPicking2Dialog();
        frag.mListener = listener;
        frag.otPickingGroup = otPickingGroup;
        // The rows are read from the group once, when the dialog is created.
        frag.otPickingArrayList = otPickingGroup.getOtPickingArrayList();
        frag.product_line = product_line;
        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();

        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ot_picking2, container, false);
        // The adapter needs the list and this dialog as its listener before it is attached to the
        // RecyclerView below.
        adapter = new OtEmbarque2Adapter(getActivity(), otPickingArrayList, this);
        textViewTitle = view.findViewById(R.id.textViewTitle);
        buttonClose = view.findViewById(R.id.buttonClose);

        //Obtener views
        mRecyclerView = view.findViewById(R.id.mRecyclerView);

        //Layout managers
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        //Set adapter
        mRecyclerView.setAdapter(adapter);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports true before dismissing; the dismissal then triggers onDismiss, which
                // reports false.
                mListener.onDialogDismiss(true);
                dismissAllowingStateLoss();
            }
        });


        // This must run after the adapter exists, because actCount notifies it.
        actCount();

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Every way of closing reaches this, including the back key and the Close button.
        mListener.onDialogDismiss(false);
    }

    /**
     * With 3 boxes and a total of 5 units the header reads "3/5 Caja(s)". A total of 0 shows only
     * "3 Caja(s)".
     */
    private void actCount() {
        adapter.notifyDataSetChanged();

        if (otPickingGroup.getTotal_units() != 0) {
            textViewTitle.setText(otPickingArrayList.size() + "/" + otPickingGroup.getTotal_units() + " Caja(s)");
        } else {
            textViewTitle.setText(otPickingArrayList.size() + " Caja(s)");
        }


    }


    public interface OtPickingDialogListener {
        void onDialogDismiss(boolean dismiss);
    }

    @Override
    public void onClickRegisterPhone(int position) {
        Intent intent = new Intent(getActivity(), RegisterPhoneImageActivity.class);
        // putExtra takes an object only through its Parcelable or Serializable overloads, so the
        // box travels in one of those forms.
        intent.putExtra("item", otPickingArrayList.get(position));
        intent.putExtra("product_line", product_line);
        startActivityForResult(intent, REQUEST_CODE_REGISTER_PHONE);
        currentPosition = position;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled result or a foreign request code changes nothing, and super is called in
        // every case.
        if (requestCode == REQUEST_CODE_REGISTER_PHONE && resultCode == Activity.RESULT_OK) {
            ArrayList<String> codes = data.getStringArrayListExtra("codes");
            setImageUploaded(codes);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This writes to the row at currentPosition, so the list must not have been reordered or
     * shrunk since the launch.
     */
    private void setImageUploaded(ArrayList<String> codes) {
        otPickingArrayList.get(currentPosition).setHas_phone_image(true);
        otPickingArrayList.get(currentPosition).setPhone_codes(codes);
        adapter.notifyDataSetChanged();
    }
}
