/*
 * Runs a shipping scan screen that collects labels into groups and confirms each one with the
 * server. A code can come from a hardware scanner broadcast (finishScanner), a ZXing camera scan
 * (onActivityResult) or the text field, and every route goes through validateCode. validateCode
 * parses the code, rejects labels already present in any group and asks for a box type.
 * validateStatus then posts one order to confirmOrders. On success the label joins the group that
 * OTHelper matches, or a new group placed at the top, and actCount prunes empty groups, refreshes
 * the adapter and updates the counter. otPickingGroupList is the state shared by the adapter, the
 * delete dialog and the group dialog.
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
import com.ixvovia.mobile.app.warehouse.dialogs.EnterClasificationCodeDialogFragment;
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
 * Implements the scanner callback and the adapter listener so that broadcasts, deletes and group
 * taps all come back to this activity and act on the same list.
 */
public class ScanEmbarque2Activity extends AppCompatActivity implements DataEditing.OnfinishScannerListener, OtPickingGroupAdapter.OtPickingListener {

    private static final String TAG = "ScanEmbarqueActivity";
    /**
     * Newest groups sit at index 0. actCount rewrites this list in place with clear and addAll, so
     * the reference handed to the adapter stays the same object.
     */
    private ArrayList<OtPickingGroup> otPickingGroupList = new ArrayList<>();
    private TextView textViewTitle;
    private TextView mTextViewName;
    private EditText mEditTextOt;
    private ImageButton mButtonAdd;
    private ImageButton mButtonCamera;
    private TextView textViewCount;
    private RecyclerView mRecyclerView;
    private OtPickingGroupAdapter otPickingGroupAdapter;
    private Button buttonFinish;
    private CustomProgressDialog customProgressDialog;
    private Toolbar mToolbar;
    private SearchView searchView;
    /**
     * Read from the launching intent. It is shown in the title and sent as custom_2 with every
     * confirmed order.
     */
    private String product_line;
    /**
     * Created on first registration and reused across every later register and unregister cycle.
     */
    private DataEditing dataEditing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_embarque2);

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

        // The launching intent must carry extras, since getExtras() is dereferenced directly for
        // both values.
        product_line = getIntent().getExtras().getString("product_line");
        String actionName = getIntent().getExtras().getString("name");

        // The activity is passed as both the context and the listener, so onDelete and onOpenGroup
        // are called back here.
        otPickingGroupAdapter = new OtPickingGroupAdapter(this, otPickingGroupList, this, false);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(otPickingGroupAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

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
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one ENTER press validates once rather than on
                // both down and up. Returning true consumes the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    validateCode(mEditTextOt.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        mButtonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 matches the check in onRequestPermissionsResult, which clicks
                // this button again once the permission is granted.
                if (ActivityCompat.checkSelfPermission(ScanEmbarque2Activity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ScanEmbarque2Activity.this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    // Starts the ZXing scan with the orientation locked. The scanned text arrives
                    // in onActivityResult.
                    IntentIntegrator intentIntegrator = new IntentIntegrator(ScanEmbarque2Activity.this);
                    intentIntegrator.setOrientationLocked(true);
                    intentIntegrator.initiateScan();
                }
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
            public boolean onQueryTextChange(String newText) {
                // Each keystroke refilters the adapter. Submitting returns false, so the
                // SearchView keeps its default submit handling.
                filterOrderList(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;

            }

        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the collapsed search view expands it so the user can type at once.
                searchView.setIconified(false);
            }
        });

        // On the initially empty list this shows "0 Grupo(s), 0 Caja(s)".
        actCount();
        setIxvoviaActionBar();

    }


    private void filterOrderList(String newText) {
        otPickingGroupAdapter.getFilter().filter(newText);
    }

    private void finishAction() {
        finish();
    }

    /**
     * On confirm the screen restarts for a fresh scan. Choosing "Salir" closes the activity.
     */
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
        // Restarts the activity with its own intent, so the same product_line and name extras are
        // reused and every in-memory group is discarded.
        Intent i = getIntent();
        finish();
        startActivity(i);
    }

    private void validateCode(String code) {
        // An empty or whitespace-only input, which arrives already trimmed from the field, is
        // ignored without a message.
        if (code.isEmpty()) {
            return;
        }
        // The raw code is echoed first and replaced by the parsed complete code once OTHelper
        // recognises it. A null result means the code could not be parsed.
        mEditTextOt.setText(code);
        OtPicking otPicking = OTHelper.getOtPicking(code, false);
        if (otPicking != null) {
            mEditTextOt.setText(otPicking.getComplete_code());
            //Avoid duplicated labels
            boolean itsDuplicated = OTHelper.checkIsDuplicatedInGroups(otPicking, otPickingGroupList);
            if (!itsDuplicated) {
                getItemType(otPicking);
            } else {
                Toast.makeText(this, "La etiqueta " + otPicking.getComplete_code() + " ya fue insertada.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Código invalido.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for the box type before contacting the server. The scanner receiver is unregistered
     * right after the dialog is shown, so a broadcast cannot start a second validation while the
     * dialog is open. It is registered again when the dialog is dismissed.
     */
    private void getItemType(OtPicking otPicking) {
        EnterClasificationCodeDialogFragment.newInstance("Ingrese el tipo de caja", null, null, new EnterClasificationCodeDialogFragment.EnterCodeDialogListener() {
            @Override
            public void onDialogPositiveClick(String itemType) {
                validateStatus(otPicking, itemType);
            }

            @Override
            public void onDissmissClasificationDialog() {
                registerScanner();
            }
        }).show(getSupportFragmentManager(), "");
        unregisterScanner();
    }


    /**
     * Sends a body of the form {"orders":[one order], "schema_id":...}, so each confirmation
     * carries exactly one label. The progress dialog is shown before the call and dismissed in
     * both onResponse and onFailure.
     */
    private void validateStatus(OtPicking otPicking, String itemType) {
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        JsonObject jsonObject = new JsonObject();
        //Orders
        JsonArray jsonArray = new JsonArray();
        //OT
        JsonObject order = new JsonObject();
        order.addProperty("code", otPicking.getCode());
        order.addProperty("address_code", otPicking.getAddress_code());
        order.addProperty("schema_code", otPicking.getSchema_code());
        order.addProperty("complete_code", otPicking.getComplete_code());
        order.addProperty("units", otPicking.getUnits());
        order.addProperty("custom_2", product_line);
        order.addProperty("item_type", itemType);
        order.addProperty("qr_data", otPicking.getQr_data());
        jsonArray.add(order);
        jsonObject.add("orders", jsonArray);
        jsonObject.addProperty("schema_id", PreferenceUtils.getSchemaId());
        Call<JsonObject> call = ApiUtils.obtenerCliente(this, true).confirmOrders(PreferenceUtils.getOrganizationId(), jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                if (response.isSuccessful()) {
                    JsonObject jsonObject = response.body();
                    // A 2xx reply can still refuse the label through success=false. "data" may be
                    // JSON null, and address_1 and item_id are each copied only when they are not
                    // null.
                    if (jsonObject.get("success").getAsBoolean()) {
                        if (!jsonObject.get("data").isJsonNull()) {
                            if (!jsonObject.get("data").getAsJsonObject().get("address_1").isJsonNull()) {
                                otPicking.setAddress(jsonObject.get("data").getAsJsonObject().get("address_1").getAsString());
                            }
                            if (!jsonObject.get("data").getAsJsonObject().get("item_id").isJsonNull()) {
                                otPicking.setId(jsonObject.get("data").getAsJsonObject().get("item_id").getAsInt());
                            }
                        }
                        // units falls back to 0 when data or its units field is JSON null. It is
                        // used only when a new group is created: with data {"units":5} and no
                        // matching group, the new group gets 5, while a matching group ignores it.
                        int units = !jsonObject.get("data").isJsonNull() && !jsonObject.get("data").getAsJsonObject().get("units").isJsonNull() ? jsonObject.get("data").getAsJsonObject().get("units").getAsInt() : 0;

                        OtPickingGroup otPickingGroup = OTHelper.getOtPickingGroup(otPicking, otPickingGroupList);
                        if (otPickingGroup != null) {
                            // A label joining an existing group takes the group's address,
                            // overriding any address_1 just copied from the response.
                            otPicking.setAddress(otPickingGroup.getAddress());
                            otPickingGroup.getOtPickingArrayList().add(otPicking);
                        } else {
                            otPickingGroup = new OtPickingGroup(otPicking.getAddress_code(), otPicking.getSchema_code(), otPicking.getCode(), units);
                            otPickingGroup.setAddress(otPicking.getAddress());
                            otPickingGroup.getOtPickingArrayList().add(otPicking);
                            // New groups go to the front, matching the scroll to position 0 below.
                            otPickingGroupList.add(0, otPickingGroup);
                        }
                        // Clears the field for the next scan, then recounts so the header reflects
                        // the added label.
                        mEditTextOt.setText("");
                        mRecyclerView.smoothScrollToPosition(0);
                        actCount();
                        Toast.makeText(ScanEmbarque2Activity.this, "Exito, continúe.", Toast.LENGTH_SHORT).show();
                    } else {
                        // A refused label is not added; the server's message says why.
                        Toast.makeText(ScanEmbarque2Activity.this, MessageResponseHelper.getResponseMessage(response.code(), jsonObject), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // For a non-2xx reply the toast defaults to "Error <code>", for example "Error
                    // 500". The message field of the error body replaces it only when that body
                    // parses as JSON with a message. Otherwise the default stays.
                    String message = "Error " + response.code();
                    try {
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        message = jsonObject.getString("message");
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(ScanEmbarque2Activity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Reached on transport failures where no HTTP reply was received. The label is not
                // added.
                customProgressDialog.dismissDialog();
                Toast.makeText(ScanEmbarque2Activity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setIxvoviaActionBar() {
        // The toolbar's title is blanked because textViewTitle already shows the action name and
        // product line. The up arrow is routed through onOptionsItemSelected.
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
    }

    /**
     * Groups are pruned before counting, so emptied groups disappear from the list and from the
     * total. For example, groups holding 3, 2 and 0 labels display "2 Grupo(s), 5 Caja(s)".
     */
    private void actCount() {
        filterListByDeleted();
        otPickingGroupAdapter.setlist(otPickingGroupList);
        int counter = 0;
        for (OtPickingGroup otPickingGroup : otPickingGroupList) {
            if (otPickingGroup.getOtPickingArrayList() != null && otPickingGroup.getOtPickingArrayList().size() > 0) {
                counter += otPickingGroup.getOtPickingArrayList().size();
            }
        }
        textViewCount.setText(otPickingGroupList.size() + " Grupo(s), " + counter + " Caja(s)");
    }

    /**
     * Keeps only groups that still hold labels, then copies them back into the same list object
     * instead of assigning a new one.
     */
    private void filterListByDeleted() {
        ArrayList<OtPickingGroup> finalOtPickingGroupList = new ArrayList<>();
        for (OtPickingGroup otPickingGroup : otPickingGroupList) {
            if (otPickingGroup.getOtPickingArrayList().size() != 0) {
                finalOtPickingGroupList.add(otPickingGroup);
            }
        }
        otPickingGroupList.clear();
        otPickingGroupList.addAll(finalOtPickingGroupList);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The receiver is active only while the activity is in the foreground, paired with the
        // unregister in onPause.
        registerScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterScanner();
    }

    private void registerScanner() {
        try {
            // The second constructor argument is passed as false here, as elsewhere in this
            // activity.
            if (dataEditing == null) {
                dataEditing = new DataEditing(this, false);
            }
            // Any exception during registration is logged and swallowed, so the screen still opens
            // without scanner broadcasts.
            registerReceiver(dataEditing, new IntentFilter(DataEditing.ACTION_BARCODE_DATA));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterScanner() {
        try {
            if (dataEditing != null) {
                // Android throws IllegalArgumentException when a receiver is not registered. That
                // happens when onPause follows getItemType's unregister, and the catch absorbs it.
                unregisterReceiver(dataEditing);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finishScanner(String data) {
        // Scanner broadcasts take the same path as typed and camera codes.
        validateCode(data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that are not ZXing's, which go to super. A
        // ZXing result with null contents, such as a cancelled scan, is ignored.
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
        // An empty grantResults, as when the request is interrupted, does nothing. When the
        // permission is granted, performClick re-runs the camera handler, which now passes the
        // permission check and starts the scan.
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
        // Leaving is confirmed only when at least one group is held. With an empty list the back
        // press proceeds at once.
        if (otPickingGroupList.size() > 0) {
            askUserToLeave();
        } else {
            super.onBackPressed();
        }
    }

    private void askUserToLeave() {
        YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning), "Está en medio de una operación.\n¿Desea salir?", getString(R.string.cancel),
                getString(R.string.accept), new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        // Calls the superclass directly to bypass this override's check, which
                        // would otherwise show the dialog again.
                        ScanEmbarque2Activity.super.onBackPressed();
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {

                    }
                }).show(getSupportFragmentManager(), "yesno");
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow goes through onBackPressed, so it gets the same leave
            // confirmation as the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_enable_field:
                checkSignatureSupervisorEnableManual();
                break;
            default:
                break;
        }
        // The superclass is still called after the item is handled, and its return value is passed
        // back.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelete(OtPickingGroup otPickingGroup, int position) {
        // Only the position is used. showDialogDelete looks the group up again in
        // otPickingGroupList.
        showDialogDelete(position);
    }

    @Override
    public void onOpenGroup(OtPickingGroup otPickingGroup, int position) {
        OtPickingDialog.newInstance(otPickingGroup, new OtPickingDialog.OtPickingDialogListener() {
            @Override
            public void onDialogDismiss(boolean dismiss) {
                // Recounting after the group dialog closes refreshes the adapter and drops the
                // group if it no longer holds labels.
                actCount();
            }
        }).show(getSupportFragmentManager(), "dialog");
    }

    /**
     * The group is captured when the dialog is built. Confirming removes that whole group with
     * all of its labels.
     */
    private void showDialogDelete(int position) {
        final OtPickingGroup group = otPickingGroupList.get(position);
        // The code and label count in the message are read when the dialog is built, so they show
        // the group as it was at that moment.
        YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.newInstance("Ixvovia",
                "¿Esta seguro de eliminar el código " + otPickingGroupList.get(position).getCode() + "?\nTotal: " + otPickingGroupList.get(position).getOtPickingArrayList().size(), "Cancelar", "Aceptar", new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        // Removal is by object rather than index, so the captured group is removed
                        // even if the list has been reordered before the user confirms.
                        otPickingGroupList.remove(group);
                        actCount();
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {

                    }
                });
        yesNoDialogFragment.show(getSupportFragmentManager(), "yesno");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu supplies the action_enable_field item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.menu__module_common, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void checkSignatureSupervisorEnableManual() {
        // If manual entry is already enabled, the user is only told so. Otherwise enabling it
        // requires a supervisor's signature scan, and the field is enabled in onScanData.
        if (mEditTextOt.isEnabled()) {
            Toast.makeText(this, "Ingreso manual habilitado.", Toast.LENGTH_SHORT).show();
        } else {
            SignatureValidationDialog.newInstance("Habilitar ingreso manual de códigos, para continuar necesita la aprobación del supervisor.", "", new SignatureValidationDialog.SignatureDialogListener() {
                @Override
                public void onScanData(int userId, String qrData) {
                    mEditTextOt.setEnabled(true);
                    Toast.makeText(ScanEmbarque2Activity.this, "Ingreso manual habilitado.", Toast.LENGTH_SHORT).show();
                }
            }).show(getSupportFragmentManager(), "signature");
        }
    }
}
