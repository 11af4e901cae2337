/*
 * Runs a reception screen where box labels are read from a hardware scanner broadcast, the camera
 * scanner, or the text field, and each one is reported to the server through `receiveOrder`. Every
 * input path ends in `validateCode`. It parses the label, rejects codes already present in
 * `otPickingGroupList`, and passes new ones to `validateStatus`. When the server accepts a label,
 * `validateStatus` adds it to an existing group or puts a new group at the top of the list.
 * `actCount` then drops empty groups, gives the list to the adapter and refreshes the group and
 * box totals. The list lives only in this activity, so leaving the screen or restarting it
 * discards every group.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.CxpBarCode.DataEditing;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.adapters.OtPickingGroupAdapter;
import com.ixvovia.mobile.app.warehouse.dialogs.CustomProgressDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.OtPickingDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.SignatureValidationDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.YesNoDialogFragment;
import com.ixvovia.mobile.app.warehouse.model.OtPicking;
import com.ixvovia.mobile.app.warehouse.model.OtPickingGroup;
import com.ixvovia.mobile.app.warehouse.utils.OTHelper;
import com.ixvovia.mobile.app.warehouse.utils.MessageResponseHelper;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives delete and open requests from the group adapter, and decoded codes from the
 * `DataEditing` scanner receiver.
 */
public class ReceptionActivity extends AppCompatActivity implements OtPickingGroupAdapter.OtPickingListener,
        DataEditing.OnfinishScannerListener{

    private static final String TAG = "ReceptionActivity";
    /**
     * Holds the groups of accepted labels, newest first. The adapter renders and filters this same
     * list, and `actCount` rebuilds it in place.
     */
    private ArrayList<OtPickingGroup> otPickingGroupList = new ArrayList<>();
    private OtPickingGroupAdapter otPickingGroupAdapter;

    /**
     * One dialog instance is shown before each server call and dismissed in both the success and
     * failure callbacks.
     */
    private CustomProgressDialog customProgressDialog;

    private Toolbar mToolbar;
    private TextView textViewTitle;
    private TextView mTextViewName;
    private EditText mEditTextOt;
    private ImageButton mButtonAdd;
    private ImageButton mButtonCamera;
    private TextView textViewCount;
    private RecyclerView mRecyclerView;
    private Button buttonFinish;
    private SearchView searchView;


    /**
     * Created on first resume and reused, so the same receiver object is always the one registered
     * and unregistered.
     */
    private DataEditing dataEditing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reception);

        // The caller must pass a "name" extra, which becomes the header title; the toolbar's own
        // title is blanked in `setIxvoviaActionBar`.
        String name = getIntent().getExtras().getString("name");

        customProgressDialog = new CustomProgressDialog();

        mToolbar = findViewById(R.id.toolbar);
        textViewTitle = findViewById(R.id.textViewTitle);
        textViewTitle.setText(name);

        mTextViewName = findViewById(R.id.mTextViewName);
        mEditTextOt = findViewById(R.id.mEditTextOt);
        mButtonAdd = findViewById(R.id.mButtonAdd);
        mButtonCamera = findViewById(R.id.mButtonCamera);
        textViewCount = findViewById(R.id.textViewCount);
        mRecyclerView = findViewById(R.id.mRecyclerView);
        buttonFinish = findViewById(R.id.buttonFinish);

        searchView = findViewById(R.id.searchView);

        // The adapter gets the same `ArrayList` instance, so groups added later are visible to it
        // once `actCount` calls `setlist`.
        otPickingGroupAdapter = new OtPickingGroupAdapter(this, otPickingGroupList, this, false);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(otPickingGroupAdapter);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        mTextViewName.setText(String.format("%s", PreferenceUtils.getFullName()));

        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Pressing the add button and pressing Enter in the field both run the same
                // validation on the trimmed text.
                validateCode(mEditTextOt.getText().toString().trim());

            }
        });

        mEditTextOt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key-down of Enter is consumed, so each Enter press submits the code
                // once.
                if((keyEvent.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)){

                    validateCode(mEditTextOt.getText().toString().trim());

                    return true;
                }
                return false;
            }
        });

        mButtonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The camera scanner starts only when the permission is already held; otherwise
                // the permission is requested with code 1, which `onRequestPermissionsResult`
                // matches.
                if (ActivityCompat.checkSelfPermission(ReceptionActivity.this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){

                    IntentIntegrator integrator = new IntentIntegrator(ReceptionActivity.this);
                    integrator.setOrientationLocked(true);
                    integrator.initiateScan();

                } else {

                    ActivityCompat.requestPermissions(ReceptionActivity.this, new String[]{Manifest.permission.CAMERA}, 1);

                }

            }
        });

        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Filtering runs on every keystroke; submit returns false and adds no behaviour of its
        // own.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                filterOrderList(newText);
                return true;
            }
        });

        // Expands the search field when the user taps anywhere on the collapsed view, not only on
        // its icon.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setIconified(false);
            }
        });

        // Runs with the empty list so the counter shows zero groups and zero boxes from the start.
        actCount();

        setIxvoviaActionBar();

    }

    private void filterOrderList(String query){

        // Delegates to the adapter's `Filter`, so the visible rows narrow while
        // `otPickingGroupList` itself stays complete.
        otPickingGroupAdapter.getFilter().filter(query);

    }

    /**
     * Offers a choice between restarting this screen through `setDefaultView` and closing it.
     */
    private void askContinue() {

        YesNoDialogFragment yesNoDialog = YesNoDialogFragment.newInstance(
                getString(R.string.title_dialog_ixvovia),
                "¿Desea continuar con otro proceso de escaneo?",
                "Salir",
                "Aceptar",
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        setDefaultView();
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {

                        finish();
                    }
                });
        yesNoDialog.show(getSupportFragmentManager(), "yesno");
    }

    /**
     * Resets the screen by finishing this instance and relaunching it with the same intent, so the
     * "name" extra is kept while all groups are lost.
     */
    private void setDefaultView(){
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Entry point shared by the add button, Enter, the camera result and the hardware scanner.
     * Empty input is ignored silently.
     */
    private void validateCode(String complete_code){

        if(complete_code.isEmpty()){

            return;
        }

        // Shows the raw input in the field first, so a scanned value is visible even when it is
        // then rejected as invalid.
        mEditTextOt.setText(complete_code);

        // A null result means the text is not a recognised label, and the user is shown the
        // invalid-code toast.
        OtPicking otPicking = OTHelper.getOtPicking(complete_code, PreferenceUtils.getIsTransfer());

        if (otPicking != null){

            // The field is overwritten with the parsed picking's complete code. Only codes that
            // the duplicate check does not find in any existing group reach the server.
            mEditTextOt.setText(otPicking.getComplete_code());

            // Validamos que no sea un codigo añadido anteriormente
            if(!OTHelper.checkIsDuplicatedInGroups(otPicking, otPickingGroupList)){

                validateStatus(otPicking);

            } else {

                Toast.makeText(this, "La etiqueta "+ otPicking.getComplete_code()+" ya fue insertada.",
                        Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(this, "Código invalido.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports one label to the server and, only when the response is successful and carries
     * `success` true, merges it into the local groups.
     */
    private void validateStatus(OtPicking otPicking){

        customProgressDialog.show(getSupportFragmentManager(), "progress");

        // The payload is `{"orders":[{code, address_code, schema_code, complete_code, units,
        // qr_data}], "schema_id": ...}`, so the array always holds exactly one order.
        JsonObject jsonObject = new JsonObject();
        JsonArray jsonArray = new JsonArray();
        JsonObject order = new JsonObject();
        order.addProperty("code", otPicking.getCode());
        order.addProperty("address_code", otPicking.getAddress_code());
        order.addProperty("schema_code", otPicking.getSchema_code());
        order.addProperty("complete_code", otPicking.getComplete_code());
        order.addProperty("units", otPicking.getUnits());
        order.addProperty("qr_data", otPicking.getQr_data());
        jsonArray.add(order);

        jsonObject.add("orders", jsonArray);
        jsonObject.addProperty("schema_id", PreferenceUtils.getSchemaId());


        // The organization id from preferences is sent as a separate argument to `receiveOrder`.
        // The call runs asynchronously and its callbacks update the views.
        Call<JsonObject> call = ApiUtils.obtenerCliente(this, true).receiveOrder(
                PreferenceUtils.getOrganizationId(), jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                customProgressDialog.dismissDialog();

                // For an HTTP error, the toast shows "Error <code>" unless the error body parses
                // as JSON with a "message" field, which then replaces it.
                if (!response.isSuccessful()){

                    String error = "Error " + response.code();
                    try {
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        error = jObjError.getString("message");
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }

                    Toast.makeText(ReceptionActivity.this, error, Toast.LENGTH_SHORT).show();

                } else if (response.body().get("success").getAsBoolean()){


                    // The server's `address_1` replaces the address parsed from the label, but
                    // only when both `data` and that field are non-null.
                    if(!response.body().get("data").isJsonNull() &&
                            !response.body().get("data").getAsJsonObject().get("address_1").isJsonNull()){

                        otPicking.setAddress(
                                response.body().get("data").getAsJsonObject().get("address_1").getAsString());
                    }

                    // Each of these defaults stays in place when `data` or the matching field is
                    // JSON null. For example, a null position leaves `position` null and `units`
                    // stays 0.
                    Integer position = null;
                    String postal_code_zone = null;
                    int units = 0;
                    String vehicle_code = null;

                    if(!response.body().get("data").isJsonNull()) {


                        if(!response.body().get("data").getAsJsonObject().get("units").isJsonNull()){
                            units = response.body().get("data").getAsJsonObject().get("units").getAsInt();
                        }

                        if(!response.body().get("data").getAsJsonObject().get("vehicle_code").isJsonNull()){
                            vehicle_code = response.body().get("data").getAsJsonObject().get("vehicle_code").getAsString();
                        }

                        if(!response.body().get("data").getAsJsonObject().get("position").isJsonNull()){
                            position = response.body().get("data").getAsJsonObject().get("position").getAsInt();
                        }

                        if(!response.body().get("data").getAsJsonObject().get("postal_code_zone").isJsonNull()){
                            postal_code_zone = response.body().get("data").getAsJsonObject().get("postal_code_zone").getAsString();
                        }
                    }

                    // A null result means no existing group matches this picking, so a new group
                    // is created below.
                    OtPickingGroup otPickingGroup = OTHelper.getOtPickingGroup(otPicking, otPickingGroupList);

                    if (otPickingGroup != null){

                        // A label joining a group takes the group's address. Any `address_1` just
                        // set from the response is overwritten by it.
                        otPicking.setAddress(otPickingGroup.getAddress());
                        otPickingGroup.getOtPickingArrayList().add(otPicking);
                        // These three values come from the latest response and replace the group's
                        // previous ones, including with null when the response lacks them.
                        otPickingGroup.setVehicle_code(vehicle_code);
                        otPickingGroup.setPosition(position);
                        otPickingGroup.setPostal_code_zone(postal_code_zone);

                    } else{

                        // The server's `units` value is used only when a group is created; later
                        // labels in the group never change it.
                        otPickingGroup = new OtPickingGroup(otPicking.getAddress_code(),
                                otPicking.getSchema_code(),
                                otPicking.getCode(),
                                units);

                        otPickingGroup.setAddress(otPicking.getAddress());
                        otPickingGroup.getOtPickingArrayList().add(otPicking);
                        otPickingGroup.setVehicle_code(vehicle_code);
                        otPickingGroup.setPosition(position);
                        otPickingGroup.setPostal_code_zone(postal_code_zone);
                        // New groups go to index 0, and scrolling to position 0 brings the newest
                        // group into view.
                        otPickingGroupList.add(0, otPickingGroup);
                    }

                    mEditTextOt.setText("");
                    mRecyclerView.smoothScrollToPosition(0);
                    actCount();
                    Toast.makeText(ReceptionActivity.this, "Exito, continúe.", Toast.LENGTH_SHORT).show();

                } else {

                    Toast.makeText(ReceptionActivity.this, MessageResponseHelper.getResponseMessage(response.code(), response.body()), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                customProgressDialog.dismissDialog();
                Toast.makeText(ReceptionActivity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setIxvoviaActionBar(){

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");

        }
    }

    /**
     * First drops empty groups, then gives the list to the adapter and counts boxes across all
     * groups. For example, groups holding 3 and 1 labels show "2 Grupo(s), 4 Caja(s)".
     */
    private void actCount(){

        filterListByDeleted();
        otPickingGroupAdapter.setlist(otPickingGroupList);

        int nElements = 0;

        for(OtPickingGroup otPickingGroup: otPickingGroupList){


            if(otPickingGroup.getOtPickingArrayList() != null){
                if(otPickingGroup.getOtPickingArrayList().size() > 0){
                    nElements += otPickingGroup.getOtPickingArrayList().size();
                }
            }
        }

        textViewCount.setText(otPickingGroupList.size() + " Grupo(s), "+nElements+" Caja(s)");
    }

    /**
     * Rebuilds `otPickingGroupList` in place rather than replacing it, so the adapter and every
     * other holder of the reference keep seeing the same list object.
     */
    private void filterListByDeleted(){

        ArrayList<OtPickingGroup> otPickingGroups = new ArrayList<>();

        for(OtPickingGroup otPickingGroup: otPickingGroupList){

            if(otPickingGroup.getOtPickingArrayList().size() != 0){

                otPickingGroups.add(otPickingGroup);
            }
        }

        otPickingGroupList.clear();
        otPickingGroupList.addAll(otPickingGroups);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The hardware scanner receiver is registered only while the activity is in the
        // foreground; `onPause` unregisters it.
        registerScanner();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterScanner();
    }

    private void registerScanner(){

        if(dataEditing == null) {

            dataEditing = new DataEditing(this, false);
        }
        // Only broadcasts with the `DataEditing.ACTION_BARCODE_DATA` action reach the receiver,
        // which was built with this activity as its listener.
        registerReceiver(dataEditing, new IntentFilter(DataEditing.ACTION_BARCODE_DATA));
    }

    private void unregisterScanner(){

        // The null check lets the activity pause safely even if the receiver was never created.
        if(dataEditing != null)

            unregisterReceiver(dataEditing);
    }

    /**
     * Callback from `DataEditing` with a decoded hardware scan; it follows the same path as typed
     * input.
     */
    @Override
    public void finishScanner(String code) {

        validateCode(code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // `parseActivityResult` returns null for results that are not from the camera scanner;
        // those are passed on to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (result != null) {
            // A cancelled camera scan has null contents and is ignored without any message.
            if (result.getContents() != null) {

                validateCode(result.getContents());

            }
        } else {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 matches the camera request. When the permission is granted, clicking the camera
        // button again starts the scan without a second tap.
        if (requestCode == 1 && grantResults.length > 0){

            if (grantResults[0] != PackageManager.PERMISSION_GRANTED){

                Toast.makeText(this, "Habilite permisos para continuar.", Toast.LENGTH_SHORT).show();

            }else {
                mButtonCamera.performClick();
            }

        }
    }

    @Override
    public void onBackPressed() {

        // Leaving with any groups listed first asks for confirmation; an empty list exits at once.
        if(otPickingGroupList.size() > 0) askUserToLeave();
        else super.onBackPressed();
    }

    private void askUserToLeave() {

        YesNoDialogFragment yesNoDialog = YesNoDialogFragment.newInstance(
                getString(R.string.dialog_title_warning),
                "Está en medio de una operación.\n¿Desea salir?",
                getString(R.string.cancel),
                getString(R.string.accept),
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {

                        // Calls the superclass directly, so leaving does not run this override
                        // again and does not show the prompt a second time.
                        ReceptionActivity.super.onBackPressed();

                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {

                    }
                });
        yesNoDialog.show(getSupportFragmentManager(), "yesno");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){

            // The home arrow is routed through `onBackPressed`, so it gets the same leave
            // confirmation as the system back key.
            case R.id.action_enable_field:

                checkSignatureSupervisorEnableManual();

                break;
            case android.R.id.home:

                onBackPressed();

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Delete requests from a row always go through a confirmation dialog that shows the group's
     * code and label count.
     */
    @Override
    public void onDelete(OtPickingGroup otPickingGroup, int position) {

        showDialogDelete(position);

    }

    /**
     * Shows the group's labels in a dialog. Its dismiss callback does nothing, so this screen's
     * list and counter are not refreshed after it closes.
     */
    @Override
    public void onOpenGroup(OtPickingGroup otPickingGroup, int position) {

        OtPickingDialog otPickingDialog = OtPickingDialog.newInstance(
                otPickingGroup,
                new OtPickingDialog.OtPickingDialogListener() {
                    @Override
                    public void onDialogDismiss(boolean changed) {

                    }
                });
        otPickingDialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * The dialog text reads the group at `position` when it is built, and the same index is
     * removed when the user confirms.
     */
    private void showDialogDelete(int position){

        YesNoDialogFragment yesNoDialog = YesNoDialogFragment.newInstance(
                "Ixvovia",
                "¿Esta seguro de eliminar el código "+otPickingGroupList.get(position).getCode()+"?\n" +
                        "Total: "+otPickingGroupList.get(position).getOtPickingArrayList().size(),
                "Cancelar", "Aceptar",
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {

                        // Calling `actCount` after removal refreshes the adapter and the totals.
                        otPickingGroupList.remove(position);
                        actCount();
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {

                    }
                });

        yesNoDialog.show(getSupportFragmentManager(), "yesno");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(
                R.menu.menu__module_common,menu
        );
        return super.onCreateOptionsMenu(menu);
    }

    private void checkSignatureSupervisorEnableManual() {


        // If manual entry is already enabled, this only shows a toast. Otherwise a supervisor
        // signature dialog must report a scan first.
        if(mEditTextOt.isEnabled()){

            Toast.makeText(this, "Ingreso manual habilitado.", Toast.LENGTH_SHORT).show();

        } else {

            SignatureValidationDialog signatureValidationDialog = SignatureValidationDialog.newInstance(
                    "Habilitar ingreso manual de códigos, para continuar necesita la aprobación del supervisor.",
                    "", new SignatureValidationDialog.SignatureDialogListener() {
                        @Override
                        public void onScanData(int action, String data) {

                            // Any `onScanData` callback enables the field; the action and data
                            // values it passes are not checked.
                            mEditTextOt.setEnabled(true);
                            Toast.makeText(ReceptionActivity.this, "Ingreso manual habilitado.", Toast.LENGTH_SHORT).show();

                        }
                    });

            signatureValidationDialog.show(getSupportFragmentManager(), "signature");

        }
    }
}
