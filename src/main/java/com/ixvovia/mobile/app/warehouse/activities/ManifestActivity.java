/*
 * Builds a delivery manifest for one vehicle: box codes are scanned or typed, checked one at a
 * time against the server, and grouped locally before the whole set is handed to a registration
 * screen. Codes come from three places: the text field or add button, the camera scan returned in
 * onActivityResult, and the hardware scanner broadcast through finishScanner. All three go into
 * validateCode and then validateStatus. An "invalid_route" error sets a blocking flag. Until a
 * supervisor-signed confirmation succeeds, that flag sends every new scan, finish and back press
 * to the signature dialog. The group list comes from ManifestManager at creation, and the finished
 * request body is passed on through it too.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.Manifest;
import android.app.Activity;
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
import com.ixvovia.mobile.app.warehouse.dialogs.OtPickingManifestDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.SignatureValidationDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.YesNoDialogFragment;
import com.ixvovia.mobile.app.warehouse.model.OtPicking;
import com.ixvovia.mobile.app.warehouse.model.OtPickingGroup;
import com.ixvovia.mobile.app.warehouse.utils.ManifestManager;
import com.ixvovia.mobile.app.warehouse.utils.MessageDialogHelper;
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
 * Serves as the adapter's listener for the delete and open-group taps on a row, and as the
 * callback target of the hardware scanner receiver.
 */
@SuppressWarnings("ConstantConditions")
public class ManifestActivity extends AppCompatActivity implements OtPickingGroupAdapter.OtPickingListener, DataEditing.OnfinishScannerListener {

    private static final String TAG = "ManifestActivity";
    /**
     * Box the server rejected with invalid_route. It is kept so the warning button, finish, back
     * and new scans can reopen the signature dialog for it. It is reset to null only after a
     * signed confirmation succeeds.
     */
    private OtPicking otPicking_invalid_route;
    private SearchView searchView;
    private OtPickingGroupAdapter otPickingGroupAdapter;
    private int vehicle_id;
    private ImageButton mButtonCamera;
    private ImageButton imageButtonWarning;
    private TextView textViewCount;
    /**
     * Accepted boxes, grouped as OTHelper.getOtPickingGroup decides. New groups from
     * validateStatus go to index 0, so the newest group shows at the top. onCreate replaces this
     * initial empty list with the one held by ManifestManager.
     */
    private ArrayList<OtPickingGroup> otPickingGroupList = new ArrayList<>();
    private CustomProgressDialog customProgressDialog;
    private TextView textViewTitle;
    /**
     * Barcode broadcast receiver, created lazily once and then reused. It is registered in
     * onResume and unregistered in onPause.
     */
    private DataEditing dataEditing;
    private String vehicle_plate;
    private EditText mEditTextOt;
    private ImageButton mButtonAdd;
    private TextView mTextViewName;
    private RecyclerView mRecyclerView;
    /**
     * Set by an invalid_route error and cleared only by a successful confirmSignatureManifestOrder
     * call. While it is true, validateCode and finishAction never reach the server validation or
     * the finish flow.
     */
    private boolean blocked_by_invalid_route;
    /**
     * Request code that marks the RegisterDataManifestActivity result. ZXing's parseActivityResult
     * returns null for any request code that is not its own, so this result reaches the else
     * branch of onActivityResult.
     */
    private int REQUEST_REGISTER_DATA = 100;
    private Button buttonFinish;
    private Toolbar mToolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manifest);
        // The launching intent must carry extras with vehicle_id, vehicle_plate and name.
        // getExtras() is dereferenced directly.
        vehicle_id = getIntent().getExtras().getInt("vehicle_id");
        vehicle_plate = getIntent().getExtras().getString("vehicle_plate");
        String name = getIntent().getExtras().getString("name");
        customProgressDialog = new CustomProgressDialog();
        mToolbar = findViewById(R.id.toolbar);
        imageButtonWarning = findViewById(R.id.imageButtonWarning);
        // Hidden at start. It becomes visible only when an invalid_route error blocks scanning.
        imageButtonWarning.setVisibility(View.GONE);
        textViewTitle = findViewById(R.id.textViewTitle);
        mTextViewName = findViewById(R.id.mTextViewName);
        mEditTextOt = findViewById(R.id.mEditTextOt);
        mButtonAdd = findViewById(R.id.mButtonAdd);
        mButtonCamera = findViewById(R.id.mButtonCamera);
        textViewCount = findViewById(R.id.textViewCount);
        mRecyclerView = findViewById(R.id.mRecyclerView);
        buttonFinish = findViewById(R.id.buttonFinish);
        searchView = findViewById(R.id.searchView);
        otPickingGroupList = ManifestManager.getInstance().getOtPickingGroupList();
        // This activity is both the context and the OtPickingListener that receives the row delete
        // and open-group callbacks.
        otPickingGroupAdapter = new OtPickingGroupAdapter(this, otPickingGroupList, this, true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setAdapter(otPickingGroupAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mTextViewName.setText(String.format("%s", PreferenceUtils.getFullName()));
        // The vehicle name and plate appear in this custom title view, which is why
        // setIxvoviaActionBar blanks the toolbar title.
        textViewTitle.setText(name + " - " + vehicle_plate);

        // The add button and the Enter key both send the trimmed field text to validateCode.
        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateCode(mEditTextOt.getText().toString().trim());
            }
        });
        mEditTextOt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so a single Enter press submits once rather than
                // twice (down and up). Returning true consumes the key event.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    validateCode(mEditTextOt.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        mButtonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without permission, the request uses code 1. When it is granted,
                // onRequestPermissionsResult clicks this button again, which starts the scan.
                if (ActivityCompat.checkSelfPermission(ManifestActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ManifestActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    // The scan result returns through onActivityResult, where parseActivityResult
                    // picks it out.
                    IntentIntegrator integrator = new IntentIntegrator(ManifestActivity.this);
                    integrator.setOrientationLocked(true);
                    integrator.initiateScan();
                }
            }
        });
        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping finish with no groups does nothing and shows no message.
                if (otPickingGroupList.size() > 0)
                    finishAction();
            }
        });
        imageButtonWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the block was already cleared, the button is stale and just hides itself.
                // Otherwise it reopens the supervisor signature dialog for the rejected box.
                if (blocked_by_invalid_route && otPicking_invalid_route != null)
                    openPopUpValidateSignature(otPicking_invalid_route);
                else imageButtonWarning.setVisibility(View.GONE);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets SearchView run its default submit handling. Filtering
                // already happens on every text change.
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
                // A tap anywhere on the collapsed search view expands it, not only a tap on its
                // icon.
                searchView.setIconified(false);
            }
        });

        // Drops empty groups from the restored list and shows the initial group and box counts.
        actCount();
        setIxvoviaActionBar();
    }

    private void filterOrderList(String text) {
        otPickingGroupAdapter.getFilter().filter(text);
    }

    private void finishAction() {
        // While blocked, the supervisor signature dialog replaces the confirmation, so a manifest
        // cannot be finished with an unresolved invalid route.
        if (blocked_by_invalid_route) {
            openPopUpValidateSignature(otPicking_invalid_route);
        } else {
            YesNoDialogFragment.newInstance(getString(R.string.dialog_title), "¿Está seguro de generar manifiesto?", "Cancelar", "Aceptar", new YesNoDialogFragment.YesNoDialogListener() {
                @Override
                public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                    callApiFinish();
                }

                @Override
                public void onYesNoDialogNegativeClick() {

                }
            }).show(getSupportFragmentManager(), "ysno");
        }
    }

    /**
     * Makes no network call itself. It flattens every box of every group into one orders array,
     * using the same keys as validateStatus but without qr_data. It adds schema, edit_load and
     * vehicle fields, then opens the registration screen. For example, two groups holding 3 and 1
     * boxes give 4 order entries.
     */
    private void callApiFinish() {
        JsonObject bodyManifest = new JsonObject();
        JsonArray orders = new JsonArray();

        JsonObject orderJson;
        for (OtPickingGroup ordersGroup : otPickingGroupList) {
            for (OtPicking otPicking : ordersGroup.getOtPickingArrayList()) {
                orderJson = new JsonObject();
                orderJson.addProperty("code", otPicking.getCode());
                orderJson.addProperty("address_code", otPicking.getAddress_code());
                orderJson.addProperty("schema_code", otPicking.getSchema_code());
                orderJson.addProperty("complete_code", otPicking.getComplete_code());
                orderJson.addProperty("units", otPicking.getUnits());
                orders.add(orderJson);
            }
        }

        bodyManifest.add("orders", orders);
        bodyManifest.addProperty("schema_id", PreferenceUtils.getSchemaId());
        bodyManifest.addProperty("edit_load", true);
        bodyManifest.addProperty("vehicle_result_id", vehicle_id);
        openRegisterDataActivity(bodyManifest);
    }

    private void openRegisterDataActivity(JsonObject bodyManifest) {
        // The body travels through the ManifestManager singleton rather than the intent. Only
        // vehicle_id is sent as an extra.
        ManifestManager.getInstance().setBodyManifest(bodyManifest);
        Intent intent = new Intent(this, RegisterDataManifestActivity.class);
        intent.putExtra("vehicle_id", vehicle_id);
        // A RESULT_OK from that screen makes onActivityResult call closeFinishedManifest, which
        // closes this activity too.
        startActivityForResult(intent, REQUEST_REGISTER_DATA);
    }

    private void closeFinishedManifest() {
        Toast.makeText(this, "Manifiesto terminado.", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Restarts the screen by finishing it and relaunching it with the same intent, so the extras
     * are reused and the view fields start fresh. It is package-private so that
     * RestartOrFinishListener can call it.
     */
    final void setDefaultView() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Blank input is ignored. The raw code is written back into the field so scanner and camera
     * input are visible. While blocked, the code is not processed at all and must be scanned again
     * after the supervisor signs.
     */
    private void validateCode(String code) {
        if (code.isEmpty()) return;
        mEditTextOt.setText(code);
        if (blocked_by_invalid_route)
            openPopUpValidateSignature(otPicking_invalid_route);
        else {
            // OTHelper parses the code, and null means it cannot be parsed. On success the field
            // shows the parsed complete_code instead of the raw text.
            OtPicking otPicking = OTHelper.getOtPicking(code, false);
            if (otPicking != null) {
                mEditTextOt.setText(otPicking.getComplete_code());
                // A duplicate across all groups is rejected locally before any server call.
                if (!OTHelper.checkIsDuplicatedInGroups(otPicking, otPickingGroupList))
                    validateStatus(otPicking);
                else Toast.makeText(this, "La etiqueta " + otPicking.getComplete_code() + " ya fue insertada.", Toast.LENGTH_SHORT).show();
            } else Toast.makeText(this, "Código invalido.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks one box with confirmManifestOrders; only this request includes qr_data. The progress
     * dialog stays open until one of the callbacks dismisses it.
     */
    private void validateStatus(final OtPicking otPicking) {
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        JsonObject bodyManifest = new JsonObject();
        JsonArray orders = new JsonArray();

        JsonObject orderJson = new JsonObject();
        orderJson.addProperty("code", otPicking.getCode());
        orderJson.addProperty("address_code", otPicking.getAddress_code());
        orderJson.addProperty("schema_code", otPicking.getSchema_code());
        orderJson.addProperty("complete_code", otPicking.getComplete_code());
        orderJson.addProperty("units", otPicking.getUnits());
        orderJson.addProperty("qr_data", otPicking.getQr_data());
        orders.add(orderJson);

        bodyManifest.add("orders", orders);
        bodyManifest.addProperty("schema_id", PreferenceUtils.getSchemaId());
        bodyManifest.addProperty("edit_load", true);
        bodyManifest.addProperty("vehicle_result_id", vehicle_id);

        Call<JsonObject> call = ApiUtils.obtenerCliente(this, true).confirmManifestOrders(PreferenceUtils.getOrganizationId(), bodyManifest);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                if (response.isSuccessful()) {
                    JsonObject result = response.body();
                    // A body with success=false is shown through MessageResponseHelper using the
                    // HTTP code and the body.
                    if (result.get("success").getAsBoolean()) {
                        if (!result.get("data").isJsonNull() && !result.get("data").getAsJsonObject().get("address_1").isJsonNull()) {
                            otPicking.setAddress(result.get("data").getAsJsonObject().get("address_1").getAsString());
                        }
                        // units stays 0 when data or its units value is JSON null, and 0 means the
                        // piece is unavailable. In that case the box is not added, and the field
                        // keeps its code.
                        int units = 0;
                        if (!result.get("data").isJsonNull() && !result.get("data").getAsJsonObject().get("units").isJsonNull()) {
                            units = result.get("data").getAsJsonObject().get("units").getAsInt();
                        }

                        if (units == 0) {
                            MessageDialogHelper.showDialog(getString(R.string.dialog_title_warning), "Esta pieza no esta disponible.", getSupportFragmentManager());
                        } else {
                            // A box joining an existing group takes that group's address, so all
                            // boxes in a group show the same address. A new group records the
                            // server's units and is inserted at index 0, which is why the list
                            // scrolls to position 0.
                            OtPickingGroup otPickingGroup = OTHelper.getOtPickingGroup(otPicking, otPickingGroupList);
                            if (otPickingGroup != null) {
                                otPicking.setAddress(otPickingGroup.getAddress());
                                otPickingGroup.getOtPickingArrayList().add(otPicking);
                            } else {
                                otPickingGroup = new OtPickingGroup(otPicking.getAddress_code(), otPicking.getSchema_code(), otPicking.getCode(), units);
                                otPickingGroup.setAddress(otPicking.getAddress());
                                otPickingGroup.getOtPickingArrayList().add(otPicking);
                                otPickingGroupList.add(0, otPickingGroup);
                            }
                            // The field is cleared only after success, ready for the next scan.
                            mEditTextOt.setText("");
                            mRecyclerView.smoothScrollToPosition(0);
                            actCount();
                            Toast.makeText(ManifestActivity.this, "Exito, continúe.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ManifestActivity.this, MessageResponseHelper.getResponseMessage(response.code(), result), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Default text used when the error body cannot be read or parsed as JSON, or
                    // has no message.
                    String error_description = "Error " + response.code();
                    try {
                        JSONObject errorResponse = new JSONObject(response.errorBody().string());
                        // On invalid_route the box is remembered, the block is set and the warning
                        // button is shown. The return skips the error toast. The box is not added
                        // to any group here, and the later signed confirmation does not add it
                        // either.
                        if (!errorResponse.isNull("code") && errorResponse.get("code").equals("invalid_route")) {
                            openPopUpValidateSignature(otPicking);
                            blocked_by_invalid_route = true;
                            otPicking_invalid_route = otPicking;
                            imageButtonWarning.setVisibility(View.VISIBLE);
                            return;
                        } else
                            error_description = errorResponse.getString("message");
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(ManifestActivity.this, error_description, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                customProgressDialog.dismissDialog();
                Toast.makeText(ManifestActivity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openPopUpValidateSignature(final OtPicking otPicking) {
        // Shows the supervisor signature dialog for one box. The dialog returns the supervisor id
        // and the scanned qr_base64, and both go into confirmSignatureManifestOrder. Unlike
        // validateStatus, this body has no edit_load and puts qr_data at the top level, not inside
        // the order.
        SignatureValidationDialog.newInstance("Esta caja no corresponde a esta ruta, para continuar necesita la aprobación del supervisor.", otPicking.getComplete_code(), new SignatureValidationDialog.SignatureDialogListener() {
            @Override
            public void onScanData(int id, final String qr_base64) {
                JsonObject orderConfirmPostBody = new JsonObject();
                JsonArray orders = new JsonArray();

                JsonObject bodyJson = new JsonObject();
                bodyJson.addProperty("code", otPicking.getCode());
                bodyJson.addProperty("address_code", otPicking.getAddress_code());
                bodyJson.addProperty("schema_code", otPicking.getSchema_code());
                bodyJson.addProperty("complete_code", otPicking.getComplete_code());
                bodyJson.addProperty("units", otPicking.getUnits());
                orders.add(bodyJson);

                orderConfirmPostBody.add("orders", orders);
                orderConfirmPostBody.addProperty("schema_id", PreferenceUtils.getSchemaId());
                orderConfirmPostBody.addProperty("vehicle_result_id", vehicle_id);

                orderConfirmPostBody.addProperty("qr_data", qr_base64);
                orderConfirmPostBody.addProperty("validation_user_id", id);

                customProgressDialog.show(getSupportFragmentManager(), "progress");
                Call<JsonObject> call = ApiUtils.obtenerCliente(ManifestActivity.this, true).confirmSignatureManifestOrder(PreferenceUtils.getOrganizationId(), orderConfirmPostBody);

                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                        // Checked before the callback touches the progress dialog or views.
                        if (getApplicationContext() == null)
                            return;
                        customProgressDialog.dismissDialog();
                        if (response.isSuccessful()) {
                            // Success clears the block state, hides the warning and empties the
                            // field, so normal scanning can resume.
                            blocked_by_invalid_route = false;
                            otPicking_invalid_route = null;
                            imageButtonWarning.setVisibility(View.GONE);
                            mEditTextOt.setText("");
                            MessageDialogHelper.showDialog(getString(R.string.dialog_title), "Evento generado exitosamente, continúe.", getSupportFragmentManager());
                        } else {
                            String error_description = "Error " + response.code();
                            try {
                                JSONObject errorResponse = new JSONObject(response.errorBody().string());
                                error_description = errorResponse.getString("message");
                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(ManifestActivity.this, error_description, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                        if (getApplicationContext() == null)
                            return;
                        customProgressDialog.dismissDialog();
                    }
                });
            }
        }).show(getSupportFragmentManager(), "signature");
    }

    private void setIxvoviaActionBar() {
        // The toolbar becomes the action bar with an up arrow, and its title is blanked because
        // textViewTitle shows the title.
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
    }

    /**
     * Drops empty groups, gives the list to the adapter and recounts. For example, groups with 2,
     * 0 and 3 boxes become two groups, shown as "2 Grupo(s), 5 Caja(s)". A null box list is
     * skipped in the count, but filterListByDeleted calls size() on it first.
     */
    private void actCount() {
        filterListByDeleted();
        otPickingGroupAdapter.setlist(otPickingGroupList);
        int pieces = 0;
        for (OtPickingGroup ordersGroup : otPickingGroupList) {
            if (ordersGroup.getOtPickingArrayList() != null && ordersGroup.getOtPickingArrayList().size() > 0) {
                pieces = pieces +
                        ordersGroup.getOtPickingArrayList().size();
            }
        }

        String cadenaTodos = otPickingGroupList.size() + " Grupo(s), " + pieces + " Caja(s)";
        textViewCount.setText(cadenaTodos);
    }

    private void filterListByDeleted() {
        // Filters in place with clear then addAll, so the field keeps pointing at the same list
        // object.
        ArrayList<OtPickingGroup> newList = new ArrayList<>();
        for (OtPickingGroup group : otPickingGroupList) {
            if (group.getOtPickingArrayList().size() != 0)
                newList.add(group);
        }
        otPickingGroupList.clear();
        otPickingGroupList.addAll(newList);
    }

    //~~~~~~~~~~~~~~~~~~BARCODE_READER~~~~~~~~~~~~~~~~~~~~~~~~~

    @Override
    public void onResume() {
        // The hardware scanner is active only while this screen is in the foreground.
        super.onResume();
        registerScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterScanner();
    }

    private void registerScanner() {
        // The same receiver instance is reused, so the instance unregistered in onPause is the one
        // registered again.
        if (dataEditing == null)
            dataEditing = new DataEditing(this, false);

        IntentFilter filter = new IntentFilter(DataEditing.ACTION_BARCODE_DATA);
        registerReceiver(dataEditing, filter);
    }

    private void unregisterScanner() {
        if (dataEditing != null)
            unregisterReceiver(dataEditing);
    }

    @Override
    public void finishScanner(String barcode) {
        // Hardware scanner input takes the same validation path as typed codes.
        validateCode(barcode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera scan returns a result with null contents, which is ignored. Any
        // result ZXing does not recognize gives null here and falls through to the register-data
        // check.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null)
                validateCode(result.getContents());
        } else {
            if (requestCode == REQUEST_REGISTER_DATA && resultCode == Activity.RESULT_OK) {
                closeFinishedManifest();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the camera permission request made from the camera button.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                // Once permission is granted, clicking the camera button again starts the scan
                // without a second tap.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    Toast.makeText(ManifestActivity.this, "Habilite permisos para continuar.", Toast.LENGTH_SHORT).show();
                else mButtonCamera.performClick();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While blocked, leaving is not possible; back only reopens the signature dialog. A
        // non-empty manifest asks before leaving, and an empty one leaves at once.
        if (blocked_by_invalid_route && otPicking_invalid_route != null) {
            openPopUpValidateSignature(otPicking_invalid_route);
            return;
        }
        if (otPickingGroupList.size() > 0)
            askUserToLeave();
        else super.onBackPressed();
    }

    private void askUserToLeave() {
        YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning), "Está en medio de una operación.\n¿Desea salir?", getString(R.string.cancel), getString(R.string.accept), new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                // Calls the superclass directly to skip this class's onBackPressed override, which
                // would otherwise show the same question again.
                ManifestActivity.super.onBackPressed();
            }

            @Override
            public void onYesNoDialogNegativeClick() {

            }
        }).show(getSupportFragmentManager(), "yesno");
    }

    //------------------MENU--------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow goes through onBackPressed, so it gets the same block and confirm
                // checks.
                onBackPressed();
                break;
            case R.id.action_show_pending:
                actionShowPending();
                break;
            case R.id.action_enable_field:
                checkSignatureSupervisorEnableManual();
                break;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the vehicle's orders and groups them into a fresh list, with every group's units set
     * to 0. Codes that OTHelper cannot parse are skipped. A non-empty result opens
     * ShowPendingActivity, and an empty one shows a toast.
     */
    private void actionShowPending() {
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        Call<JsonObject> call = ApiUtils.obtenerCliente(ManifestActivity.this, true).getVehiclesByEmployerShow(PreferenceUtils.getOrganizationId(), vehicle_id, true, PreferenceUtils.getSchemaId(), false, true, false, false);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if (getApplicationContext() == null)
                    return;
                customProgressDialog.dismissDialog();
                if (response.isSuccessful() && response.body() != null) {
                    JsonArray orders = response.body().get("orders").getAsJsonArray();
                    // A local list that shadows the field, so the boxes being built up for the
                    // manifest are not touched.
                    ArrayList<OtPickingGroup> otPickingGroupList = new ArrayList<>();
                    for (int i = 0; i < orders.size(); i++) {
                        JsonObject order = orders.get(i).getAsJsonObject();

                        OtPicking otPicking = OTHelper.getOtPicking(order.get("complete_code").getAsString(), false);
                        if (otPicking == null) continue;
                        otPicking.setAddress(order.get("address_1").getAsString());
                        OtPickingGroup otPickingGroup = OTHelper.getOtPickingGroup(otPicking, otPickingGroupList);
                        if (otPickingGroup != null) {
                            otPicking.setAddress(otPickingGroup.getAddress());
                            otPickingGroup.getOtPickingArrayList().add(otPicking);
                        } else {
                            otPickingGroup = new OtPickingGroup(otPicking.getAddress_code(), otPicking.getSchema_code(), otPicking.getCode(), 0);
                            otPickingGroup.setAddress(otPicking.getAddress());
                            otPickingGroup.getOtPickingArrayList().add(otPicking);
                            // Appended at the end, unlike validateStatus, which inserts new groups
                            // at the front.
                            otPickingGroupList.add(otPickingGroup);
                        }
                    }
                    if (otPickingGroupList.size() > 0)
                        openShowPendingDialog(otPickingGroupList);
                    else
                        Toast.makeText(ManifestActivity.this, "No hay piezas pendientes.", Toast.LENGTH_SHORT).show();
                } else {
                    String error_description = "Error " + response.code();
                    try {
                        JSONObject errorResponse = new JSONObject(response.errorBody().string());
                        error_description = errorResponse.getString("message");
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(ManifestActivity.this, error_description, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                if (getApplicationContext() == null)
                    return;
                customProgressDialog.dismissDialog();
            }
        });

    }

    private void openShowPendingDialog(ArrayList<OtPickingGroup> arrayOtPickingGroup) {
        Intent intent = new Intent(this, ShowPendingActivity.class);
        intent.putExtra("vehicle_id", vehicle_id);
        intent.putExtra("is_manifest", true);
        // ManifestManager's group list is replaced with the pending groups before
        // ShowPendingActivity starts.
        ManifestManager.getInstance().setOtPickingGroupList(arrayOtPickingGroup);
        startActivity(intent);
    }

    @Override
    public void onDelete(OtPickingGroup otPickingGroup, int position) {
        // A delete needs a confirmation, then a supervisor signature, then the server delete.
        showDialogDelete(otPickingGroup, position);
    }

    @Override
    public void onOpenGroup(OtPickingGroup otPickingGroup, int position) {
        // The dialog can change the group's boxes. On dismiss, actCount drops groups that are now
        // empty and recounts.
        OtPickingManifestDialog.newInstance(vehicle_id, otPickingGroup, new OtPickingManifestDialog.OtPickingManifestDialogListener() {
            @Override
            public void onDialogDismiss() {
                actCount();
            }
        }).show(getSupportFragmentManager(), "dialog");
    }

    private void showDialogDelete(final OtPickingGroup otPickingGroup, final int position) {
        // The question shows the group code and how many boxes would be removed.
        YesNoDialogFragment.newInstance("Ixvovia", "¿Esta seguro de eliminar el código " +
                otPickingGroup.getCode() + "?\nTotal: " + otPickingGroup.getOtPickingArrayList().size(), "Cancelar", "Aceptar", new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                showValidationSignatureDialog(otPickingGroup, position);
            }

            @Override
            public void onYesNoDialogNegativeClick() {

            }
        }).show(getSupportFragmentManager(), "yesno");
    }

    private void showValidationSignatureDialog(final OtPickingGroup otPickingGroup, final int position) {
        // Sends every box in the group to deleteManifest, with the supervisor id, qr data and
        // missing=false. The group is removed locally only after the server succeeds.
        SignatureValidationDialog.newInstance("Para continuar necesita la aprobación del supervisor.", otPickingGroup.getOtPickingArrayList().size() + " caja(s)", new SignatureValidationDialog.SignatureDialogListener() {
            @Override
            public void onScanData(int id, final String qr_base64) {
                JsonObject orderConfirmPostBody = new JsonObject();
                JsonArray orders = new JsonArray();
                JsonObject bodyJson;
                for (OtPicking otPicking : otPickingGroup.getOtPickingArrayList()) {
                    bodyJson = new JsonObject();
                    bodyJson.addProperty("code", otPicking.getCode());
                    bodyJson.addProperty("address_code", otPicking.getAddress_code());
                    bodyJson.addProperty("schema_code", otPicking.getSchema_code());
                    bodyJson.addProperty("complete_code", otPicking.getComplete_code());
                    bodyJson.addProperty("units", otPicking.getUnits());
                    orders.add(bodyJson);
                }
                orderConfirmPostBody.add("orders", orders);
                orderConfirmPostBody.addProperty("schema_id", PreferenceUtils.getSchemaId());
                orderConfirmPostBody.addProperty("vehicle_result_id", vehicle_id);

                orderConfirmPostBody.addProperty("qr_data", qr_base64);
                orderConfirmPostBody.addProperty("validation_user_id", id);
                orderConfirmPostBody.addProperty("missing", false);

                customProgressDialog.show(getSupportFragmentManager(), "progress");
                Call<JsonObject> call = ApiUtils.obtenerCliente(ManifestActivity.this, true).deleteManifest(PreferenceUtils.getOrganizationId(), orderConfirmPostBody);

                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                        if (ManifestActivity.this.getApplicationContext() == null)
                            return;
                        customProgressDialog.dismissDialog();
                        if (response.isSuccessful()) {
                            // Removed by object, so the position argument is not needed.
                            otPickingGroupList.remove(otPickingGroup);
                            actCount();
                        } else {

                            String error_description = "Error " + response.code();
                            try {
                                JSONObject errorResponse = new JSONObject(response.errorBody().string());
                                error_description = errorResponse.getString("message");
                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(ManifestActivity.this, error_description, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                        if (ManifestActivity.this.getApplicationContext() == null)
                            return;
                        customProgressDialog.dismissDialog();
                    }
                });
            }
        }).show(getSupportFragmentManager(), "signature");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manifest, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    private void checkSignatureSupervisorEnableManual() {
        // Once manual entry is enabled it stays enabled, and later taps only repeat the toast.
        if (mEditTextOt.isEnabled()) {
            Toast.makeText(this, "Ingreso manual habilitado.", Toast.LENGTH_SHORT).show();
        } else
            SignatureValidationDialog.newInstance("Habilitar ingreso manual de códigos, para continuar necesita la aprobación del supervisor.", "", new SignatureValidationDialog.SignatureDialogListener() {
                @Override
                public void onScanData(int id, String qr_data) {
                    // The supervisor id and qr data are not sent anywhere. Completing the
                    // signature dialog is enough to enable the field.
                    mEditTextOt.setEnabled(true);
                    Toast.makeText(ManifestActivity.this, "Ingreso manual habilitado.", Toast.LENGTH_SHORT).show();
                }
            }).show(getSupportFragmentManager(), "signature");
    }
}
