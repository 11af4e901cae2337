/*
 * Builds the main menu screen of the warehouse app, as an activity that extends AppCompatActivity,
 * and routes the user to each work module. onCreate binds one button per module to a launcher
 * method, then setVisibilityModules hides every button and shows only those enabled by the stored
 * action list, or by the stored module list when there are no actions. Most launchers first
 * collect input through a vehicle or product-line dialog, and some also call the server through
 * ApiUtils. They then start the target activity and pass the button's current text as the "name"
 * extra; route and manifest data travel through the ManifestManager singleton instead of the
 * intent. The options menu covers pending uploads, a confirmed logout that clears preferences, and
 * signature screens gated by role. Between onResume and onPause the activity receives location
 * updates and saves fixes accurate to within 96 metres into PreferenceUtils.
 */
package com.ixvovia.mobile.app.warehouse.Fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.activities.AssignPlatformActivity;
import com.ixvovia.mobile.app.warehouse.activities.CreateRouteActivity;
import com.ixvovia.mobile.app.warehouse.activities.FormActivity;
import com.ixvovia.mobile.app.warehouse.activities.ManifestActivity;
import com.ixvovia.mobile.app.warehouse.activities.OperationManagementActivity;
import com.ixvovia.mobile.app.warehouse.activities.ReceptionActivity;
import com.ixvovia.mobile.app.warehouse.activities.ReceptionItemsActivity;
import com.ixvovia.mobile.app.warehouse.activities.ReceptionPickupActivity;
import com.ixvovia.mobile.app.warehouse.activities.ReceptionRouteActivity;
import com.ixvovia.mobile.app.warehouse.activities.RegisterSignatureActivity;
import com.ixvovia.mobile.app.warehouse.activities.ScanEmbarque2Activity;
import com.ixvovia.mobile.app.warehouse.activities.ScanEmbarqueActivity;
import com.ixvovia.mobile.app.warehouse.activities.ScanPicking2Activity;
import com.ixvovia.mobile.app.warehouse.activities.ScanPickingActivity;
import com.ixvovia.mobile.app.warehouse.activities.UploadActivity;
import com.ixvovia.mobile.app.warehouse.dialogs.ChooseProductLineDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.ChooseVehicleDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.CustomProgressDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.MessageDialogFragment;
import com.ixvovia.mobile.app.warehouse.dialogs.QRSignatureDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.VehicleResultsSearcherDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.VehicleSearcherDialog;
import com.ixvovia.mobile.app.warehouse.model.ActionV2;
import com.ixvovia.mobile.app.warehouse.model.Operation;
import com.ixvovia.mobile.app.warehouse.model.Order;
import com.ixvovia.mobile.app.warehouse.model.OtPicking;
import com.ixvovia.mobile.app.warehouse.model.OtPickingGroup;
import com.ixvovia.mobile.app.warehouse.model.Platform;
import com.ixvovia.mobile.app.warehouse.model.ProductLine;
import com.ixvovia.mobile.app.warehouse.model.VehicleObject;
import com.ixvovia.mobile.app.warehouse.model.VehicleResultObject;
import com.ixvovia.mobile.app.warehouse.model.responses.ActionsV2Response;
import com.ixvovia.mobile.app.warehouse.model.responses.OperationsResponse;
import com.ixvovia.mobile.app.warehouse.model.responses.OrderResponse;
import com.ixvovia.mobile.app.warehouse.model.responses.PlatformResponse;
import com.ixvovia.mobile.app.warehouse.utils.DateUtils;
import com.ixvovia.mobile.app.warehouse.utils.IxvoviaTimeUtils;
import com.ixvovia.mobile.app.warehouse.utils.ManifestManager;
import com.ixvovia.mobile.app.warehouse.utils.MessageDialogHelper;
import com.ixvovia.mobile.app.warehouse.utils.MessageResponseHelper;
import com.ixvovia.mobile.app.warehouse.utils.OTHelper;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;
import com.ixvovia.mobile.app.warehouse.utils.ProductLinesHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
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
 * The menu is built in onCreate and in onCreateOptionsMenu, while location tracking follows the
 * resume and pause lifecycle so updates run only while the screen is in the foreground.
 */
public class OptionsMenuFragment extends AppCompatActivity {

    /**
     * There is one button per module. setVisibilityModules hides them all and then shows only the
     * enabled ones, and it may replace their labels with server-provided names. The launchers read
     * getText() at click time, so a replaced label is what reaches the next screen as "name".
     */
    private Button scanPickingButton, scanPicking2Button, scanEmbarqueButton, scanEmbarque2Button, buttonManifest, buttonReception, buttonForm,
            buttonRouteReception, buttonCreateRoute, buttonReceptionPickup, buttonReceptionItem, buttonAssignPlatform, buttonOperationManagement;
    /**
     * A single progress dialog is shared by every launcher and by logout. Each request shows it
     * before enqueueing, and both the success and failure callbacks close it again.
     */
    private CustomProgressDialog customProgressDialog;

    /**
     * This request code is passed to requestPermissions for fine location.
     * onRequestPermissionsResult matches on it to restart location updates once the user grants
     * access.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 200;
    /**
     * This flag is true only after requestLocationUpdates has registered mLocationCallback.
     * removeLocationUpdates checks it so that it unregisters only a callback that was registered,
     * then resets it to false.
     */
    private boolean mClientConnected;

    //Location
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Holds the most recent fix that passed the accuracy filter in mLocationCallback. Each time
     * the callback writes it, the same fix is also saved through PreferenceUtils.
     */
    private Location mLastLocation;

    /**
     * Keeps the options menu that onCreateOptionsMenu inflated, so its items can be found after
     * the menu is created.
     */
    private Menu menu;


    /**
     * The order matters here. The layout must be set before any findViewById call, and the
     * location client must exist before onResume runs requestLocationUpdates, which happens after
     * onCreate. setVisibilityModules runs last because it dereferences every button field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_options_menu);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Clears the toolbar title so the activity label is not shown. getSupportActionBar() is
        // non-null here because setSupportActionBar was called just above.
        getSupportActionBar().setTitle("");

        // The client is created once for the activity's lifetime. requestLocationUpdates,
        // removeLocationUpdates and openQRSignatureDialog all use this same instance.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        TextView mTextViewName = findViewById(R.id.mTextViewName);
        // A single instance is created here and reused by every request in this activity rather
        // than created per call.
        customProgressDialog = new CustomProgressDialog();
        scanPickingButton = findViewById(R.id.scanPickingButton);
        scanPicking2Button = findViewById(R.id.scanPicking2Button);
        scanEmbarqueButton = findViewById(R.id.scanEmbarqueButton);
        scanEmbarque2Button = findViewById(R.id.scanEmbarque2Button);
        buttonManifest = findViewById(R.id.buttonManifest);
        buttonReception = findViewById(R.id.buttonReception);
        buttonForm = findViewById(R.id.buttonForm);
        buttonRouteReception = findViewById(R.id.buttonRouteReception);
        buttonCreateRoute = findViewById(R.id.buttonCreateRoute);
        buttonReceptionPickup = findViewById(R.id.buttonReceptionPickup);
        buttonReceptionItem = findViewById(R.id.buttonReceptionItem);
        buttonAssignPlatform = findViewById(R.id.buttonAssignPlatform);
        buttonOperationManagement = findViewById(R.id.buttonOperationManagement);

        // Shows the logged-in user's full name, as stored in preferences at login, in the header
        // text view.
        mTextViewName.setText(PreferenceUtils.getFullName());

        // Each click listener only delegates to its launcher method, so all of the module-specific
        // logic lives in the private open* methods below.
        scanPickingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPickingScanActivity();
            }
        });

        scanPicking2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPicking2ScanActivity();
            }
        });

        scanEmbarqueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmbarqueActivity();
            }
        });

        scanEmbarque2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmbarque2Activity();
            }
        });

        buttonForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFormActivity();
            }
        });

        buttonManifest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openManifestActivity();
            }
        });

        buttonReception.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReceptionActivity();
            }
        });

        buttonRouteReception.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRouteReceptionActivity();
            }
        });

        buttonCreateRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCreateRouteActivity();
            }
        });

        buttonReceptionPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReceptionPickup();
            }
        });

        buttonReceptionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReceptionItem();
            }
        });

        buttonAssignPlatform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAssignPlatform();
            }
        });

        buttonOperationManagement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOperationManagement();
            }
        });

        // This must run after every button has been found. It overrides whatever visibility the
        // layout gives the buttons, so a module can appear only if it is enabled.
        setVisibilityModules();
    }



    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Función que se encarga de mostrar u ocultar los botones según las acciones(perfil de permisos) que se tengan
     * asignadas o los modulos.
     */
    private void setVisibilityModules() {
        // Hiding all thirteen buttons first means that only codes found below can turn a button
        // on. Any module whose code is absent stays GONE.
        scanPickingButton.setVisibility(View.GONE);
        scanPicking2Button.setVisibility(View.GONE);
        scanEmbarqueButton.setVisibility(View.GONE);
        scanEmbarque2Button.setVisibility(View.GONE);
        buttonManifest.setVisibility(View.GONE);
        buttonForm.setVisibility(View.GONE);
        buttonReception.setVisibility(View.GONE);
        buttonRouteReception.setVisibility(View.GONE);
        buttonCreateRoute.setVisibility(View.GONE);
        buttonReceptionPickup.setVisibility(View.GONE);
        buttonReceptionItem.setVisibility(View.GONE);
        buttonAssignPlatform.setVisibility(View.GONE);
        buttonOperationManagement.setVisibility(View.GONE);

        // Stored actions take precedence over module settings. The settings fallback is used only
        // when the stored response is null or has an empty action list. For example, actions
        // [{code "book", name "Ship"}, {code "load", name ""}] show scanEmbarqueButton labelled
        // "Ship" and buttonManifest with its layout text, and every other button stays hidden.
        ActionsV2Response actionsV2Response = PreferenceUtils.getActionsV2Response();
        if (actionsV2Response != null && actionsV2Response.getActions_v2().size() > 0) {
            for (ActionV2 act: actionsV2Response.getActions_v2()) {
                // Codes that match no case are ignored. A code that appears twice only repeats the
                // same visibility change, and the last non-empty name it carries becomes the
                // label.
                switch (act.getCode()) {
                    //ala
                    case "produce":
                        // Every case follows the same pattern: make the button visible, then
                        // replace its label only when the action has a non-null, non-empty name,
                        // so the layout text is kept otherwise.
                        scanPickingButton.setVisibility(View.VISIBLE);
                        if (act.getName() != null && !act.getName().isEmpty()) {
                            scanPickingButton.setText(act.getName());
                        }
                        break;
                    case "book":
                        scanEmbarqueButton.setVisibility(View.VISIBLE);
                        if (act.getName() != null && !act.getName().isEmpty()) {
                            scanEmbarqueButton.setText(act.getName());
                        }
                        break;
                    case "load":
                        buttonManifest.setVisibility(View.VISIBLE);
                        if (act.getName() != null && !act.getName().isEmpty()) {
                            buttonManifest.setText(act.getName());
                        }
                        break;
                    case "forms":
                        buttonForm.setVisibility(View.VISIBLE);
                        if (act.getName() != null && !act.getName().isEmpty()) {
                            buttonForm.setText(act.getName());
                        }
                        break;
                    case "receive":
                        buttonReception.setVisibility(View.VISIBLE);
                        if (act.getName() != null && !act.getName().isEmpty()) {
                            buttonReception.setText(act.getName());
                        }
                        break;
                    case "receive_route":
                        buttonRouteReception.setVisibility(View.VISIBLE);
                        if (act.getName() != null && !act.getName().isEmpty()) {
                            buttonRouteReception.setText(act.getName());
                        }
                        break;
                    case "receive_pickup":
                        buttonReceptionPickup.setVisibility(View.VISIBLE);
                        if (act.getName() != null && !act.getName().isEmpty()) {
                            buttonReceptionPickup.setText(act.getName());
                        }
                        break;
                    case "receive_item":
                        buttonReceptionItem.setVisibility(View.VISIBLE);
                        if (act.getName() != null && !act.getName().isEmpty()) {
                            buttonReceptionItem.setText(act.getName());
                        }
                        break;
                    case "assign_platform":
                        buttonAssignPlatform.setVisibility(View.VISIBLE);
                        if (act.getName() != null && !act.getName().isEmpty()) {
                            buttonAssignPlatform.setText(act.getName());
                        }
                        break;
                    case "create_route":
                        buttonCreateRoute.setVisibility(View.VISIBLE);
                        if (act.getName() != null && !act.getName().isEmpty()) {
                            buttonCreateRoute.setText(act.getName());
                        }
                        break;
                    case "operation_management":
                        buttonOperationManagement.setVisibility(View.VISIBLE);
                        if (act.getName() != null && !act.getName().isEmpty()) {
                            buttonOperationManagement.setText(act.getName());
                        }
                        break;

                    //ato
                    case "produce_2":
                        // The "_2" codes map to the second picking and shipping buttons. Those
                        // buttons open ScanPicking2Activity and ScanEmbarque2Activity instead of
                        // the first variants.
                        scanPicking2Button.setVisibility(View.VISIBLE);
                        if (act.getName() != null && !act.getName().isEmpty()) {
                            scanPicking2Button.setText(act.getName());
                        }
                        break;
                    case "book_2":
                        scanEmbarque2Button.setVisibility(View.VISIBLE);
                        if (act.getName() != null && !act.getName().isEmpty()) {
                            scanEmbarque2Button.setText(act.getName());
                        }
                        break;

                }
            }
        } else {
            //Sin acciones, se validan los módulos según la configuración de módulos guardada.
            ArrayList<String> settings = PreferenceUtils.getModuleSettings();
            // A null or empty settings list leaves every button hidden. In this branch labels are
            // never changed. Because receive_item, assign_platform and operation_management have
            // no case here, those three buttons can only appear through the action list.
            if (settings != null && settings.size() > 0) {
                for (String setting : settings) {
                    switch (setting) {
                        case "produce":
                            scanPickingButton.setVisibility(View.VISIBLE);
                            break;
                        case "book":
                            scanEmbarqueButton.setVisibility(View.VISIBLE);
                            break;
                        case "load":
                            buttonManifest.setVisibility(View.VISIBLE);
                            break;
                        case "forms":
                            buttonForm.setVisibility(View.VISIBLE);
                            break;
                        case "receive":
                            buttonReception.setVisibility(View.VISIBLE);
                            break;
                        case "receive_route":
                            buttonRouteReception.setVisibility(View.VISIBLE);
                            break;
                        case "receive_pickup":
                            buttonReceptionPickup.setVisibility(View.VISIBLE);
                            break;
                        case "create_route":
                            buttonCreateRoute.setVisibility(View.VISIBLE);
                            break;

                        // These cases enable the second picking and shipping buttons in the
                        // settings fallback, matching the action-list mapping above.
                        case "produce_2":
                            scanPicking2Button.setVisibility(View.VISIBLE);
                            break;
                        case "book_2":
                            scanEmbarque2Button.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Función para abrir la actividad de recepción
     */
    private void openReceptionActivity() {
        // Opens reception directly, with no server request; the only extra is the button's current
        // label.
        Intent intentReceptionOptions = new Intent(OptionsMenuFragment.this, ReceptionActivity.class);
        intentReceptionOptions.putExtra("name", buttonReception.getText());
        startActivity(intentReceptionOptions);
    }

    /**
     * Función para abrir la actividad de recepción por ruta
     */
    private void openRouteReceptionActivity() {
        // Asks for a vehicle, then loads its orders and groups them by address before opening
        // route reception. The groups reach ReceptionRouteActivity through ManifestManager, while
        // the intent carries only the vehicle id, plate and label. The dialog is created with true
        // here and with false in openManifestActivity.
        ChooseVehicleDialog chooseVehicleDialog = ChooseVehicleDialog.newInstance(true, new ChooseVehicleDialog.ChooseVehicleDialogListener() {
            @Override
            public void onDialogPositiveClick(final VehicleObject vehicle) {
                customProgressDialog.show(getSupportFragmentManager(), "progress");
                // This call's boolean arguments after the schema id are false, false, true, true,
                // whereas openManifestActivity passes true, false, false, false. Unlike the other
                // requests here, it passes the activity itself rather than the application context
                // to obtenerCliente.
                ApiUtils.obtenerCliente(OptionsMenuFragment.this, true).getVehiclesByEmployerShow(PreferenceUtils.getOrganizationId(), vehicle.getId(), true, PreferenceUtils.getSchemaId(), false, false, true, true).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // If getApplicationContext() returns null, the callback leaves before
                        // touching the dialog or the UI.
                        if (getApplicationContext() == null) return;
                        customProgressDialog.dismissDialog();
                        if(response.isSuccessful() && response.body() != null) {
                            // The body must hold an "orders" array. Each element is read for a
                            // "complete_code" string and an "address_1" string, and optionally a
                            // "data" object.
                            JsonArray jsonElements = response.body().get("orders").getAsJsonArray();
                            ArrayList<OtPickingGroup> otPickingGroupList = new ArrayList<>();
                            for(int i=0; i<jsonElements.size();i++) {
                                JsonObject jsonObject = jsonElements.get(i).getAsJsonObject();

                                //Mapping a objeto
                                OtPicking otPicking = OTHelper.getOtPicking(jsonObject.get("complete_code").getAsString(), false);
                                // Orders whose complete_code OTHelper cannot turn into an
                                // OtPicking (it returns null) are skipped, so they never join a
                                // group or reach the next screen.
                                if (otPicking == null) continue;
                                // The raw address is set before grouping so that a newly created
                                // group can copy it from the order.
                                otPicking.setAddress(jsonObject.get("address_1").getAsString());

                                // These are reset for every order, so one order's data never leaks
                                // into the next order's group.
                                String vehicleCode = null;
                                Integer position = null;
                                // "data" may be missing or JSON null. In either case vehicleCode
                                // and position stay null. Inside "data", each field is read only
                                // when it is present and not JSON null.
                                if (jsonObject.get("data") != null && !jsonObject.get("data").isJsonNull()) {
                                    if (jsonObject.get("data").getAsJsonObject().get("units") != null && !jsonObject.get("data").getAsJsonObject().get("units").isJsonNull()) {
                                        jsonObject.get("data").getAsJsonObject().get("units").getAsInt();
                                    }
                                    if (jsonObject.get("data").getAsJsonObject().get("vehicle_code") != null && !jsonObject.get("data").getAsJsonObject().get("vehicle_code").isJsonNull()) {
                                        vehicleCode = jsonObject.get("data").getAsJsonObject().get("vehicle_code").getAsString();
                                    }

                                    if (jsonObject.get("data").getAsJsonObject().get("position") != null && !jsonObject.get("data").getAsJsonObject().get("position").isJsonNull()) {
                                        position = jsonObject.get("data").getAsJsonObject().get("position").getAsInt();
                                    }
                                }

                                //Agrupamos las Ot bajo una dirección.
                                OtPickingGroup otPickingGroupAgrupacion = OTHelper.getOtPickingGroup(otPicking, otPickingGroupList);
                                // When an order joins an existing group, its address is replaced
                                // by the group's address so every order in a group shows one
                                // address. vehicle_code and position are overwritten by the
                                // current order's values, even when those are null. For example,
                                // if order A has vehicle_code "V1" and position 2, and order B in
                                // the same group has no "data", the group ends with null and null.
                                if (otPickingGroupAgrupacion != null) {
                                    otPicking.setAddress(otPickingGroupAgrupacion.getAddress());
                                    otPickingGroupAgrupacion.getOtPickingArrayList().add(otPicking);
                                    otPickingGroupAgrupacion.setVehicle_code(vehicleCode);
                                    otPickingGroupAgrupacion.setPosition(position);
                                } else {
                                    // Starts a new group keyed by the order's address code, schema
                                    // code and order code. The last constructor argument is 0 for
                                    // every group created here.
                                    OtPickingGroup otPickingGroup = new OtPickingGroup(otPicking.getAddress_code(), otPicking.getSchema_code(), otPicking.getCode(), 0);
                                    otPickingGroup.setAddress(otPicking.getAddress());
                                    otPickingGroup.getOtPickingArrayList().add(otPicking);
                                    otPickingGroup.setVehicle_code(vehicleCode);
                                    otPickingGroup.setPosition(position);
                                    otPickingGroupList.add(otPickingGroup);
                                }
                            }
                            // Replaces the singleton's group list before the activity starts,
                            // because ReceptionRouteActivity receives the groups from
                            // ManifestManager rather than from the intent.
                            ManifestManager.getInstance().setOtPickingGroupList(otPickingGroupList);
                            Intent intentReceptionOptions = new Intent(getApplicationContext(), ReceptionRouteActivity.class);
                            intentReceptionOptions.putExtra("vehicle_id", vehicle.getId());
                            intentReceptionOptions.putExtra("vehicle_plate", vehicle.getCode());
                            intentReceptionOptions.putExtra("name", buttonRouteReception.getText());
                            startActivity(intentReceptionOptions);
                        } else {
                            // The message defaults to "Error " plus the HTTP code, for example
                            // "Error 404". It is replaced by the "message" field of a JSON error
                            // body. If the body cannot be read or parsed, or lacks that field, the
                            // default is kept and the stack trace is printed.
                            String errorMessage = "Error " + response.code();
                            try {
                                JSONObject jsonObjectError = new JSONObject(response.errorBody().string());
                                errorMessage = jsonObjectError.getString("message");
                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // A network failure only closes the progress dialog, so the user stays on
                        // the menu without any toast.
                        if (getApplicationContext() == null) return;
                        customProgressDialog.dismissDialog();
                    }
                });
            }
        });
        chooseVehicleDialog.show(getSupportFragmentManager(), "vehicle");
    }

    /**
     * Función para abrir la actividad de manifest o asignación por ruta
     */
    private void openManifestActivity() {
        // Follows the same flow as openRouteReceptionActivity but opens ManifestActivity. It does
        // not read the "data" object, so groups built here never receive a vehicle code or
        // position.
        ChooseVehicleDialog chooseVehicleDialog = ChooseVehicleDialog.newInstance(false, new ChooseVehicleDialog.ChooseVehicleDialogListener() {
            @Override
            public void onDialogPositiveClick(final VehicleObject vehicle) {
                customProgressDialog.show(getSupportFragmentManager(), "progress");
                // The flags after the schema id are true, false, false, false, which differ from
                // the route reception request. The groups built from this response also go through
                // ManifestManager before ManifestActivity starts.
                ApiUtils.obtenerCliente(getApplicationContext(), true).getVehiclesByEmployerShow(PreferenceUtils.getOrganizationId(), vehicle.getId(), true, PreferenceUtils.getSchemaId(), true, false, false, false).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (getApplicationContext() == null) return;
                        customProgressDialog.dismissDialog();
                        if(response.isSuccessful() && response.body() != null) {
                            JsonArray jsonElements = response.body().get("orders").getAsJsonArray();
                            ArrayList<OtPickingGroup> otPickingGroupList = new ArrayList<>();
                            for(int i=0; i<jsonElements.size();i++) {
                                JsonObject jsonObject = jsonElements.get(i).getAsJsonObject();
                                //Mapping a objeto
                                OtPicking otPicking = OTHelper.getOtPicking(jsonObject.get("complete_code").getAsString(), false);
                                if (otPicking == null) continue;
                                otPicking.setAddress(jsonObject.get("address_1").getAsString());

                                //Agrupamos las Ot bajo una dirección.
                                OtPickingGroup otPickingGroupAgrupacion = OTHelper.getOtPickingGroup(otPicking, otPickingGroupList);
                                // A matched group takes the new order and imposes its own address
                                // on it, just as in route reception, but without setting vehicle
                                // fields.
                                if (otPickingGroupAgrupacion != null) {
                                    otPicking.setAddress(otPickingGroupAgrupacion.getAddress());
                                    otPickingGroupAgrupacion.getOtPickingArrayList().add(otPicking);
                                } else {
                                    OtPickingGroup otPickingGroup = new OtPickingGroup(otPicking.getAddress_code(), otPicking.getSchema_code(), otPicking.getCode(), 0);
                                    otPickingGroup.setAddress(otPicking.getAddress());
                                    otPickingGroup.getOtPickingArrayList().add(otPicking);
                                    otPickingGroupList.add(otPickingGroup);
                                }
                            }
                            ManifestManager.getInstance().setOtPickingGroupList(otPickingGroupList);
                            Intent intent = new Intent(getApplicationContext(), ManifestActivity.class);
                            intent.putExtra("vehicle_id", vehicle.getId());
                            intent.putExtra("vehicle_plate", vehicle.getCode());
                            intent.putExtra("name", buttonManifest.getText());
                            startActivity(intent);
                        } else {
                            // This builds the same error message as in route reception: "Error
                            // <code>", replaced by the error body's "message" field when that
                            // parses.
                            String errorMessage = "Error " + response.code();
                            try {
                                JSONObject jsonObjectError = new JSONObject(response.errorBody().string());
                                errorMessage = jsonObjectError.getString("message");
                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (getApplicationContext() == null) return;
                        customProgressDialog.dismissDialog();
                    }
                });
            }
        });
        chooseVehicleDialog.show(getSupportFragmentManager(), "vehicle");
    }

    /**
     * Función para abrir la actividad de formularios por vehículo
     */
    private void openFormActivity() {
        // No server call is made here. Once a vehicle is approved in the search dialog,
        // FormActivity gets its id and the button label.
        VehicleSearcherDialog vehicleSearcherDialog =VehicleSearcherDialog.newInstance(new VehicleSearcherDialog.VehicleSearcherDialogListener() {
            @Override
            public void onDialogApproveClick(VehicleObject vehicle) {
                Intent intent = new Intent(getApplicationContext(), FormActivity.class);
                intent.putExtra("vehicle_id", vehicle.getId());
                intent.putExtra("name", buttonForm.getText());
                startActivity(intent);
            }
        });
        vehicleSearcherDialog.show(getSupportFragmentManager(), "vehicle");
    }

    /**
     * Función para abrir la actividad de escaneo de picking según la línea de producción
     */
    private void openPickingScanActivity() {
        // Loads production lines, then branches on the count. Zero lines shows a toast. Exactly
        // one line starts ScanPickingActivity with that line, and two or more open a chooser. For
        // example, lines [L1] go straight to scanning with "product_line" L1, while [L1, L2] wait
        // for the user's pick.
        customProgressDialog.show(getSupportFragmentManager(), "");
        ProductLinesHelper.getProductLines(getApplicationContext(), new ProductLinesHelper.OnProductLinesListener() {
            @Override
            public void onFinish(ArrayList<ProductLine> lines, String errorMessage) {
                // dismissAllowingStateLoss lets the dialog close even if the callback arrives
                // after the activity's state was saved, where a plain dismiss would throw.
                customProgressDialog.dismissAllowingStateLoss();
                if (lines != null) {
                    if (lines.size() == 0) {
                        Toast.makeText(getApplicationContext(), "Sin lineas de producción.", Toast.LENGTH_SHORT).show();
                    } else if (lines.size() == 1) {
                        Intent intent = new Intent(getApplicationContext(), ScanPickingActivity.class);
                        intent.putExtra("product_line", lines.get(0).getLine());
                        intent.putExtra("name", scanPickingButton.getText());
                        startActivity(intent);
                    } else {
                        ChooseProductLineDialog chooseProductLineDialog = ChooseProductLineDialog.newInstance(new ChooseProductLineDialog.ChooseProductLineDialogListener() {
                            @Override
                            public void onDialogPositiveClick(ProductLine line) {
                                Intent intentOptions = new Intent(getApplicationContext(), ScanPickingActivity.class);
                                intentOptions.putExtra("product_line", line.getLine());
                                intentOptions.putExtra("name", scanPickingButton.getText());
                                startActivity(intentOptions);
                            }
                        });
                        chooseProductLineDialog.show(getSupportFragmentManager(), "product");
                    }
                } else {
                    // A null list means loading failed. The helper's errorMessage is shown
                    // instead.
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Follows the same production-line branching as openPickingScanActivity but opens
     * ScanPicking2Activity and forwards scanPicking2Button's label.
     */
    private void openPicking2ScanActivity() {
        customProgressDialog.show(getSupportFragmentManager(), "");
        ProductLinesHelper.getProductLines(getApplicationContext(), new ProductLinesHelper.OnProductLinesListener() {
            @Override
            public void onFinish(ArrayList<ProductLine> lines, String errorMessage) {
                customProgressDialog.dismissAllowingStateLoss();
                if (lines != null) {
                    if (lines.size() == 0) {
                        Toast.makeText(getApplicationContext(), "Sin lineas de producción.", Toast.LENGTH_SHORT).show();
                    } else if (lines.size() == 1) {
                        Intent intent = new Intent(getApplicationContext(), ScanPicking2Activity.class);
                        intent.putExtra("product_line", lines.get(0).getLine());
                        intent.putExtra("name", scanPicking2Button.getText());
                        startActivity(intent);
                    } else {
                        ChooseProductLineDialog chooseProductLineDialog = ChooseProductLineDialog.newInstance(new ChooseProductLineDialog.ChooseProductLineDialogListener() {
                            @Override
                            public void onDialogPositiveClick(ProductLine line) {
                                Intent intentOptions = new Intent(getApplicationContext(), ScanPicking2Activity.class);
                                intentOptions.putExtra("product_line", line.getLine());
                                intentOptions.putExtra("name", scanPicking2Button.getText());
                                startActivity(intentOptions);
                            }
                        });
                        chooseProductLineDialog.show(getSupportFragmentManager(), "product");
                    }
                } else {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Función para abrir la actividad de escaneo de embarque según la línea de producción
     */
    private void openEmbarqueActivity() {
        // Follows the same production-line branching as the picking launchers but opens
        // ScanEmbarqueActivity with scanEmbarqueButton's label.
        customProgressDialog.show(getSupportFragmentManager(), "");
        ProductLinesHelper.getProductLines(getApplicationContext(), new ProductLinesHelper.OnProductLinesListener() {
            @Override
            public void onFinish(ArrayList<ProductLine> lines, String errorMessage) {
                customProgressDialog.dismissAllowingStateLoss();
                if (lines != null) {
                    if (lines.size() == 0) {
                        Toast.makeText(getApplicationContext(), "Sin lineas de producción.", Toast.LENGTH_SHORT).show();
                    } else if (lines.size() == 1) {
                        Intent intent = new Intent(getApplicationContext(), ScanEmbarqueActivity.class);
                        intent.putExtra("product_line", lines.get(0).getLine());
                        intent.putExtra("name", scanEmbarqueButton.getText());
                        startActivity(intent);
                    } else {
                        ChooseProductLineDialog chooseProductLineDialog = ChooseProductLineDialog.newInstance(new ChooseProductLineDialog.ChooseProductLineDialogListener() {
                            @Override
                            public void onDialogPositiveClick(ProductLine line) {
                                Intent intentOptions = new Intent(getApplicationContext(), ScanEmbarqueActivity.class);
                                intentOptions.putExtra("product_line", line.getLine());
                                intentOptions.putExtra("name", scanEmbarqueButton.getText());
                                startActivity(intentOptions);
                            }
                        });
                        chooseProductLineDialog.show(getSupportFragmentManager(), "product");
                        return;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Función para abrir la actividad de escaneo de embarque 2 según la línea de producción
     */
    private void openEmbarque2Activity() {
        // This is the same flow as openEmbarqueActivity, targeting ScanEmbarque2Activity and
        // forwarding scanEmbarque2Button's label.
        customProgressDialog.show(getSupportFragmentManager(), "");
        ProductLinesHelper.getProductLines(getApplicationContext(), new ProductLinesHelper.OnProductLinesListener() {
            @Override
            public void onFinish(ArrayList<ProductLine> lines, String errorMessage) {
                customProgressDialog.dismissAllowingStateLoss();
                if (lines != null) {
                    if (lines.size() == 0) {
                        Toast.makeText(getApplicationContext(), "Sin lineas de producción.", Toast.LENGTH_SHORT).show();
                    } else if (lines.size() == 1) {
                        Intent intent = new Intent(getApplicationContext(), ScanEmbarque2Activity.class);
                        intent.putExtra("product_line", lines.get(0).getLine());
                        intent.putExtra("name", scanEmbarque2Button.getText());
                        startActivity(intent);
                    } else {
                        ChooseProductLineDialog chooseProductLineDialog = ChooseProductLineDialog.newInstance(new ChooseProductLineDialog.ChooseProductLineDialogListener() {
                            @Override
                            public void onDialogPositiveClick(ProductLine line) {
                                Intent intentOptions = new Intent(getApplicationContext(), ScanEmbarque2Activity.class);
                                intentOptions.putExtra("product_line", line.getLine());
                                intentOptions.putExtra("name", scanEmbarque2Button.getText());
                                startActivity(intentOptions);
                            }
                        });
                        chooseProductLineDialog.show(getSupportFragmentManager(), "product");
                        return;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Función para abrir la actividad de creación de rutas
     */
    private void openCreateRouteActivity() {
        // No request is made here. The approved vehicle's code is sent under the key
        // "vehicle_code", whereas the route reception and manifest launchers send the same
        // getCode() value under "vehicle_plate".
        VehicleSearcherDialog vehicleSearcherDialog =VehicleSearcherDialog.newInstance(new VehicleSearcherDialog.VehicleSearcherDialogListener() {
            @Override
            public void onDialogApproveClick(VehicleObject vehicle) {
                Intent intent = new Intent(getApplicationContext(), CreateRouteActivity.class);
                intent.putExtra("vehicle_id", vehicle.getId());
                intent.putExtra("vehicle_code", vehicle.getCode());
                intent.putExtra("name", buttonCreateRoute.getText());
                startActivity(intent);
            }
        });
        vehicleSearcherDialog.show(getSupportFragmentManager(), "vehicle");
    }

    /**
     * Función para abrir la actividad de pickup de pedidos
     */
    private void openReceptionPickup() {
        // Uses the results searcher dialog, which yields a VehicleResultObject. The orders fetched
        // for that vehicle travel to ReceptionPickupActivity as a parcelable list in the intent,
        // not through ManifestManager.
        VehicleResultsSearcherDialog vehicleResultsSearcherDialog =VehicleResultsSearcherDialog.newInstance(new VehicleResultsSearcherDialog.VehicleSearcherDialogListener() {
            @Override
            public void onDialogApproveClick(VehicleResultObject vehicle) {
                //Obtener los pedidos de la ruta
                customProgressDialog.show(getSupportFragmentManager(), "progress");
                // The last argument is 2 here and 1 in openReceptionItem; that value is the only
                // difference between the two requests.
                ApiUtils.obtenerCliente(getApplicationContext(), true).getOrdersByVehicle(PreferenceUtils.getOrganizationId(), vehicle.getId(), PreferenceUtils.getSchemaId(), 2).enqueue(new Callback<OrderResponse>() {
                    @Override
                    public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                        customProgressDialog.dismissDialog();
                        // An unsuccessful response only closes the progress dialog, with no
                        // message. A success needs a body whose orders list is non-null to reach
                        // the size check.
                        if(response.isSuccessful()) {
                            OrderResponse orderResponse = response.body();
                            ArrayList<Order> orders = orderResponse.orders;
                            // An empty order list keeps the user on the menu with a toast instead
                            // of opening an empty pickup screen.
                            if (orders.size() == 0) {
                                Toast.makeText(getApplicationContext(), "No existen pickups en la ruta seleccionada.", Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intentReceptionPickupOptions = new Intent(getApplicationContext(), ReceptionPickupActivity.class);
                                intentReceptionPickupOptions.putExtra("vehicle_id", vehicle.getId());
                                intentReceptionPickupOptions.putExtra("vehicle_code", vehicle.getCode());
                                intentReceptionPickupOptions.putExtra("name", buttonReceptionPickup.getText());
                                intentReceptionPickupOptions.putParcelableArrayListExtra("orders", orders);
                                startActivity(intentReceptionPickupOptions);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<OrderResponse> call, Throwable t) {
                        customProgressDialog.dismissDialog();
                    }
                });
            }
        });
        vehicleResultsSearcherDialog.show(getSupportFragmentManager(), "vehicle");
    }

    /**
     * Función para abrir la actividad de recepción de items
     */
    private void openReceptionItem() {
        VehicleResultsSearcherDialog vehicleResultsSearcherDialog =VehicleResultsSearcherDialog.newInstance(new VehicleResultsSearcherDialog.VehicleSearcherDialogListener() {
            @Override
            public void onDialogApproveClick(VehicleResultObject vehicle) {
                //Obtener los pedidos de la ruta
                customProgressDialog.show(getSupportFragmentManager(), "progress");
                // Differs from the pickup request only in passing 1 as the last argument, and its
                // results open ReceptionItemsActivity.
                ApiUtils.obtenerCliente(getApplicationContext(), true).getOrdersByVehicle(PreferenceUtils.getOrganizationId(), vehicle.getId(), PreferenceUtils.getSchemaId(), 1).enqueue(new Callback<OrderResponse>() {
                    @Override
                    public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                        customProgressDialog.dismissDialog();
                        if(response.isSuccessful()) {
                            OrderResponse orderResponse = response.body();
                            ArrayList<Order> orders = orderResponse.orders;
                            // An empty list shows a toast and opens nothing, the same guard used
                            // for pickups.
                            if (orders.size() == 0) {
                                Toast.makeText(getApplicationContext(), "No existen items en la ruta seleccionada.", Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intentReceptionItemsOptions = new Intent(getApplicationContext(), ReceptionItemsActivity.class);
                                intentReceptionItemsOptions.putExtra("vehicle_id", vehicle.getId());
                                intentReceptionItemsOptions.putExtra("vehicle_code", vehicle.getCode());
                                intentReceptionItemsOptions.putExtra("name", buttonReceptionItem.getText());
                                intentReceptionItemsOptions.putParcelableArrayListExtra("orders", orders);
                                startActivity(intentReceptionItemsOptions);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<OrderResponse> call, Throwable t) {
                        customProgressDialog.dismissDialog();
                    }
                });
            }
        });
        vehicleResultsSearcherDialog.show(getSupportFragmentManager(), "vehicle");
    }

    /**
     * Función para abrir la actividad de asignación de plataformas.
     */
    private void openAssignPlatform() {
        VehicleResultsSearcherDialog vehicleResultsSearcherDialog =VehicleResultsSearcherDialog.newInstance(new VehicleResultsSearcherDialog.VehicleSearcherDialogListener() {
            @Override
            public void onDialogApproveClick(VehicleResultObject vehicle) {
                //Obtener las plataformas según un vehiculo
                customProgressDialog.show(getSupportFragmentManager(), "progress");
                // Requests the platforms of the chosen vehicle. Unlike the pickup and item
                // launchers, a failed response here is reported through MessageResponseHelper.
                ApiUtils.obtenerCliente(getApplicationContext(), true).getPlatformsByVehicle(PreferenceUtils.getOrganizationId(), vehicle.getId(), PreferenceUtils.getSchemaId()).enqueue(new Callback<PlatformResponse>() {
                    @Override
                    public void onResponse(Call<PlatformResponse> call, Response<PlatformResponse> response) {
                        customProgressDialog.dismissDialog();
                        if(response.isSuccessful()) {
                            PlatformResponse platformResponse = response.body();
                            ArrayList<Platform> platforms = platformResponse.getPlatforms();
                            // With no platforms the assignment screen is not opened. Otherwise the
                            // list is passed as a parcelable extra together with the vehicle id,
                            // code and label.
                            if (platforms.size() == 0) {
                                Toast.makeText(getApplicationContext(), "No existen plataformas en la ruta seleccionada.", Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent(getApplicationContext(), AssignPlatformActivity.class);
                                intent.putExtra("vehicle_id", vehicle.getId());
                                intent.putExtra("vehicle_code", vehicle.getCode());
                                intent.putExtra("name", buttonAssignPlatform.getText());
                                intent.putParcelableArrayListExtra("platforms", platforms);
                                startActivity(intent);
                            }
                        } else {
                            String message = MessageResponseHelper.getResponseMessage(response.code(), response.errorBody());
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<PlatformResponse> call, Throwable t) {
                        customProgressDialog.dismissDialog();
                    }
                });
            }
        });
        vehicleResultsSearcherDialog.show(getSupportFragmentManager(), "vehicle");
    }

    /**
     * Función para abrir la actividad de Operation Management
     */
    private void openOperationManagement() {
        // Needs no dialog. It requests operations with statuses 1, 2 and 3 between
        // DateUtils.atStartOfDay() and atEndOfDay(), so only today's operations are fetched.
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        ArrayList<Integer> statuses = new ArrayList<>();
        statuses.add(1);
        statuses.add(2);
        statuses.add(3);
        long from_date = DateUtils.atStartOfDay();
        long to_date = DateUtils.atEndOfDay();

        ApiUtils.obtenerCliente(getApplicationContext(), true).getOperations(PreferenceUtils.getOrganizationId(), statuses, from_date, to_date, PreferenceUtils.getSchemaId()).enqueue(new Callback<OperationsResponse>() {
            @Override
            public void onResponse(Call<OperationsResponse> call, Response<OperationsResponse> response) {
                customProgressDialog.dismissDialog();
                // On success, an empty list shows a toast. Otherwise the operations go to
                // OperationManagementActivity as a parcelable extra, and error responses are
                // turned into a message by MessageResponseHelper.
                if(response.isSuccessful()) {
                    OperationsResponse operationsResponse = response.body();
                    ArrayList<Operation> operations = operationsResponse.getOperations();
                    if (operations.size() == 0) {
                        Toast.makeText(getApplicationContext(), "No existen operaciones para el esquema seleccionado.", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(getApplicationContext(), OperationManagementActivity.class);
                        intent.putExtra("name", buttonOperationManagement.getText());
                        intent.putParcelableArrayListExtra("operations", operations);
                        startActivity(intent);
                    }
                } else {
                    String message = MessageResponseHelper.getResponseMessage(response.code(), response.errorBody());
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<OperationsResponse> call, Throwable t) {
                customProgressDialog.dismissDialog();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_options, menu);
        this.menu = menu;
        // Visibility depends on the stored role. The QR signature item shows only for
        // ROLE_DEPOSIT_SUPERVISOR, while registering a signature shows for either supervisor role.
        // For example, a transport supervisor sees register but not show.
        this.menu.findItem(R.id.action_show_signature).setVisible(PreferenceUtils.getRoleId() == PreferenceUtils.ROLE_DEPOSIT_SUPERVISOR);
        this.menu.findItem(R.id.action_register_signature).setVisible(PreferenceUtils.getRoleId() == PreferenceUtils.ROLE_DEPOSIT_SUPERVISOR || PreferenceUtils.getRoleId() == PreferenceUtils.ROLE_TRANSPORT_SUPERVISOR);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known item runs its action and then breaks, so the result always comes from
        // super.onOptionsItemSelected, including for items this switch does not handle.
        switch (item.getItemId()) {
            case R.id.action_upload_pending:
                openUploadActivity();
                break;
            case R.id.action_logout:
                actionLogOut();
                break;
            case R.id.action_register_signature:
                openRegisterSignatureActivity();
                break;
            case R.id.action_show_signature:
                openQRSignatureDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Función para abrir la actividad de subida de pendientes.
     */
    private void openUploadActivity() {
        // Opens the screen for uploading pending data. Unlike the module buttons, it sends no
        // "name" extra.
        startActivity(new Intent(getApplicationContext(), UploadActivity.class));
    }

    /**
     * Función para abrir actividad la cual permite ingresar la firma del usuario.
     */
    private void openRegisterSignatureActivity() {
        startActivity(new Intent(getApplicationContext(), RegisterSignatureActivity.class));
    }

    /**
     * Función ejecuta el dialog para mostrar el string del QR con la información del usuario.
     */
    private void openQRSignatureDialog() {
        // The method needs at least one of the fine or coarse location permissions. With neither
        // granted it returns without any message and does not request them.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // getLastLocation returns a cached fix, which may be null even when permission is granted.
        // That case is handled below.
        Task<Location> task = mFusedLocationProviderClient.getLastLocation();
        task.addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    // The dialog receives the fix, the phone's time in milliseconds and the user
                    // id. The stored user id must be a decimal integer string, or parseInt throws
                    // NumberFormatException.
                    QRSignatureDialog signatureDialog = QRSignatureDialog.newInstance(location, IxvoviaTimeUtils.getCellphoneTimeInMillis(), Integer.parseInt(PreferenceUtils.getUserId()));
                    signatureDialog.show(getSupportFragmentManager(), "signature");
                } else {
                    // Without a last known location, a warning dialog using the app's
                    // unable_gps_info text is shown instead of the QR.
                    MessageDialogHelper.showDialog(getString(R.string.dialog_title_warning), getString(R.string.unable_gps_info), getSupportFragmentManager());
                }
            }
        });
    }

    /**
     * Función que se ejecuta para cerrar sesión.
     */
    private void actionLogOut() {
        // Logging out always goes through the confirmation dialog in logOut; nothing is cleared at
        // this point.
        logOut();
    }

    /**
     * Función que muestra un dialog.
     * @param title
     * @param message
     * @param customTag
     */
    public void showMessageDialog(String title, String message, String customTag) {
        // Shows a MessageDialogFragment with the given title and message, passing true and a null
        // listener. The caller's tag identifies the dialog in the fragment manager.
        MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(title, message, true, null);
        messageDialogFragment.show(getSupportFragmentManager(), customTag);
    }

    /**
     * Función que se encarga de generar un dialog donde el usuario debe seleccionar una opción, si es aceptar o cancelar.
     */
    private void logOut() {
        // Only the positive button calls callLogOutApi. The negative button has a null listener,
        // so it just closes the dialog and the session stays intact.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cerrar Sesión");
        builder.setMessage("Estás seguro que quieres cerrar tu sesión?");
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callLogOutApi();
            }
        });
        builder.setNegativeButton("Cancelar", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Función que se encarga de invocar al servicio que cierra la sesión del usuario, borra las preferencias
     * y redirecciona al LoginFragment.
     */
    private void callLogOutApi() {
        // Sends the current time in milliseconds, as a string, to the logout service. Preferences
        // are cleared only after a successful response, so a failed call leaves the user logged in
        // on this screen.
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        ApiUtils.obtenerCliente(this, true).logOut(String.valueOf(System.currentTimeMillis())).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismiss();
                if (response.isSuccessful()) {
                    // Clearing preferences removes the stored session data, actions and module
                    // settings, so the next login starts from a blank state.
                    PreferenceUtils.clearAll();
                    //Abrimos el Login fragment.
                    Intent intent = new Intent(getApplicationContext(), LoginFragment.class);
                    // NEW_TASK combined with CLEAR_TASK removes every activity in the task before
                    // LoginFragment starts, so Back from the login screen cannot return to this
                    // menu.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "Error de conexión", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                customProgressDialog.dismiss();
                // A transport failure and a non-success response both end with the same
                // "connection error" toast.
                Toast.makeText(getApplicationContext(), "Error de conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * DATOS DE LOCALIZACIÓN
     */
    /**
     * Función que se ejecuta para obtener datos de la localización del dipositivo.
     */
    private void requestLocationUpdates() {
        // If neither location permission is granted, only fine location is requested and the
        // method returns. onRequestPermissionsResult calls it again after a grant, and each
        // onResume retries as well.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //Request permission to start the location updates...
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSIONS);
            return;
        }
        // With these numbers the updates aim for one every 40,000 ms at high accuracy. The fastest
        // interval of 1000 * 10 = 10,000 ms caps delivery at one every 10 seconds, even when other
        // apps request more often.
        LocationRequest mLocationRequest = createLocationRequest(1000 * 10, 40000L,
                LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The callback is delivered on the looper of the calling thread. That is the main looper
        // when this runs from onResume or from onRequestPermissionsResult.
        mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        // The flag is set only after a successful registration path, so removeLocationUpdates
        // skips cases where permission was missing.
        mClientConnected = true;
    }

    /**
     * Method used to create a new LocationRequest instance
     *
     * @return A LocationRequest instance
     */
    private LocationRequest createLocationRequest(long fastestInterval, long interval, int priority) {

        //Create a new location request object...
        LocationRequest request = new LocationRequest();

        //Time between location updates in milliseconds
        request.setInterval(interval);

        //Setup the desired priority for accuracy and performance...
        request.setPriority(priority);

        //Setup the fastest interval between updates, in case the internal
        //of location request is not the one honored all the time...
        request.setFastestInterval(fastestInterval);

        // Note the parameter order: the fastest interval comes first and the normal interval
        // second, the reverse of the order in which the setters are applied.
        return request;
    }


    @Override
    protected void onResume() {
        // Updates are started on every resume and stopped in onPause, so location is tracked only
        // while the menu is visible.
        super.onResume();
        //Initialize the Location Client to request Location
        requestLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops updates whenever the activity leaves the foreground. It pairs with the call made
        // in onResume.
        removeLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Function used to release Location Services when they're no longer needed.
     */
    private void removeLocationUpdates() {
        // Both checks are needed. Without mClientConnected the method would try to remove a
        // callback that was never registered, for example after permission was denied.
        if (mFusedLocationProviderClient != null && mClientConnected) {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            mClientConnected = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading index 0. A denial does nothing here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //If user allow location, initialize the Location Client...
                    requestLocationUpdates();
                }
                break;
        }
    }

    /**
     * Stores each accepted fix in both mLastLocation and preferences. A fix with accuracy above 96
     * metres ends the whole batch, not just that entry. For example, a batch with accuracies 50,
     * 120 and 30 stores only the first. Fixes that report no accuracy are always accepted.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                try {
                    if (location.hasAccuracy() && location.getAccuracy() > 96.0F) {
                        //Do nothing waiting for a good location...
                        return;
                    }
                    mLastLocation = location;
                    PreferenceUtils.setLastLocation(location);
                } catch (Exception e) {
                    // An exception is printed and logged under the tag "TAG", and the loop goes on
                    // to the next location in the batch.
                    e.printStackTrace();
                    Log.i("TAG", "onLocationChanged: " + e.getMessage() + " Localized:" + e.getLocalizedMessage());
                }
            }
        }
    };
}
