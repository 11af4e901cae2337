/*
 * Lets the user pick a product line from a spinner filled by a server request for the organization
 * stored in preferences. onCreateView inflates the view, wires the accept button and starts the
 * request; the callback fills productLines and sets the spinner adapter, or closes the dialog on
 * any error. The spinner holds a placeholder first, so spinner position p maps to productLines
 * index p - 1, and accept hands that line to the listener and closes. Each newly created view
 * sends a fresh request.
 */
package com.ixvovia.mobile.app.warehouse.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.model.ProductLine;
import com.ixvovia.mobile.app.warehouse.model.ProductLinesResponse;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChooseProductLineDialog extends DialogFragment {

    private ChooseProductLineDialogListener mListener;
    /**
     * Null until the first successful response; its indices match spinner positions shifted down
     * by one.
     */
    private ArrayList<ProductLine> productLines;
    private String mTitle, mMessage;
    private Spinner spinner;
    private Button buttonAccept;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object, with mListener and productLines, through configuration changes
        // instead of building a new one.
        setRetainInstance(true);
    }

    /**
     * The listener is kept only in a field, not in the fragment arguments, so a dialog the system
     * restores after process death has none and accept only closes it.
     */
    public static ChooseProductLineDialog newInstance(ChooseProductLineDialogListener mListener) {
        ChooseProductLineDialog f = new ChooseProductLineDialog();
        f.mListener = mListener;
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.dialog_select_product_line,container,false);
        spinner = view.findViewById(R.id.spinnerSchema);
        buttonAccept = view.findViewById(R.id.buttonAccept);
        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position 0 is the placeholder entry; no position means the list is not loaded yet
                if(spinner.getSelectedItemPosition() <= 0){
                    Toast.makeText(getActivity(), "Debe seleccionar una linea de producto", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Example: lines [L1, L2] give spinner entries [placeholder, L1, L2]; picking
                // position 2 passes productLines.get(1), which is L2.
                if (mListener != null)
                    mListener.onDialogPositiveClick(productLines.get(spinner.getSelectedItemPosition()-1));
                // Closing with state loss allowed avoids an exception when the host has already
                // saved its state.
                dismissAllowingStateLoss();
            }
        });

        // The request is sent each time the view is created, so a recreated view reloads the list.
        getProductLines();

        return view;
    }

    private void getProductLines(){
        ApiUtils.obtenerCliente(getActivity(),true).getProductLines(PreferenceUtils.getOrganizationId()).enqueue(new Callback<ProductLinesResponse>() {
            @Override
            public void onResponse(Call<ProductLinesResponse> call, Response<ProductLinesResponse> response) {
                // The reply can arrive after the dialog has left its activity; returning early
                // keeps the callback from touching a detached fragment.
                if(getActivity() == null){
                    return;
                }
                if(response.isSuccessful() && response.body() != null){
                    // A new list is built on each reply. If the server sends no lines, the spinner
                    // holds only the placeholder and accept keeps showing the toast.
                    productLines = new ArrayList<>();
                    productLines.addAll(response.body().getProduct_lines());
                    spinner.setAdapter(getAdapterForSpinner(productLines));
                }else{
                    // An unsuccessful status or a missing body closes the dialog without a
                    // message.
                    dismissAllowingStateLoss();
                }
            }

            @Override
            public void onFailure(Call<ProductLinesResponse> call, Throwable t) {
                if(getActivity() == null){
                    return;
                }
                // A network failure also closes the dialog without a message.
                dismissAllowingStateLoss();
            }
        });
    }

    public ArrayAdapter<String> getAdapterForSpinner(ArrayList<ProductLine> productLines) {
        ArrayList<String> spinnerArray = new ArrayList<>();
        // The placeholder at index 0 is why every lookup subtracts one from the spinner position.
        spinnerArray.add(getString(R.string.choose));
        for(int i = 0; i < productLines.size(); i++){
            // A line with a null name is shown by its id instead.
            spinnerArray.add(productLines.get(i).getLine() == null ? String.valueOf(productLines.get(i).getId()) : productLines.get(i).getLine());
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        return spinnerArrayAdapter;

    }


    public interface ChooseProductLineDialogListener {
        void onDialogPositiveClick(ProductLine productLine);
    }


}
