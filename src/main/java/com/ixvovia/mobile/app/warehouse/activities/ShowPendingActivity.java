/*
 * Lists the box groups that ManifestManager holds as pending for a vehicle, and lets
 * supervisor-approved requests remove the checked groups on the server. The adapter reports taps:
 * onSetChecked toggles a group's check mark, and onOpenPendingGroup opens a dialog listing that
 * group's boxes. The delete button gathers the checked groups, the signature dialog supplies the
 * approving user id and QR data, and a deleteManifest call carrying every box in those groups
 * follows. Success closes the screen. actCount runs once at creation, dropping empty groups and
 * writing the group and box totals into the title.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.adapters.PendingOtPickingGroupAdapter;
import com.ixvovia.mobile.app.warehouse.dialogs.CustomProgressDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.ShowPendingOtpickingDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.SignatureValidationDialog;
import com.ixvovia.mobile.app.warehouse.model.OtPicking;
import com.ixvovia.mobile.app.warehouse.model.OtPickingGroup;
import com.ixvovia.mobile.app.warehouse.utils.ManifestManager;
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

/**
 * Receives check toggles and open requests from the list adapter by row position.
 */
public class ShowPendingActivity extends AppCompatActivity implements PendingOtPickingGroupAdapter.PendingOtPickingGroupListener {

    /**
     * Reassigned in onCreate to the list from ManifestManager. filterListByDeleted rewrites its
     * contents in place, so the adapter built on this same object sees the change.
     */
    private ArrayList<OtPickingGroup> otPickingGroupList;
    private PendingOtPickingGroupAdapter otPickingGroupAdapter;

    private CustomProgressDialog customProgressDialog;

    /**
     * Read from extras, so getExtras() must be non-null. Sent as vehicle_result_id and passed to
     * the group dialog.
     */
    private int vehicle_id;
    /**
     * Defaults to false when the extra is absent; sent with the request and passed to the group
     * dialog.
     */
    private boolean is_manifest;
    private Toolbar mToolbar;
    private TextView textViewTitle;
    private Button buttonDelete;
    private RecyclerView mRecyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pending_otpickingroup_manifest);
        otPickingGroupList = new ArrayList<>();
        vehicle_id = getIntent().getExtras().getInt("vehicle_id");
        is_manifest = getIntent().getBooleanExtra("is_manifest", false);
        otPickingGroupList = ManifestManager.getInstance().getOtPickingGroupList();
        otPickingGroupAdapter = new PendingOtPickingGroupAdapter(this, otPickingGroupList, this);
        customProgressDialog = new CustomProgressDialog();
        textViewTitle=findViewById(R.id.textViewTitle);
        buttonDelete=findViewById(R.id.buttonDelete);
        mRecyclerView=findViewById(R.id.mRecyclerView);
        mToolbar=findViewById(R.id.toolbar);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(otPickingGroupAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only checked groups are gathered; with none checked the click does nothing.
                ArrayList<OtPickingGroup> delete = new ArrayList<>();
                for (OtPickingGroup otPickingGroup : otPickingGroupList) {
                    if (otPickingGroup.getIs_checked()) {
                        delete.add(otPickingGroup);
                    }
                }
                if (delete.size() > 0) {
                    showValidationSignatureDialog(delete);
                }
            }
        });
        actCount();
        setIxvoviaActionBar();
    }

    private void setIxvoviaActionBar() {
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSetChecked(int position) {
        // Flips the flag on the group at the tapped position, then redraws the whole list.
        otPickingGroupList.get(position).setIs_checked(!otPickingGroupList.get(position).getIs_checked());
        otPickingGroupAdapter.notifyDataSetChanged();
    }

    @Override
    public void onOpenPendingGroup(int position) {
        final OtPickingGroup otPickingGroup = otPickingGroupList.get(position);
        // The dialog's onDelete closes this activity instead of refreshing the list.
        ShowPendingOtpickingDialog.newInstance(is_manifest, vehicle_id, otPickingGroup.getOtPickingArrayList(), new ShowPendingOtpickingDialog.OnShowPendingOtpickingDialogListener() {
            @Override
            public void onDelete() {

                finish();
            }
        }).show(getSupportFragmentManager(), "pending");
    }

    /**
     * The parameter holds only the selected groups.
     */
    private void showValidationSignatureDialog(final ArrayList<OtPickingGroup> selectedGroups) {
        // The subtitle shows how many groups are affected, for example "2 grupo(s)". Nothing is
        // sent until onScanData delivers the approving user.
        String message = "Para continuar necesita la aprobación del supervisor.";
        String subtitle = selectedGroups.size() + " grupo(s)";


        SignatureValidationDialog.newInstance(message, subtitle, new SignatureValidationDialog.SignatureDialogListener() {
            @Override
            public void onScanData(final int user_id, final String qr_data) {

                JsonObject data = new JsonObject();

                JsonArray array = new JsonArray();

                // Every box of every selected group becomes one orders entry. For example, groups
                // of 3 and 2 boxes send 5 entries.
                for (OtPickingGroup otPickingGroup : selectedGroups)
                    for (OtPicking otPicking : otPickingGroup.getOtPickingArrayList()) {
                        JsonObject jsonObjectItem = new JsonObject();
                        jsonObjectItem.addProperty("code", otPicking.getCode());
                        jsonObjectItem.addProperty("address_code", otPicking.getAddress_code());
                        jsonObjectItem.addProperty("schema_code", otPicking.getSchema_code());
                        jsonObjectItem.addProperty("complete_code", otPicking.getComplete_code());
                        jsonObjectItem.addProperty("units", otPicking.getUnits());
                        array.add(jsonObjectItem);
                    }

                data.add("orders", array);
                data.addProperty("schema_id", PreferenceUtils.getSchemaId());
                // The approver's id and QR data travel with the vehicle id and the manifest flag,
                // and missing is sent as true.
                data.addProperty("vehicle_result_id", vehicle_id);
                data.addProperty("qr_data", qr_data);
                data.addProperty("validation_user_id", user_id);
                data.addProperty("missing", true);
                data.addProperty("is_manifest", is_manifest);

                customProgressDialog.show(getSupportFragmentManager(), "progress");

                Call<JsonObject> call = ApiUtils.obtenerCliente(ShowPendingActivity.this, true).deleteManifest(PreferenceUtils.getOrganizationId(), data);
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (getApplicationContext() == null) return;
                        customProgressDialog.dismissDialog();
                        // Any 2xx reply closes the screen without reading the body. Other replies
                        // show the error body's message, or for example "Error 404" if none can be
                        // read.
                        if (response.isSuccessful()) {
                            Toast.makeText(getApplicationContext(), "Exito, continúe", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            String error = "Error " + response.code();
                            try {
                                JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                error = jsonObject.getString("message");
                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (getApplicationContext() == null) return;
                        customProgressDialog.dismissDialog();
                        Toast.makeText(getApplicationContext(), "Error de conexión", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).show(getSupportFragmentManager(), "signature");
    }

    /**
     * Empty groups are pruned first, so the totals count only groups with boxes. For example,
     * groups of 3, 0 and 2 boxes give "2 Grupo(s), 5 Caja(s)".
     */
    private void actCount() {
        filterListByDeleted();
        otPickingGroupAdapter.notifyDataSetChanged();

        int count = 0;
        for (OtPickingGroup otPickingGroup : otPickingGroupList) {
            if (otPickingGroup.getOtPickingArrayList() != null && otPickingGroup.getOtPickingArrayList().size() > 0)
                count += otPickingGroup.getOtPickingArrayList().size();
        }

        String title = otPickingGroupList.size() + " Grupo(s), " + count + " Caja(s)";
        textViewTitle.setText(title);
    }

    /**
     * Copies the non-empty groups aside, then clears and refills the same list object instead of
     * assigning a new one.
     */
    private void filterListByDeleted() {
        ArrayList<OtPickingGroup> nonEmptyGroups = new ArrayList<>();

        for (OtPickingGroup otPickingGroup : otPickingGroupList) {
            if (otPickingGroup.getOtPickingArrayList().size() != 0)
                nonEmptyGroups.add(otPickingGroup);
        }

        otPickingGroupList.clear();
        otPickingGroupList.addAll(nonEmptyGroups);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow is handled like the back button.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
