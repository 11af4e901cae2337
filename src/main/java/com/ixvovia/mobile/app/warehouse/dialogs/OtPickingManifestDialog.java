/*
 * Shows the boxes of one picking group in a list and lets the user remove them one at a time, each
 * removal gated by a supervisor signature. newInstance hands the group's list to the fragment, and
 * the adapter is then built on that same list object, so a removal made after a successful server
 * call changes both the rows on screen and the list the adapter reads. A removal runs in a fixed
 * order: a yes/no confirmation, then a signature validation dialog, then a request posted through
 * deleteManifest. The scanned QR data and the user id from the signature dialog go into the
 * request body. After a successful response, actCount refreshes the list and the box counter in
 * the title, and the listener hears about every dismissal.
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
import com.ixvovia.mobile.app.warehouse.adapters.OtPickingAdapter;
import com.ixvovia.mobile.app.warehouse.model.OtPicking;
import com.ixvovia.mobile.app.warehouse.model.OtPickingGroup;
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

public class OtPickingManifestDialog extends DialogFragment implements OtPickingAdapter.OtPickingListener {
    private String mTitle, mMessage;
    private OtPickingManifestDialogListener mListener;
    private OtPickingAdapter otPickingAdapter;
    private CustomProgressDialog customProgressDialog;
    private TextView textViewTitle;
    private Button buttonCancel;
    private ArrayList<OtPicking> otPickingArrayList = new ArrayList<>();
    private RecyclerView mRecyclerView;
    /**
     * Sent as vehicle_result_id in each delete request.
     */
    private int vehicle_id;
    /**
     * Supplies the total units shown after the slash in the title, and the list of boxes.
     */
    private OtPickingGroup otPickingGroup;

    public interface OtPickingManifestDialogListener {
        void onDialogDismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the listener, list and ids set
        // directly in newInstance are not lost; none of them are stored in an arguments bundle.
        setRetainInstance(true);
    }

    public static OtPickingManifestDialog newInstance(int vehicle_id, OtPickingGroup otPickingGroup, OtPickingManifestDialogListener mListener) {
        OtPickingManifestDialog frag = new OtPickingManifestDialog();
        frag.mListener = mListener;
        frag.vehicle_id = vehicle_id;
        frag.otPickingGroup = otPickingGroup;
        // The delete callback removes items from the list object returned here, and onCreateView
        // gives that same object to the adapter.
        frag.otPickingArrayList = otPickingGroup.getOtPickingArrayList();
        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists only once the dialog starts, so its size is set here: full width, and
        // a height that wraps the content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_otpicking_manifest, container, false);
        // Passing this as the listener routes row delete taps to onDelete.
        otPickingAdapter = new OtPickingAdapter(getActivity(), otPickingArrayList, this,false);
        customProgressDialog = new CustomProgressDialog();
        textViewTitle = view.findViewById(R.id.textViewTitle);
        buttonCancel = view.findViewById(R.id.buttonCancel);
        mRecyclerView = view.findViewById(R.id.mRecyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(otPickingAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        // Cancel tells the listener, then dismisses with state loss allowed so that a dismiss
        // after the host saved its state does not throw.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDialogDismiss();
                dismissAllowingStateLoss();
            }
        });
        // Sets the initial counter text before the view is shown.
        actCount();
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including back press and the cancel button path.
        mListener.onDialogDismiss();
    }

    @Override
    public void onDelete(int position) {
        // Deletion is not immediate; it needs a confirmation and then a signature.
        showDialogDelete(position);

    }

    private void showDialogDelete(final int position) {
        YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.newInstance("Ixvovia", "¿Esta seguro de eliminar el código "+otPickingArrayList.get(position).getComplete_code()+"?", "Cancelar", "Aceptar", new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                // The position is captured when the confirmation opens and is used again later to
                // remove that same index.
                showValidationSignatureDialog(otPickingArrayList.get(position), position);
            }

            @Override
            public void onYesNoDialogNegativeClick() {

            }
        });
        yesNoDialogFragment.show(getFragmentManager(), "yesno");
    }


    private void showValidationSignatureDialog(final OtPicking otPicking, final int position) {
        // Once the supervisor's scan yields a user id and QR data, a request for this one box is
        // built and sent.
        SignatureValidationDialog signatureValidationDialog = SignatureValidationDialog.newInstance("Para continuar necesita la aprobación del supervisor.", otPicking.getComplete_code(), new SignatureValidationDialog.SignatureDialogListener() {
            @Override
            public void onScanData(int user_id, String qr_data) {

                // The body holds an orders array with a single entry, plus schema_id,
                // vehicle_result_id, qr_data, validation_user_id, and missing set to false.
                JsonObject jsonObject = new JsonObject();
                JsonArray orders = new JsonArray();
                JsonObject orderPacked= new JsonObject();
                orderPacked.addProperty("code", otPicking.getCode());
                orderPacked.addProperty("address_code", otPicking.getAddress_code());
                orderPacked.addProperty("schema_code", otPicking.getSchema_code());
                orderPacked.addProperty("complete_code", otPicking.getComplete_code());
                orderPacked.addProperty("units", otPicking.getUnits());

                orders.add(orderPacked);
                jsonObject.add("orders", orders);
                jsonObject.addProperty("schema_id", PreferenceUtils.getSchemaId());
                jsonObject.addProperty("vehicle_result_id", vehicle_id);
                jsonObject.addProperty("qr_data", qr_data);
                jsonObject.addProperty("validation_user_id", user_id);
                jsonObject.addProperty("missing", false);

                // The progress dialog is shown before enqueueing, and both callbacks close it.
                customProgressDialog.show(getFragmentManager(), "progress");
                Call<JsonObject> call = ApiUtils.obtenerCliente(getActivity(), true).deleteManifest(PreferenceUtils.getOrganizationId(), jsonObject);
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // If the fragment has been detached by the time the response arrives, the
                        // callback returns before touching any UI.
                        if (getActivity() == null) return;
                        customProgressDialog.dismissDialog();
                        if (response.isSuccessful()) {
                            // The item is removed only after the server accepts. For example, with
                            // 5 boxes and 10 total units, removing index 2 leaves 4 boxes and the
                            // title reads "4/10 Caja(s)".
                            otPickingArrayList.remove(position);
                            actCount();
                        } else {
                            // The message starts as the HTTP code, such as "Error 500". It is
                            // replaced by the server's "message" field only when the error body
                            // parses as JSON with that key; otherwise the code text is kept.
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
        // The full adapter refresh covers both the first display and a removal at any index.
        otPickingAdapter.notifyDataSetChanged();
        // A total of 0 is treated as unknown, so only the current count is shown, for example "3
        // Caja(s)".
        if(otPickingGroup.getTotal_units()!= 0){
            textViewTitle.setText(otPickingArrayList.size()+"/"+otPickingGroup.getTotal_units()+" Caja(s)");
        }else{
            textViewTitle.setText(otPickingArrayList.size()+" Caja(s)");
        }
    }
}
