/*
 * Lists pending boxes with a checked state, lets the user toggle rows, and deletes all checked
 * boxes in a single request after a supervisor signature. onSetChecked flips is_checked on the
 * shared list items. The delete button collects the checked items in list order and opens the
 * signature dialog. The scanned data is then sent through deleteManifest with missing set to true
 * and the is_manifest flag passed to newInstance. On success, the listener's onDelete runs and the
 * dialog closes; on an error response, the server's message is shown in a toast.
 */
package com.ixvovia.mobile.app.warehouse.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.adapters.PendingOtPickingAdapter;
import com.ixvovia.mobile.app.warehouse.model.OtPicking;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShowPendingOtpickingDialog extends DialogFragment implements PendingOtPickingAdapter.PendingOtPickingListener {
    private String mTitle, mMessage;
    private OnShowPendingOtpickingDialogListener mListener;
    private PendingOtPickingAdapter otPickingAdapter;
    private CustomProgressDialog customProgressDialog;
    private TextView textViewTitle;
    private Button buttonDelete;
    private ArrayList<OtPicking> otPickingArrayList = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private int vehicle_id;
    /**
     * Forwarded unchanged as is_manifest in the request body.
     */
    private boolean is_manifest;

    public interface OnShowPendingOtpickingDialogListener {
        void onDelete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public static ShowPendingOtpickingDialog newInstance(boolean is_manifest, int vehicle_id, ArrayList<OtPicking> otPickingArrayList, OnShowPendingOtpickingDialogListener mListener) {
        ShowPendingOtpickingDialog frag = new ShowPendingOtpickingDialog();
        frag.mListener = mListener;
        frag.vehicle_id = vehicle_id;
        // The caller's list is stored by reference, so toggling changes is_checked on the caller's
        // own objects.
        frag.otPickingArrayList = otPickingArrayList;
        frag.is_manifest= is_manifest;

        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pending_otpicking_delete, container, false);
        // Passing this routes row toggles to onSetChecked.
        otPickingAdapter = new PendingOtPickingAdapter(getActivity(), otPickingArrayList, this);
        customProgressDialog = new CustomProgressDialog();
        textViewTitle = view.findViewById(R.id.textViewTitle);
        buttonDelete = view.findViewById(R.id.buttonDelete);
        mRecyclerView = view.findViewById(R.id.mRecyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(otPickingAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        // Builds the checked subset in list order; if nothing is checked, the tap does nothing.
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<OtPicking> otPickingArrayListChecked = new ArrayList<>();
                for(OtPicking otPicking: otPickingArrayList){
                    if(otPicking.getIs_checked()){
                        otPickingArrayListChecked.add(otPicking);
                    }
                }
                if(otPickingArrayListChecked.size()>0){
                    showValidationSignatureDialog(otPickingArrayListChecked);
                }
            }
        });

        actCount();
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onSetChecked(int position) {
        // Flips the flag of one row, for example from false to true. The full refresh then redraws
        // every row.
        otPickingArrayList.get(position).setIs_checked(!otPickingArrayList.get(position).getIs_checked());
        otPickingAdapter.notifyDataSetChanged();
    }

    /**
     * The parameter holds the checked subset only.
     */
    private void showValidationSignatureDialog(final ArrayList<OtPicking> otPickingArrayListChecked) {

        // The subtitle shows the number of checked boxes, for example "3 cajas(s)".
        SignatureValidationDialog signatureValidationDialog = SignatureValidationDialog.newInstance("Para continuar necesita la aprobación del supervisor.", otPickingArrayListChecked.size()+" cajas(s)", new SignatureValidationDialog.SignatureDialogListener() {
            @Override
            public void onScanData(int user_id, String qr_data) {

                JsonObject jsonObject = new JsonObject();
                JsonArray orders = new JsonArray();
                // Adds one order entry per checked box, with the same five fields the single-box
                // delete sends.
                for(OtPicking otPicking: otPickingArrayListChecked){
                    JsonObject orderPacked= new JsonObject();
                    orderPacked.addProperty("code", otPicking.getCode());
                    orderPacked.addProperty("address_code", otPicking.getAddress_code());
                    orderPacked.addProperty("schema_code", otPicking.getSchema_code());
                    orderPacked.addProperty("complete_code", otPicking.getComplete_code());
                    orderPacked.addProperty("units", otPicking.getUnits());
                    orders.add(orderPacked);
                }
                jsonObject.add("orders", orders);
                jsonObject.addProperty("schema_id", PreferenceUtils.getSchemaId());
                jsonObject.addProperty("vehicle_result_id", vehicle_id);
                jsonObject.addProperty("qr_data", qr_data);
                jsonObject.addProperty("validation_user_id", user_id);
                // missing is true here, unlike the single-box manifest delete, which sends false.
                jsonObject.addProperty("missing", true);
                jsonObject.addProperty("is_manifest", is_manifest);

                customProgressDialog.show(getFragmentManager(), "progress");
                Call<JsonObject> call = ApiUtils.obtenerCliente(getActivity(), true).deleteManifest(PreferenceUtils.getOrganizationId(), jsonObject);
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Returns early if the fragment was detached before the response arrived.
                        if (getActivity() == null) return;
                        customProgressDialog.dismissDialog();
                        // On success the local list is not changed, and the checked items keep
                        // is_checked set to true.
                        if (response.isSuccessful()) {
                            Toast.makeText(getActivity(), "Exito, continúe", Toast.LENGTH_SHORT).show();
                            mListener.onDelete();
                            dismissAllowingStateLoss();
                        } else {
                            // Starts from the HTTP code text and switches to the server's
                            // "message" field only when the error body parses as JSON with that
                            // key.
                            String msg = "Error "+response.code();
                            try {
                                JSONObject errorResponse = new JSONObject(response.errorBody().string());
                                msg = errorResponse.getString("message");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // A network failure only hides the progress dialog and shows no message.
                        if (getActivity() == null) return;
                        customProgressDialog.dismissDialog();
                    }
                });
            }
        });
        signatureValidationDialog.show(getFragmentManager(), "signature");

    }

    private void actCount() {
        otPickingAdapter.notifyDataSetChanged();
        // The counter shows the size of the whole list, not the number of checked boxes.
        textViewTitle.setText(otPickingArrayList.size()+" Caja(s)");
    }
}
