/*
 * Collects picking labels for one product line and checks each one with the server before listing
 * it. Codes arrive from four places: typing and then the add button or Enter, a hardware scanner
 * broadcast delivered through DataEditing, or a camera scan. All of them go to validateCode. That
 * method parses the code with OTHelper and rejects duplicates, and validateOrder then posts the
 * code to produceOrder. Accepted labels are grouped in otPickingGroupList. The adapter shows that
 * list, actCount tidies and counts it, and the back navigation asks for confirmation while it is
 * non-empty. The scanner receiver must be registered in onResume and released in onPause.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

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
 * Receives scanner results through finishScanner and list row actions through onDelete and
 * onOpenGroup; both lead back into the same validation and counting methods.
 */
public class ScanPickingActivity extends AppCompatActivity implements DataEditing.OnfinishScannerListener,
        OtPickingGroupAdapter.OtPickingListener {

    private static final String TAG = "ScanPickingActivity";
    private TextView textViewTitle;
    private Toolbar mToolbar;
    private TextView mTextViewName;
    private EditText mEditTextOt;
    private ImageButton mButtonAdd;
    private ImageButton mButtonCamera;
    private TextView textViewCount;
    private RecyclerView mRecyclerView;
    private Button buttonFinish;
    private CustomProgressDialog customProgressDialog;
    private DataEditing dataEditing;
    /**
     * The single list instance shared with the adapter. Groups are mutated in place, and new
     * groups are inserted at index 0, so the newest group is shown first.
     */
    private ArrayList<OtPickingGroup> otPickingGroupList = new ArrayList<>();
    private OtPickingGroupAdapter otPickingGroupAdapter;

    private SearchView searchView;

    /**
     * Read from the launch extras, shown in the title, and sent as "custom_2" with every order
     * posted to the server.
     */
    private String product_line;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_picking);
        customProgressDialog = new CustomProgressDialog();
        textViewTitle = findViewById(R.id.textViewTitle);
        mToolbar = findViewById(R.id.toolbar);
        mTextViewName = findViewById(R.id.mTextViewName);
        mEditTextOt = findViewById(R.id.mEditTextOt);
        mButtonAdd = findViewById(R.id.mButtonAdd);
        mButtonCamera = findViewById(R.id.mButtonCamera);
        textViewCount = findViewById(R.id.textViewCount);
        mRecyclerView = findViewById(R.id.mRecyclerView);
        buttonFinish = findViewById(R.id.buttonFinish);
        searchView = findViewById(R.id.searchView);
        // The launching intent must carry extras with "product_line" and "name", because
        // getExtras() is dereferenced directly.
        product_line = getIntent().getExtras().getString("product_line");
        String actionName = getIntent().getExtras().getString("name");

        otPickingGroupAdapter = new OtPickingGroupAdapter(this, otPickingGroupList, this, false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(otPickingGroupAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));


        mTextViewName.setText(String.format("%s", PreferenceUtils.getFullName()));
        textViewTitle.setText(actionName + " - " + product_line);



        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateCode(mEditTextOt.getText().toString().trim());


            }
        });


        mEditTextOt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter triggers validation, so one press does not validate
                // twice (once on down and once on up); consuming it also keeps Enter out of the
                // field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    validateCode(mEditTextOt.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        mButtonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1 must match the check in onRequestPermissionsResult, which clicks
                // this button again once the permission is granted.
                if (ActivityCompat.checkSelfPermission(ScanPickingActivity.this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ScanPickingActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                    return;
                }

                IntentIntegrator integrator = new IntentIntegrator(ScanPickingActivity.this);
                integrator.setOrientationLocked(true);
                integrator.initiateScan();
            }
        });

        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAction();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering goes through the adapter's Filter, so otPickingGroupList itself is
                // never reduced by a search.
                filterOrderList(s);
                return true;
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click anywhere on the search view expands it, not only a click on its icon.
                searchView.setIconified(false);
            }
        });

        // Called before any scan so the counter starts at "0 Grupo(s), 0 Caja(s)" instead of the
        // layout text.
        actCount();
        setIxvoviaActionBar();
    }

    /**
     * When manual entry is already on, only a toast is shown. Otherwise a supervisor signature
     * dialog opens, and any successful scan in it enables the field; the returned userId and
     * qrData are not used.
     */
    private void checkSignatureSupervisorEnableManual() {
        if (mEditTextOt.isEnabled()) {
            Toast.makeText(ScanPickingActivity.this, "Ingreso manual habilitado.", Toast.LENGTH_SHORT).show();
        } else {
            SignatureValidationDialog.newInstance("Habilitar ingreso manual de códigos, para continuar necesita la aprobación del supervisor.",
                    "", new SignatureValidationDialog.SignatureDialogListener() {
                        @Override
                        public void onScanData(int userId, String qrData) {
                            mEditTextOt.setEnabled(true);
                            Toast.makeText(ScanPickingActivity.this, "Ingreso manual habilitado.", Toast.LENGTH_SHORT).show();
                        }
                    }).show(getSupportFragmentManager(), "signature");
        }
    }

    private void filterOrderList(String text) {
        otPickingGroupAdapter.getFilter().filter(text);
    }

    /**
     * Closes the screen directly, without the confirmation that the back navigation asks for.
     */
    private void finishAction() {
        finish();
    }


    private void askContinue() {
        YesNoDialogFragment.newInstance(getString(R.string.title_dialog_ixvovia),
                "¿Desea continuar con otro proceso de escaneo?", "Salir",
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
                }).show(getSupportFragmentManager(), "yesno");
    }

    /**
     * Restarts this screen with the same launch intent, which drops every collected group and the
     * typed text.
     */
    private void setDefaultView() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }


    /**
     * Blank input is ignored. Otherwise the raw code is echoed into the field so scanner and
     * camera input is visible. It is then replaced by the parsed complete code, or rejected with
     * "Código invalido." when parsing returns null. A code already present in any group is
     * reported instead of being sent again.
     */
    private void validateCode(String code) {

        if (code.isEmpty()) {
            return;
        }

        mEditTextOt.setText(code);

        OtPicking otPicking = OTHelper.getOtPicking(code, false);
        if (otPicking != null) {
            mEditTextOt.setText(otPicking.getComplete_code());
            boolean duplicated = OTHelper.checkIsDuplicatedInGroups(otPicking, otPickingGroupList);
            if (!duplicated) {
                validateOrder(otPicking);
            } else {
                Toast.makeText(this, "La etiqueta " + otPicking.getComplete_code() + " ya fue insertada.", Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(this, "Código invalido.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Sends exactly one order per request, as {"orders":[{code, address_code, schema_code,
     * complete_code, units, custom_2, qr_data}], "schema_id": ...}, for the organization held in
     * preferences.
     */
    private void validateOrder(OtPicking otPicking) {
        JsonObject parameters = new JsonObject();
        JsonArray orders = new JsonArray();
        JsonObject order = new JsonObject();
        order.addProperty("code", otPicking.getCode());
        order.addProperty("address_code", otPicking.getAddress_code());
        order.addProperty("schema_code", otPicking.getSchema_code());
        order.addProperty("complete_code", otPicking.getComplete_code());
        order.addProperty("units", otPicking.getUnits());
        order.addProperty("custom_2", product_line);
        order.addProperty("qr_data", otPicking.getQr_data());
        orders.add(order);
        parameters.add("orders", orders);
        parameters.addProperty("schema_id", PreferenceUtils.getSchemaId());

        // The progress dialog is dismissed as the first step of both onResponse and onFailure, so
        // every outcome closes it.
        customProgressDialog.show(getSupportFragmentManager(),"progress");
        Call<JsonObject> call = ApiUtils.obtenerCliente(this, true).produceOrder(PreferenceUtils.getOrganizationId(), parameters);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                // An HTTP success with an empty body falls to the error branch below, just like a
                // non-2xx status.
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject jsonObject = response.body();

                    // The server's own "success" flag decides acceptance; when it is false,
                    // MessageResponseHelper builds the text from the status code and the body.
                    if (jsonObject.get("success").getAsBoolean()) {
                        if(!jsonObject.get("data").isJsonNull()){
                            // The server address is copied onto the picking only when both "data"
                            // and "address_1" are present and non-null.
                            if( !jsonObject.get("data").getAsJsonObject().get("address_1").isJsonNull()){
                                otPicking.setAddress(jsonObject.get("data").getAsJsonObject().get("address_1").getAsString());
                            }

                        }
                        // The unit count defaults to 0 when "data" or "units" is null, and it is
                        // used only when a new group is created below.
                        int units = 0;
                        if(!jsonObject.get("data").isJsonNull()) {
                            if (!jsonObject.get("data").getAsJsonObject().get("units").isJsonNull()) {
                                units = jsonObject.get("data").getAsJsonObject().get("units").getAsInt();
                            }
                        }
                        // When a matching group already exists, the picking takes that group's
                        // address and overrides any address_1 just received, so every member of a
                        // group shows the same address.
                        OtPickingGroup otPickingGroup = OTHelper.getOtPickingGroup(otPicking, otPickingGroupList);
                        if(otPickingGroup!=null){
                            otPicking.setAddress(otPickingGroup.getAddress());
                            otPickingGroup.getOtPickingArrayList().add(otPicking);
                        }else{
                            // A new group is keyed by address code, schema code and code. It is
                            // placed at index 0, and that placement is why the list scrolls to
                            // position 0 afterwards.
                            otPickingGroup = new OtPickingGroup(otPicking.getAddress_code(),
                                    otPicking.getSchema_code(),
                                    otPicking.getCode(),
                                    units);
                            otPickingGroup.setAddress(otPicking.getAddress());
                            otPickingGroup.getOtPickingArrayList().add(otPicking);
                            otPickingGroupList.add(0,otPickingGroup);
                        }

                        // The field is cleared only after a success, so a rejected code stays
                        // visible for the user to correct.
                        mEditTextOt.setText("");
                        mRecyclerView.smoothScrollToPosition(0);
                        actCount();

                        Toast.makeText(ScanPickingActivity.this, "Exito, continúe.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ScanPickingActivity.this, MessageResponseHelper.getResponseMessage(response.code(), jsonObject), Toast.LENGTH_SHORT).show();
                    }


                } else {
                    // Falls back to "Error <status>", for example "Error 500". If the error body
                    // is JSON with a "message" field, that text is shown instead; parse or read
                    // failures keep the fallback.
                    String message = "Error " + response.code();
                    try {
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        message = jsonObject.getString("message");
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }


                    Toast.makeText(ScanPickingActivity.this, message, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                customProgressDialog.dismissDialog();
                Toast.makeText(ScanPickingActivity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setIxvoviaActionBar() {

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
    }


    /**
     * Drops empty groups, passes the list back to the adapter and sums the boxes of all groups.
     * For example, groups holding 3 and 2 boxes give "2 Grupo(s), 5 Caja(s)".
     */
    private void actCount() {

        filterListByDeleted();
        otPickingGroupAdapter.setlist(otPickingGroupList);
        int count = 0;
        for(OtPickingGroup otPickingGroup: otPickingGroupList){
            // The running total skips groups whose box list is null or empty.
            if(otPickingGroup.getOtPickingArrayList()!=null){
                if(otPickingGroup.getOtPickingArrayList().size()>0){
                    count +=otPickingGroup.getOtPickingArrayList().size();
                }
            }

        }
        textViewCount.setText(otPickingGroupList.size() + " Grupo(s), " + count + " Caja(s)");
    }

    /**
     * Rebuilds the list in place with clear and addAll rather than assigning a new list, so the
     * same instance stays shared with the adapter. Groups are emptied by the detail dialog, and
     * those emptied groups disappear here.
     */
    private void filterListByDeleted() {
        ArrayList<OtPickingGroup> tempList = new ArrayList<>();
        for (OtPickingGroup otPickingGroup : otPickingGroupList) {
            if(otPickingGroup.getOtPickingArrayList().size()!=0){
                tempList.add(otPickingGroup);
            }
        }
        otPickingGroupList.clear();
        otPickingGroupList.addAll(tempList);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterScanner();
    }

    /**
     * The receiver object is created once and reused. It is registered for ACTION_BARCODE_DATA on
     * every resume and unregistered on every pause, so broadcasts reach it only while this screen
     * is in front.
     */
    private void registerScanner() {
        if (dataEditing == null) {
            dataEditing = new DataEditing(this, false);
        }
        registerReceiver(dataEditing, new IntentFilter(DataEditing.ACTION_BARCODE_DATA));
    }

    private void unregisterScanner() {
        if (dataEditing != null)
            unregisterReceiver(dataEditing);
    }

    /**
     * Hardware scanner data goes straight to validateCode without the trim that manual entry
     * applies; the empty-input check still applies.
     */
    @Override
    public void finishScanner(String data) {
        validateCode(data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that do not come from the barcode scanner,
        // and those are passed to super. Null contents mean the scan was cancelled, so nothing is
        // validated.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() != null) {
                validateCode(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denial only shows a toast. A grant clicks the camera button again, which now passes
        // the permission check and starts the scan.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Habilite permisos para continuar.", Toast.LENGTH_SHORT).show();
                } else {
                    mButtonCamera.performClick();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While any group is collected, leaving requires confirmation; with an empty list the
        // screen closes normally.
        if(otPickingGroupList.size()>0){
            askUserToLeave();
        }else{
            super.onBackPressed();
        }

    }

    private void askUserToLeave() {
        YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning), "Está en medio de una operación.\n¿Desea salir?",
                getString(R.string.cancel),
                getString(R.string.accept),
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        // Calls the superclass directly to skip this class's override, which would
                        // otherwise open the same dialog again.
                        ScanPickingActivity.super.onBackPressed();
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {

                    }
                }).show(getSupportFragmentManager(), "yesno");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through onBackPressed, so it gets the same leave confirmation;
        // the other item opens the supervisor gate for manual entry.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_enable_field:
                checkSignatureSupervisorEnableManual();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showDialogDelete(final int position) {
        // The group is captured before the dialog opens and is removed as an object. A scan that
        // lands while the dialog is open shifts positions, and this capture keeps the removal on
        // the right group.
        final OtPickingGroup group = otPickingGroupList.get(position);
        // The confirmation shows the group code and how many boxes it holds, and both are read
        // from the list at the time the dialog is built.
        YesNoDialogFragment.newInstance("Ixvovia",
                "¿Esta seguro de eliminar el código "+otPickingGroupList.get(position).getCode()+"?" +
                        "\nTotal: "+otPickingGroupList.get(position).getOtPickingArrayList().size(),
                "Cancelar",
                "Aceptar",
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        otPickingGroupList.remove(group);
                        // Recounts after removal, and that recount also refreshes the adapter and
                        // the counter text.
                        actCount();
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {

                    }
                }).show(getSupportFragmentManager(), "yesno");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Items from this menu are dispatched in onOptionsItemSelected, including the manual-entry
        // toggle.
        menuInflater.inflate(R.menu.menu__module_common, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onDelete(OtPickingGroup otPickingGroup, int position) {
        // Only the position is used, and it indexes otPickingGroupList; the passed group is
        // ignored.
        showDialogDelete(position);
    }

    @Override
    public void onOpenGroup(OtPickingGroup otPickingGroup, int position) {
        // The dialog works on the group object itself. On dismiss, the recount drops the group if
        // all its boxes were removed; the changed flag is not consulted.
        OtPickingDialog.newInstance(otPickingGroup, new OtPickingDialog.OtPickingDialogListener() {
            @Override
            public void onDialogDismiss(boolean changed) {
                actCount();
            }
        }).show(getSupportFragmentManager(),"dialog");
    }
}
