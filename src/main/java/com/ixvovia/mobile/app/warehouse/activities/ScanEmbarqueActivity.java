/*
 * Collects scanned picking labels into address groups for one shipment step, and confirms each
 * label with the server before it is listed. Codes come from the Add button, the Enter key in the
 * text field, the camera scan result and the finishScanner callback, and every path ends in
 * validateCode. validateCode parses the code, rejects duplicates and then calls validateStatus. On
 * a successful reply the picking joins a matching group, or starts a new group at the top of
 * otPickingGroupList, which actCount prunes, pushes to the adapter and totals. Deleting a group,
 * closing a group dialog and every accepted scan all end in actCount, so the header count and the
 * rows stay in step.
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
 * Implements the scanner listener so barcode results reach validateCode, and the adapter listener
 * so row delete and row open actions come back to this activity.
 */
public class ScanEmbarqueActivity extends AppCompatActivity implements DataEditing.OnfinishScannerListener, OtPickingGroupAdapter.OtPickingListener {

    private static final String TAG = "ScanEmbarqueActivity";

    private EditText mEditTextOt;
    private RecyclerView mRecyclerView;
    private ImageButton mButtonAdd;
    private ImageButton mButtonCamera;
    private Button buttonFinish;

    private OtPickingGroupAdapter otPickingGroupAdapter;
    /**
     * The one list of groups for this screen: it goes to the adapter at construction and again
     * through setlist, and the duplicate and group lookups read it too. It is changed in place
     * (add at index 0, remove, clear plus addAll) and never reassigned, so all of these see the
     * same groups.
     */
    private ArrayList<OtPickingGroup> otPickingGroupList = new ArrayList<>();

    private CustomProgressDialog customProgressDialog;

    private TextView mTextViewName;
    private TextView textViewTitle;
    private TextView textViewCount;
    private Toolbar mToolbar;

    private DataEditing dataEditing;

    /**
     * Read once from the launching intent, then shown in the title and sent with each confirmation
     * request.
     */
    private String product_line;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_embarque);

        customProgressDialog = new CustomProgressDialog();

        mToolbar = findViewById(R.id.toolbar);

        textViewTitle = findViewById(R.id.textViewTitle);
        mTextViewName = findViewById(R.id.mTextViewName);
        mEditTextOt = findViewById(R.id.mEditTextOt);
        mButtonAdd = findViewById(R.id.mButtonAdd);
        mButtonCamera = findViewById(R.id.mButtonCamera);
        textViewCount = findViewById(R.id.textViewCount);
        mRecyclerView = findViewById(R.id.mRecyclerView);
        buttonFinish = findViewById(R.id.buttonFinish);
        searchView = findViewById(R.id.searchView);

        // Both extras are read without checks, so the launching intent must carry an extras bundle
        // with product_line and name.
        product_line = getIntent().getExtras().getString("product_line");
        String actionName = getIntent().getExtras().getString("name");

        // The activity is passed as the listener, so the adapter's delete and open actions land in
        // onDelete and onOpenGroup below.
        otPickingGroupAdapter = new OtPickingGroupAdapter(this, otPickingGroupList, this, false);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(otPickingGroupAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        mTextViewName.setText(String.format("%s", PreferenceUtils.getFullName()));

        textViewTitle.setText(actionName + " - " + product_line);

        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateCode(mEditTextOt.getText().toString().trim());
            }
        });

        mEditTextOt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_DOWN keeps one Enter press from submitting the code twice.
                // The matching ACTION_UP returns false and is left to the default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    validateCode(mEditTextOt.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        mButtonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission the request goes out with code 1 and this click ends.
                // onRequestPermissionsResult clicks the button again once permission is granted,
                // which passes this check and starts the scan.
                if (ActivityCompat.checkSelfPermission(ScanEmbarqueActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ScanEmbarqueActivity.this, new String[]{
                            Manifest.permission.CAMERA
                    }, 1);
                    return;
                }
                // The ZXing integrator starts its scan activity, and the scanned text comes back
                // through onActivityResult.
                IntentIntegrator intentIntegrator = new IntentIntegrator(ScanEmbarqueActivity.this);
                intentIntegrator.setOrientationLocked(true);
                intentIntegrator.initiateScan();
            }
        });

        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAction();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false on submit leaves the submit to the widget's default handling,
                // since filtering already happened as the text changed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterOrderList(newText);
                return true;
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes a tap anywhere on the search view open it for typing, not only a tap on
                // its icon.
                searchView.setIconified(false);
            }
        });

        // Runs once at start so the adapter receives the list and the header shows "0 Grupo(s), 0
        // Caja(s)".
        actCount();
        setIxvoviaActionBar();
    }

    private void filterOrderList(String text) {
        // Hands the raw query to the adapter's Filter on every keystroke.
        otPickingGroupAdapter.getFilter().filter(text);
    }

    private void finishAction() {
        finish();
    }

    private void askContinue() {
        YesNoDialogFragment.newInstance(getString(R.string.title_dialog_ixvovia), "¿Desea continuar con otro proceso de escaneo?", "Salir", "Aceptar", new YesNoDialogFragment.YesNoDialogListener() {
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

    private void setDefaultView() {
        // Restarts the screen by finishing and relaunching the same intent, with the same extras.
        // The groups live only in this instance's fields, so the new screen starts empty.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    private void validateCode(String code) {

        // Empty input, such as Enter on a blank field, is ignored before any parsing.
        if (code.isEmpty())
            return;

        // The raw code is shown first. It is then replaced by the parsed complete code when
        // OTHelper recognises it, or left in place beside the invalid-code toast.
        mEditTextOt.setText(code);
        OtPicking otPicking = OTHelper.getOtPicking(code, false);

        if (otPicking != null) {
            mEditTextOt.setText(otPicking.getComplete_code());
            // Duplicates are checked locally across all groups, so a label already in the list
            // never reaches the server.
            if (!OTHelper.checkIsDuplicatedInGroups(otPicking, otPickingGroupList))
                validateStatus(otPicking);
            else
                Toast.makeText(this, "La etiqueta " + otPicking.getComplete_code() + " ya fue insertada.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Código invalido.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Confirms one picking with the server before it joins a group. The request always carries a
     * single-element "orders" array plus the schema id, and the product line goes in custom_2. A
     * response with success false, or a network failure, leaves the list and the text field
     * unchanged and shows a message.
     */
    private void validateStatus(OtPicking otPicking) {
        // Both callbacks dismiss this progress dialog, so it closes after a response of any status
        // and after a failure.
        customProgressDialog.show(getSupportFragmentManager(), "progress");

        JsonObject jsonObject = new JsonObject();
        JsonArray jsonArray = new JsonArray();
        JsonObject item = new JsonObject();
        item.addProperty("code", otPicking.getCode());
        item.addProperty("address_code", otPicking.getAddress_code());
        item.addProperty("schema_code", otPicking.getSchema_code());
        item.addProperty("complete_code", otPicking.getComplete_code());
        item.addProperty("units", otPicking.getUnits());
        item.addProperty("custom_2", product_line);
        item.addProperty("qr_data", otPicking.getQr_data());
        jsonArray.add(item);
        jsonObject.add("orders", jsonArray);
        jsonObject.addProperty("schema_id", PreferenceUtils.getSchemaId());

        // The call is asynchronous, and Retrofit on Android delivers its callbacks on the main
        // thread, which is why they can update views directly. Until success clears it, the text
        // field keeps showing the complete code.
        Call<JsonObject> call = ApiUtils.obtenerCliente(this, true).confirmOrders(PreferenceUtils.getOrganizationId(), jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                if (response.isSuccessful()) {
                    JsonObject responseObj = response.body();
                    if (responseObj.get("success").getAsBoolean()) {

                        // The server address is copied onto the picking only when both data and
                        // address_1 are non-null. Otherwise the picking keeps whatever address it
                        // already had.
                        if (!responseObj.get("data").isJsonNull() && !responseObj.get("data").getAsJsonObject().get("address_1").isJsonNull()) {
                            otPicking.setAddress(responseObj.get("data").getAsJsonObject().get("address_1").getAsString());
                        }

                        // units stays 0 unless the server sends it, and it is used only when this
                        // picking starts a new group.
                        int units = 0;
                        if (!responseObj.get("data").isJsonNull() && !responseObj.get("data").getAsJsonObject().get("units").isJsonNull()) {
                            units = responseObj.get("data").getAsJsonObject().get("units").getAsInt();
                        }

                        // When a group already matches, its stored address replaces the one just
                        // received. Every picking in a group therefore carries the group's
                        // address, even if the server returned a different one for this label.
                        OtPickingGroup otPickingGroup = OTHelper.getOtPickingGroup(otPicking, otPickingGroupList);
                        if (otPickingGroup != null) {
                            otPicking.setAddress(otPickingGroup.getAddress());
                            otPickingGroup.getOtPickingArrayList().add(otPicking);
                        } else {
                            otPickingGroup = new OtPickingGroup(otPicking.getAddress_code(), otPicking.getSchema_code(), otPicking.getCode(), units);
                            otPickingGroup.setAddress(otPicking.getAddress());
                            otPickingGroup.getOtPickingArrayList().add(otPicking);
                            // New groups are inserted at index 0 so the latest group appears at
                            // the top, which the scroll to position 0 below relies on.
                            otPickingGroupList.add(0, otPickingGroup);
                        }

                        mEditTextOt.setText("");
                        mRecyclerView.smoothScrollToPosition(0);
                        // actCount also passes the list to the adapter, and that is how the new or
                        // enlarged row becomes visible.
                        actCount();
                        Toast.makeText(ScanEmbarqueActivity.this, "Exito, continúe.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ScanEmbarqueActivity.this, MessageResponseHelper.getResponseMessage(response.code(), responseObj), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // For an HTTP error the text falls back to the status, for example "Error
                    // 500". It is replaced by the error body's message field when the body parses
                    // as JSON with that key. A read or parse failure keeps the fallback.
                    String message = "Error " + response.code();
                    try {
                        JSONObject jsonObjError = new JSONObject(response.errorBody().string());
                        message = jsonObjError.getString("message");
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(ScanEmbarqueActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                customProgressDialog.dismissDialog();
                Toast.makeText(ScanEmbarqueActivity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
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

    private void actCount() {
        //delete empty
        filterListByDeleted();
        // Rows are refreshed only after pruning, so groups with no pickings never reach the
        // adapter.
        otPickingGroupAdapter.setlist(otPickingGroupList);
        // Boxes are the sum of pickings over all groups. Example: two groups holding 3 and 2
        // pickings give "2 Grupo(s), 5 Caja(s)", and the group count is taken after pruning.
        int count = 0;
        for (OtPickingGroup otPickingGroup : otPickingGroupList) {
            if (otPickingGroup.getOtPickingArrayList() != null && otPickingGroup.getOtPickingArrayList().size() > 0) {
                count = count + otPickingGroup.getOtPickingArrayList().size();
            }
        }
        textViewCount.setText(otPickingGroupList.size() + " Grupo(s), " + count + " Caja(s)");
    }

    private void filterListByDeleted() {
        // Rebuilds through a temporary list and then clear plus addAll, so the shared list object
        // stays the same. Removing entries while iterating it directly would throw
        // ConcurrentModificationException.
        ArrayList<OtPickingGroup> tempList = new ArrayList<>();
        for (OtPickingGroup otPickingGroup : otPickingGroupList) {
            if (otPickingGroup.getOtPickingArrayList().size() != 0) {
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

    private void registerScanner() {
        // The receiver is created once and reused. It is registered in onResume and unregistered
        // in onPause, so each registration is paired with one unregistration and scanner
        // broadcasts arrive only while the screen is in the foreground.
        if (dataEditing == null) {
            dataEditing = new DataEditing(this, false);
        }
        registerReceiver(dataEditing, new IntentFilter(DataEditing.ACTION_BARCODE_DATA));
    }

    private void unregisterScanner() {
        if (dataEditing != null)
            unregisterReceiver(dataEditing);
    }

    @Override
    public void finishScanner(String result) {
        validateCode(result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for request codes that are not the integrator's, and
        // those go to super. A cancelled scan returns a result with null contents and is ignored.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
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
        // Code 1 is the camera request. An empty grantResults array, as when the request is
        // interrupted, does nothing. A grant replays the camera button click, so the scan starts
        // without a second tap.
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
        // Confirmation is asked only while groups exist. With an empty list, back closes at once.
        if (otPickingGroupList.size() > 0) {
            askUserToLeave();
        } else {
            super.onBackPressed();
        }
    }

    private void askUserToLeave() {
        YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning), "Está en medio de una operación.\n¿Desea salir?", getString(R.string.cancel), getString(R.string.accept), new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                // Calls the superclass directly to skip this class's override, which would open
                // the dialog again because the list is still non-empty.
                ScanEmbarqueActivity.super.onBackPressed();
            }

            @Override
            public void onYesNoDialogNegativeClick() {
            }
        }).show(getSupportFragmentManager(), "yesno");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Toolbar up follows the same path as hardware back, including the confirmation
                // when groups exist.
                onBackPressed();
                break;
            case R.id.action_enable_field:
                // The menu item that lets the user type codes into the text field.
                checkSignatureSupervisorEnableManual();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelete(OtPickingGroup otPickingGroup, int position) {
        // Only the position is used, and showDialogDelete uses it as an index into
        // otPickingGroupList.
        showDialogDelete(position);
    }

    @Override
    public void onOpenGroup(OtPickingGroup otPickingGroup, int position) {
        // When the group dialog is dismissed, actCount refreshes the counts in case the group's
        // pickings changed, and it drops the group if none are left.
        OtPickingDialog.newInstance(otPickingGroup, new OtPickingDialog.OtPickingDialogListener() {
            @Override
            public void onDialogDismiss(boolean isDismiss) {
                actCount();
            }
        }).show(getSupportFragmentManager(), "dialog");
    }

    private void showDialogDelete(int position) {

        // The group is captured when the dialog opens, and the message shows its code and box
        // count. Confirming removes that group even if scans have shifted the list meanwhile.
        final OtPickingGroup group = otPickingGroupList.get(position);
        // The message shows the group's code and its number of pickings. For example, a group with
        // 4 pickings ends with "Total: 4".
        YesNoDialogFragment.newInstance("Cargolia", "¿Esta seguro de eliminar el código " + otPickingGroupList.get(position).getCode() + "?\nTotal: " + otPickingGroupList.get(position).getOtPickingArrayList().size(), "Cancelar", "Aceptar", new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                // Removal is by object, not by position, which matches the group captured above.
                otPickingGroupList.remove(group);
                actCount();
            }

            @Override
            public void onYesNoDialogNegativeClick() {

            }
        }).show(getSupportFragmentManager(), "yesno");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu__module_common, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void checkSignatureSupervisorEnableManual() {
        // When the field is already enabled, only the toast is shown and no second signature is
        // requested.
        if (mEditTextOt.isEnabled()) {
            Toast.makeText(this, "Ingreso manual habilitado.", Toast.LENGTH_SHORT).show();
        } else {
            SignatureValidationDialog.newInstance("Habilitar ingreso manual de códigos, para continuar necesita la aprobación del supervisor.", "", new SignatureValidationDialog.SignatureDialogListener() {
                @Override
                public void onScanData(int userId, String qrData) {
                    // userId and qrData are not checked here: any completed signature scan from
                    // the dialog enables manual entry for the rest of this screen's life.
                    mEditTextOt.setEnabled(true);
                    Toast.makeText(ScanEmbarqueActivity.this, "Ingreso manual habilitado.", Toast.LENGTH_SHORT).show();
                }
            }).show(getSupportFragmentManager(), "signature");
        }
    }
}
