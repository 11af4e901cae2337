/*
 * Runs a reception screen where boxes from a vehicle route are scanned one at a time, checked with
 * the server, grouped locally and finally submitted as a closed reception. Codes come from three
 * inputs: typed text (the add button or the Enter key), a ZXing camera scan returned in
 * onActivityResult, and a hardware scanner broadcast delivered by DataEditing to finishScanner.
 * All three lead into validateCode, which parses the code, rejects duplicates and then calls
 * validateStatus for the server check. Accepted boxes go into otPickingGroupList, which comes from
 * ManifestManager and is shown by the adapter; actCount prunes empty groups and refreshes the
 * counters after every change. An "invalid_route" rejection blocks the screen until a supervisor
 * signature is confirmed, and the finish button sends every box with is_closing true and closes
 * the screen on success.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives delete and open-group clicks from the adapter through OtPickingListener, and
 * hardware-scanned codes through OnfinishScannerListener.
 */
public class ReceptionRouteActivity extends AppCompatActivity implements OtPickingGroupAdapter.OtPickingListener, DataEditing.OnfinishScannerListener {
    private static final String TAG = ReceptionRouteActivity.class.getSimpleName();
    private EditText mEditTextOt;
    private ImageButton mButtonAdd, mButtonCamera, imageButtonWarning;
    private RecyclerView mRecyclerView;
    private Button buttonFinish;
    private TextView textViewCount, mTextViewName, textViewTitle;
    private CustomProgressDialog customProgressDialog;
    private Toolbar mToolbar;
    private OtPickingGroupAdapter otPickingGroupAdapter;
    /**
     * Starts empty but is reassigned in onCreate to the list from ManifestManager.
     * filterListByDeleted rewrites it in place with clear and addAll instead of reassigning it, so
     * the reference passed to the adapter stays the object that is edited here.
     */
    private ArrayList<OtPickingGroup> otPickingGroupList = new ArrayList<>();
    /**
     * Read from the "vehicle_id" extra and left at 0 when there are no extras; sent as
     * vehicle_result_id in every reception and signature request and as the vehicle argument when
     * pending boxes are fetched.
     */
    private int vehicle_id;
    private String vehicle_plate;
    private DataEditing dataEditing;
    /**
     * Set together with otPicking_invalid_route when the server answers "invalid_route", and
     * cleared together with it when the supervisor confirmation succeeds. While both are set, the
     * back key and the warning button reopen the signature dialog instead of their usual actions.
     */
    private boolean blocked_by_invalid_route;
    private OtPicking otPicking_invalid_route;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reception_route);
        // Extras are read only when present; otherwise vehicle_id stays 0 and vehicle_plate stays
        // null, which also leaves the title text unchanged below.
        if (getIntent().getExtras() != null) {
            vehicle_id = getIntent().getExtras().getInt("vehicle_id");
            vehicle_plate = getIntent().getExtras().getString("vehicle_plate");
        }
        String trip_name = getIntent().getExtras().getString("name");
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
        imageButtonWarning = findViewById(R.id.imageButtonWarning);

        // Hidden until a scan is rejected with "invalid_route"; validateStatus shows it and a
        // successful supervisor confirmation hides it again.
        imageButtonWarning.setVisibility(View.GONE);

        // The screen starts from whatever groups ManifestManager currently holds, and these are
        // counted and shown before any scan.
        otPickingGroupList = ManifestManager.getInstance().getOtPickingGroupList();

        // The adapter reports row actions back to this activity through onDelete and onOpenGroup.
        otPickingGroupAdapter = new OtPickingGroupAdapter(this, otPickingGroupList, this, false);


        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(otPickingGroupAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mTextViewName.setText(String.format("%s", PreferenceUtils.getFullName()));
        // The title is set only when a plate was passed. For example, a name of "Ruta 3" and a
        // plate of "ABC123" show "Ruta 3 - ABC123".
        if (vehicle_plate != null) {
            textViewTitle.setText(trip_name + " - " + vehicle_plate);
        }

        // The typed text is trimmed before validation, so input made only of spaces becomes empty
        // and validateCode ignores it.
        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateCode(mEditTextOt.getText().toString().trim());
            }
        });

        mEditTextOt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Reacting only to ACTION_DOWN makes one Enter press (down plus up) validate once.
                // Returning true consumes the key, so the EditText's own Enter handling does not
                // also run.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    validateCode(mEditTextOt.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        mButtonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without camera permission, the handler requests it with request code 1 and
                // stops. onRequestPermissionsResult clicks this button again once the permission
                // is granted, so the scan then starts without a second tap.
                if (ActivityCompat.checkSelfPermission(ReceptionRouteActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ReceptionRouteActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                    return;
                }

                // ZXing opens its scanner activity; the scanned text comes back through
                // onActivityResult and is passed to validateCode.
                IntentIntegrator integrator = new IntentIntegrator(ReceptionRouteActivity.this);
                integrator.setOrientationLocked(true);
                integrator.initiateScan();
            }
        });

        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no groups the button does nothing, so an empty reception is never
                // submitted.
                if (otPickingGroupList.size() > 0) {
                    finishAction();
                }
            }
        });

        imageButtonWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a box is waiting for supervisor approval, the button reopens the signature
                // dialog. Otherwise the state has already been cleared, so the button simply hides
                // itself.
                if (blocked_by_invalid_route && otPicking_invalid_route != null)
                    openPopUpValidateSignature(otPicking_invalid_route);
                else
                    imageButtonWarning.setVisibility(View.GONE);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on every keystroke through the adapter's Filter. Submit returns
                // false, so the SearchView keeps its default submit handling.
                filterOrderList(newText);
                return true;
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere on the collapsed SearchView expands it, not only tapping its
                // icon.
                searchView.setIconified(false);
            }
        });

        // Prunes empty groups and shows the counts for the list loaded from ManifestManager, then
        // installs the toolbar.
        actCount();
        setIxvoviaActionBar();
    }

    /**
     * Filters only what the adapter displays. otPickingGroupList itself is unchanged, so the
     * counts and the finish payload still cover every group.
     */
    private void filterOrderList(String text) {
        otPickingGroupAdapter.getFilter().filter(text);
    }

    /**
     * Asks for confirmation before closing the reception. Only the positive button calls
     * callApiFinish; the negative button just dismisses the dialog.
     */
    private void finishAction() {
        YesNoDialogFragment yesNoDialog = YesNoDialogFragment.newInstance(getString(R.string.dialog_title), "¿Está seguro de generar recepción?", "Cancelar", "Aceptar", new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogNegativeClick() {

            }

            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialogFragment) {
                callApiFinish();
            }
        });
        yesNoDialog.show(getSupportFragmentManager(), "ysno");
    }

    /**
     * Flattens every group into a single "orders" array, one object per box. For example, groups
     * holding 3 and 2 boxes produce 5 entries. The same receiveOrderRoute endpoint used for each
     * scan is called here with is_closing true instead of false, and without per-box qr_data.
     */
    private void callApiFinish() {
        // The progress dialog is shown before the request is queued and dismissed first thing in
        // both callbacks, so it never outlives the request.
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        JsonObject jsonObject = new JsonObject();
        JsonArray jsonArray = new JsonArray();
        for (OtPickingGroup otPickingGroup : otPickingGroupList) {
            for (OtPicking otPicking : otPickingGroup.getOtPickingArrayList()) {
                JsonObject jsonObjectOt = new JsonObject();
                jsonObjectOt.addProperty("code", otPicking.getCode());
                jsonObjectOt.addProperty("address_code", otPicking.getAddress_code());
                jsonObjectOt.addProperty("schema_code", otPicking.getSchema_code());
                jsonObjectOt.addProperty("complete_code", otPicking.getComplete_code());
                jsonObjectOt.addProperty("units", otPicking.getUnits());
                jsonArray.add(jsonObjectOt);
            }
        }

        jsonObject.add("orders", jsonArray);
        jsonObject.addProperty("vehicle_result_id", vehicle_id);
        jsonObject.addProperty("schema_id", PreferenceUtils.getSchemaId());
        jsonObject.addProperty("is_closing", true);

        Call<JsonObject> call = ApiUtils.obtenerCliente(ReceptionRouteActivity.this, true).receiveOrderRoute(PreferenceUtils.getOrganizationId(), jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                // On an HTTP success the screen closes right away. The response body is not
                // inspected here, unlike in validateStatus.
                if (response.isSuccessful()) {
                    Toast.makeText(ReceptionRouteActivity.this, "Recepción terminada.", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    try {
                        // The error body is expected to be JSON with a "detail" array. At most the
                        // first 5 entries are shown, one per line, so 7 details show only the
                        // first 5. A missing "detail" key or an unreadable body throws, and the
                        // dialog falls back to "Error " plus the status code, for example "Error
                        // 500".
                        JSONObject errorResponse = new JSONObject(response.errorBody().string());
                        JSONArray details = errorResponse.getJSONArray("detail");
                        int max = 5;
                        int length = Math.min(details.length(), max);
                        StringBuilder response_text = new StringBuilder();
                        for (int i = 0; i < length; i++) {
                            String detail = details.getString(i);
                            if (i == 0)
                                response_text.append(detail);
                            else
                                response_text.append("\n").append(detail);
                        }
                        MessageDialogHelper.showDialog("Advertencia", response_text.toString(), getSupportFragmentManager());
                    } catch (JSONException | IOException e) {
                        MessageDialogHelper.showDialog("Advertencia", "Error " + response.code(), getSupportFragmentManager());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure or an exception while building the call leaves the screen and
                // the list as they were, so the user can try to finish again.
                customProgressDialog.dismissDialog();
                MessageDialogHelper.showDialog("Advertencia", "Error de conexión", getSupportFragmentManager());
            }
        });
    }

    /**
     * Lets the user either leave (the negative button finishes the activity) or start a fresh
     * scanning pass through setDefaultView.
     */
    private void askContinue() {
        YesNoDialogFragment yesNoDialog = YesNoDialogFragment.newInstance(getString(R.string.title_dialog_ixvovia), "¿Desea continuar con otro proceso de escaneo?", "Salir", "Aceptar", new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogNegativeClick() {
                finish();
            }

            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialogFragment) {
                setDefaultView();
            }
        });
        yesNoDialog.show(getSupportFragmentManager(), "yesno");
    }

    /**
     * Relaunches this screen with its original intent, so vehicle_id, vehicle_plate and the name
     * extras are read again. The new instance rebuilds its list from ManifestManager in onCreate.
     */
    private void setDefaultView() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Shared by all three inputs. Empty codes are ignored. The raw code is first written into the
     * field so camera and scanner input is visible. If it parses, the field shows the complete
     * code instead, and a box already present in any group is rejected with a toast and never
     * reaches the server. If parsing returns null, an "invalid code" toast is shown and the raw
     * text stays in the field.
     */
    private void validateCode(String code) {
        if (code.isEmpty())
            return;
        mEditTextOt.setText(code);
        OtPicking otPicking = OTHelper.getOtPicking(code, false);
        if (otPicking != null) {
            mEditTextOt.setText(otPicking.getComplete_code());
            if (!OTHelper.checkIsDuplicatedInGroups(otPicking, otPickingGroupList))
                validateStatus(otPicking);
            else
                Toast.makeText(ReceptionRouteActivity.this, "La etiqueta " + otPicking.getComplete_code() + " ya fue insertada.", Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(ReceptionRouteActivity.this, "Código invalido.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Sends a single box, including its qr_data, with is_closing false, which asks the server only
     * to validate it. The box is added locally only when the HTTP call succeeds and the body's
     * "success" is true. An "invalid_route" error instead starts the supervisor approval flow.
     */
    private void validateStatus(OtPicking otPicking) {
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        JsonObject jsonObject = new JsonObject();
        JsonArray jsonArray = new JsonArray();
        JsonObject jsonObjectOt = new JsonObject();
        jsonObjectOt.addProperty("code", otPicking.getCode());
        jsonObjectOt.addProperty("address_code", otPicking.getAddress_code());
        jsonObjectOt.addProperty("schema_code", otPicking.getSchema_code());
        jsonObjectOt.addProperty("complete_code", otPicking.getComplete_code());
        jsonObjectOt.addProperty("units", otPicking.getUnits());
        jsonObjectOt.addProperty("qr_data", otPicking.getQr_data());
        jsonArray.add(jsonObjectOt);
        jsonObject.add("orders", jsonArray);
        jsonObject.addProperty("schema_id", PreferenceUtils.getSchemaId());
        jsonObject.addProperty("vehicle_result_id", vehicle_id);
        jsonObject.addProperty("is_closing", false);

        Call<JsonObject> call = ApiUtils.obtenerCliente(ReceptionRouteActivity.this, true).receiveOrderRoute(PreferenceUtils.getOrganizationId(), jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                if (response.isSuccessful()) {
                    JsonObject jsonResponse = response.body();

                    if (jsonResponse.get("success").getAsBoolean()) {
                        OtPickingGroup otPickingGroup;

                        // The box's address is replaced by data.address_1 only when both data and
                        // address_1 are non-null; otherwise it keeps the address set when it was
                        // parsed.
                        if (!jsonResponse.get("data").isJsonNull() && !jsonResponse.get("data").getAsJsonObject().get("address_1").isJsonNull())
                            otPicking.setAddress(jsonResponse.get("data").getAsJsonObject().get("address_1").getAsString());

                        int units = 0;
                        String vehicle_code = null;
                        Integer position = null;
                        String postal_code_zone = null;
                        // Each optional field falls back independently: units to 0, the others to
                        // null. For example, data {"units":4,"vehicle_code":null,...} yields units
                        // 4 and vehicle_code null. When data itself is null, all four keep their
                        // defaults.
                        if (!jsonResponse.get("data").isJsonNull()) {
                            units = !jsonResponse.get("data").getAsJsonObject().get("units").isJsonNull() ? jsonResponse.get("data").getAsJsonObject().get("units").getAsInt() : 0;
                            vehicle_code = !jsonResponse.get("data").getAsJsonObject().get("vehicle_code").isJsonNull() ? jsonResponse.get("data").getAsJsonObject().get("vehicle_code").getAsString() : null;
                            position = !jsonResponse.get("data").getAsJsonObject().get("position").isJsonNull() ? jsonResponse.get("data").getAsJsonObject().get("position").getAsInt() : null;
                            postal_code_zone = !jsonResponse.get("data").getAsJsonObject().get("postal_code_zone").isJsonNull() ? jsonResponse.get("data").getAsJsonObject().get("postal_code_zone").getAsString() : null;
                        }

                        // When a matching group already exists, the box takes that group's address
                        // so every box in a group shows the same one. The group's vehicle code,
                        // position and zone are overwritten by the latest response, and the units
                        // returned by the server are used only when a new group is created.
                        otPickingGroup = OTHelper.getOtPickingGroup(otPicking, otPickingGroupList);
                        if (otPickingGroup != null) {
                            otPicking.setAddress(otPickingGroup.getAddress());
                            otPickingGroup.getOtPickingArrayList().add(otPicking);
                            otPickingGroup.setVehicle_code(vehicle_code);
                            otPickingGroup.setPosition(position);
                            otPickingGroup.setPostal_code_zone(postal_code_zone);
                        } else {
                            // A new group is keyed by the box's address code, schema code and
                            // code, with the server's units. It is inserted at index 0, so the
                            // newest group is at the top, which is why the list scrolls to
                            // position 0 below.
                            otPickingGroup = new OtPickingGroup(otPicking.getAddress_code(), otPicking.getSchema_code(), otPicking.getCode(), units);
                            otPickingGroup.setAddress(otPicking.getAddress());
                            otPickingGroup.getOtPickingArrayList().add(otPicking);
                            otPickingGroup.setVehicle_code(vehicle_code);
                            otPickingGroup.setPosition(position);
                            otPickingGroup.setPostal_code_zone(postal_code_zone);
                            otPickingGroupList.add(0, otPickingGroup);
                        }
                        // Clearing the field readies it for the next code. actCount then pushes
                        // the changed list to the adapter and updates the group and box totals.
                        mEditTextOt.setText("");
                        mRecyclerView.smoothScrollToPosition(0);
                        actCount();
                        Toast.makeText(ReceptionRouteActivity.this, "Exito, continúe.", Toast.LENGTH_SHORT).show();
                    } else {
                        // HTTP success with "success" false: the message text is built by
                        // MessageResponseHelper from the status code and the body, and the box is
                        // not added.
                        Toast.makeText(ReceptionRouteActivity.this, MessageResponseHelper.getResponseMessage(response.code(), jsonResponse), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // On an HTTP error the toast text starts as "Error " plus the status code and
                    // is replaced by the body's "message" when that can be read. The "code" field
                    // is checked first because one value changes the whole flow.
                    String message_error = "Error " + response.code();
                    Object code = null;
                    try {
                        JSONObject errorResponse = new JSONObject(response.errorBody().string());
                        if (!errorResponse.isNull("code")) {
                            code = errorResponse.get("code");
                        }
                        // A box from another route needs supervisor approval before continuing
                        if (code != null && code.equals("invalid_route")) {
                            // The box is not added to the list. Instead it is held for the
                            // supervisor confirmation, and the warning button plus back handling
                            // let the user reopen the dialog if it is dismissed. The return skips
                            // the error toast.
                            openPopUpValidateSignature(otPicking);
                            blocked_by_invalid_route = true;
                            otPicking_invalid_route = otPicking;
                            imageButtonWarning.setVisibility(View.VISIBLE);
                            return;
                        }
                        // getString throws when "message" is missing; the exception is caught and
                        // the default "Error <code>" text is kept.
                        message_error = errorResponse.getString("message");
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(ReceptionRouteActivity.this, message_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                customProgressDialog.dismissDialog();
                Toast.makeText(ReceptionRouteActivity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the supervisor dialog with the box's complete code. When the dialog returns a
     * supervisor user id and the scanned QR text, the box is sent to confirmSignatureManifestOrder
     * with those values at the top level of the request. Here qr_data is the supervisor's scan,
     * not the box's own qr_data as in validateStatus.
     */
    private void openPopUpValidateSignature(OtPicking otPicking) {
        DialogFragment dialogFragment = SignatureValidationDialog.newInstance(
                "Esta caja no corresponde a esta ruta, para continuar necesita la aprobación del supervisor.",
                otPicking.getComplete_code(),
                new SignatureValidationDialog.SignatureDialogListener() {
                    @Override
                    public void onScanData(int validation_user_id, String qrText) {
                        JsonObject jsonObject = new JsonObject();
                        JsonArray jsonArray = new JsonArray();
                        JsonObject jsonObjectOt = new JsonObject();
                        jsonObjectOt.addProperty("code", otPicking.getCode());
                        jsonObjectOt.addProperty("address_code", otPicking.getAddress_code());
                        jsonObjectOt.addProperty("schema_code", otPicking.getSchema_code());
                        jsonObjectOt.addProperty("complete_code", otPicking.getComplete_code());
                        jsonObjectOt.addProperty("units", otPicking.getUnits());
                        jsonArray.add(jsonObjectOt);
                        jsonObject.add("orders", jsonArray);
                        jsonObject.addProperty("schema_id", PreferenceUtils.getSchemaId());
                        jsonObject.addProperty("vehicle_result_id", vehicle_id);
                        jsonObject.addProperty("qr_data", qrText);
                        jsonObject.addProperty("validation_user_id", validation_user_id);
                        customProgressDialog.show(getSupportFragmentManager(), "progress");
                        Call<JsonObject> call = ApiUtils.obtenerCliente(ReceptionRouteActivity.this, true).confirmSignatureManifestOrder(PreferenceUtils.getOrganizationId(), jsonObject);
                        call.enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                // The callback returns early without touching views or dialogs
                                // when getApplicationContext returns null.
                                if (getApplicationContext() == null)
                                    return;
                                customProgressDialog.dismissDialog();
                                // Success only lifts the block: the flag, the held box and the
                                // warning button are cleared. The box is not added to
                                // otPickingGroupList here, so the group and box counts stay
                                // unchanged.
                                if (response.isSuccessful()) {
                                    blocked_by_invalid_route = false;
                                    otPicking_invalid_route = null;
                                    imageButtonWarning.setVisibility(View.GONE);
                                    mEditTextOt.setText("");
                                    MessageDialogHelper.showDialog(getString(R.string.dialog_title), "Evento generado exitosamente, continúe.", getSupportFragmentManager());
                                } else {
                                    String message_error = "Error " + response.code();
                                    try {
                                        JSONObject errorResponse = new JSONObject(response.errorBody().string());
                                        message_error = errorResponse.getString("message");
                                    } catch (JSONException | IOException e) {
                                        e.printStackTrace();
                                    }
                                    Toast.makeText(ReceptionRouteActivity.this, message_error, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                // A failure only dismisses the progress dialog. No message is
                                // shown, and the block and warning button remain, so the
                                // confirmation can be retried.
                                if (getApplicationContext() == null)
                                    return;
                                customProgressDialog.dismissDialog();
                            }
                        });
                    }
                }
        );
        dialogFragment.show(getSupportFragmentManager(), "signature");
    }

    /**
     * Uses the toolbar as the action bar with an up arrow. The toolbar title is emptied because
     * textViewTitle carries the screen title.
     */
    private void setIxvoviaActionBar() {
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
    }

    /**
     * First drops groups that have no boxes, then hands the list to the adapter and sums the
     * boxes. For example, groups holding 3, 0 and 2 boxes become two groups, shown as "2 Grupo(s),
     * 5 Caja(s)".
     */
    private void actCount() {
        filterListByDeleted();
        otPickingGroupAdapter.setlist(otPickingGroupList);

        int total = 0;
        for (OtPickingGroup otPickingGroup : otPickingGroupList) {
            if (otPickingGroup.getOtPickingArrayList() == null || otPickingGroup.getOtPickingArrayList().size() <= 0)
                continue;
            total += otPickingGroup.getOtPickingArrayList().size();
        }
        textViewCount.setText(otPickingGroupList.size() + " Grupo(s), " + total + " Caja(s)");

    }

    /**
     * Rebuilds the list in place with clear and addAll, keeping only groups that still hold at
     * least one box, so every holder of this list reference sees the pruned contents.
     */
    private void filterListByDeleted() {
        ArrayList<OtPickingGroup> otPickingGroupFiltered = new ArrayList<>();
        for (OtPickingGroup otPickingGroup : otPickingGroupList) {
            if (otPickingGroup.getOtPickingArrayList().size() != 0)
                otPickingGroupFiltered.add(otPickingGroup);
        }
        otPickingGroupList.clear();
        otPickingGroupList.addAll(otPickingGroupFiltered);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hardware scanner receiver is registered only while the screen is in the foreground
        // and is unregistered in onPause, keeping the calls paired across resume cycles.
        registerScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterScanner();
    }

    private void registerScanner() {
        // The receiver is created on the first resume and reused after that, so onPause always
        // unregisters the same instance that was registered.
        if (dataEditing == null) {
            dataEditing = new DataEditing(this, false);
        }
        registerReceiver(dataEditing, new IntentFilter(DataEditing.ACTION_BARCODE_DATA));
    }

    private void unregisterScanner() {
        if (dataEditing != null) {
            unregisterReceiver(dataEditing);
        }
    }

    @Override
    public void finishScanner(String code) {
        validateCode(code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that are not ZXing's, and those go to
        // super. A cancelled scan has null contents and is ignored.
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
        // Request code 1 matches the camera request. performClick reruns the camera handler, which
        // now passes the permission check and starts the scan.
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mButtonCamera.performClick();
            } else {
                Toast.makeText(this, "Habilite permisos para continuar.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order. A pending supervisor approval reopens the signature
        // dialog. A non-empty list asks for confirmation before leaving. Only an empty list leaves
        // directly.
        if (blocked_by_invalid_route && otPicking_invalid_route != null) {
            openPopUpValidateSignature(otPicking_invalid_route);
        } else if (otPickingGroupList.size() > 0) {
            askUserToLeave();
        } else {
            super.onBackPressed();
        }
    }

    private void askUserToLeave() {
        YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.newInstance(
                getString(R.string.dialog_title_warning),
                "Está en medio de una operación.\n¿Desea salir?",
                getString(R.string.cancel),
                getString(R.string.accept),
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogNegativeClick() {
                    }

                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        // Calling super directly skips this class's onBackPressed, so confirming
                        // does not reopen the same prompt.
                        ReceptionRouteActivity.super.onBackPressed();
                    }
                }
        );
        yesNoDialogFragment.show(getSupportFragmentManager(), "yesno");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed, so it gets the same blocking and confirmation
        // rules as the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_show_pending:
                actionShowPending();
                break;
            case R.id.action_enable_field:
                checkSignatureSupervisorEnableManual();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the vehicle's orders and rebuilds them into groups with the same OTHelper matching
     * used for scans. Unlike validateStatus, new groups get 0 units and are appended in server
     * order. If any group results, they open in ShowPendingActivity; otherwise a "nothing pending"
     * toast is shown.
     */
    private void actionShowPending() {
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        Call<JsonObject> call = ApiUtils.obtenerCliente(this, true).getVehiclesByEmployerShow(
                PreferenceUtils.getOrganizationId(),
                vehicle_id,
                true,
                PreferenceUtils.getSchemaId(),
                true,
                false,
                false,
                true
        );
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (getApplicationContext() == null)
                    return;
                customProgressDialog.dismissDialog();
                if (response.isSuccessful() && response.body() != null) {
                    // Expects "orders" to be a JSON array in the body. Each entry needs
                    // "complete_code" and "address_1".
                    JsonArray orders_pending = response.body().get("orders").getAsJsonArray();
                    ArrayList<OtPickingGroup> otPickingGroups_pending = new ArrayList<>();
                    for (int i = 0; i < orders_pending.size(); i++) {
                        JsonObject item = orders_pending.get(i).getAsJsonObject();
                        OtPicking otPicking = OTHelper.getOtPicking(item.get("complete_code").getAsString(), false);
                        // Entries whose complete_code does not parse are skipped silently and do
                        // not count toward the pending total.
                        if (otPicking == null) continue;
                        otPicking.setAddress(item.get("address_1").getAsString());
                        OtPickingGroup otPickingGroup = OTHelper.getOtPickingGroup(otPicking, otPickingGroups_pending);
                        if (otPickingGroup != null) {
                            otPicking.setAddress(otPickingGroup.getAddress());
                            otPickingGroup.getOtPickingArrayList().add(otPicking);
                        } else {
                            otPickingGroup = new OtPickingGroup(otPicking.getAddress_code(), otPicking.getSchema_code(), otPicking.getCode(), 0);
                            otPickingGroup.setAddress(otPicking.getAddress());
                            otPickingGroup.getOtPickingArrayList().add(otPicking);
                            otPickingGroups_pending.add(otPickingGroup);
                        }
                    }
                    if (otPickingGroups_pending.size() > 0)
                        openShowPendingDialog(otPickingGroups_pending);
                    else
                        Toast.makeText(ReceptionRouteActivity.this, "No hay piezas pendientes.", Toast.LENGTH_SHORT).show();
                } else {
                    String message_error = "Error " + response.code();
                    try {
                        JSONObject errorResponse = new JSONObject(response.errorBody().string());
                        message_error = errorResponse.getString("message");
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(ReceptionRouteActivity.this, message_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (getApplicationContext() == null)
                    return;
                customProgressDialog.dismissDialog();
            }
        });
    }

    /**
     * The groups are passed to ShowPendingActivity through ManifestManager, the same holder
     * onCreate reads its list from, rather than through intent extras. is_manifest false is sent
     * along with vehicle_id.
     */
    private void openShowPendingDialog(ArrayList<OtPickingGroup> otPickingGroups) {
        Intent intent = new Intent(ReceptionRouteActivity.this, ShowPendingActivity.class);
        intent.putExtra("vehicle_id", vehicle_id);
        intent.putExtra("is_manifest", false);
        ManifestManager.getInstance().setOtPickingGroupList(otPickingGroups);
        startActivity(intent);
    }

    @Override
    public void onDelete(OtPickingGroup otPickingGroup, int position) {
        showDialogDelete(position);
    }

    @Override
    public void onOpenGroup(OtPickingGroup otPickingGroup, int position) {
        DialogFragment otPickingDialog = OtPickingDialog.newInstance(otPickingGroup, new OtPickingDialog.OtPickingDialogListener() {
            @Override
            public void onDialogDismiss(boolean refresh) {
            }
        });
        otPickingDialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * The prompt shows the group's code and its box count, for example "Total: 3". Confirming
     * removes the whole group at that position, and actCount then refreshes the adapter and the
     * totals.
     */
    private void showDialogDelete(final int position) {
        YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.newInstance("Ixvovia", "¿Esta seguro de eliminar el código " + otPickingGroupList.get(position).getCode() + "?\nTotal: " + otPickingGroupList.get(position).getOtPickingArrayList().size(), "Cancelar", "Aceptar", new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogNegativeClick() {

            }

            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                otPickingGroupList.remove(position);
                actCount();
            }
        });
        yesNoDialogFragment.show(getSupportFragmentManager(), "yesno");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the menu whose action_show_pending and action_enable_field items are handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_reception_vehicle, menu);
        return true;
    }

    /**
     * When the field is already enabled, the method only repeats the confirmation toast. Otherwise
     * a supervisor signature, requested with an empty code, enables manual entry. The approval is
     * applied only locally: no request is made, and the returned user id and QR text are not used.
     */
    private void checkSignatureSupervisorEnableManual() {
        if (mEditTextOt.isEnabled()) {
            Toast.makeText(ReceptionRouteActivity.this, "Ingreso manual habilitado.", Toast.LENGTH_SHORT).show();
            return;
        }
        DialogFragment dialogFragment = SignatureValidationDialog.newInstance(
                "Habilitar ingreso manual de códigos, para continuar necesita la aprobación del supervisor.",
                "",
                new SignatureValidationDialog.SignatureDialogListener() {
                    @Override
                    public void onScanData(int validation_user_id, String qrText) {
                        mEditTextOt.setEnabled(true);
                        Toast.makeText(ReceptionRouteActivity.this, "Ingreso manual habilitado.", Toast.LENGTH_SHORT).show();
                    }
                }
        );
        dialogFragment.show(getSupportFragmentManager(), "signature");
    }


}
