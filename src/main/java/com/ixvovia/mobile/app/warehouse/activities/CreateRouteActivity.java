/*
 * Collects orders for one vehicle's route and submits them in one create call. A code typed and
 * sent with Enter, delivered by the DataEditing scanner broadcast, or read with the ZXing camera
 * scanner always goes through validateCode. validateCode asks the server for unassigned orders
 * with that code and prepends the new ones to orderList and codeList, skipping ids already listed.
 * The two lists must stay index-aligned: the adapter renders codeList, while the count and the
 * request body use orderList. Finish asks for confirmation and then posts the vehicle id with
 * every listed order id; on success, a dialog's button closes the activity.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ixvovia.mobile.app.warehouse.CxpBarCode.DataEditing;
import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.adapters.StringOTAdapter;
import com.ixvovia.mobile.app.warehouse.dialogs.CustomProgressDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.MessageDialogFragment;
import com.ixvovia.mobile.app.warehouse.dialogs.YesNoDialogFragment;
import com.ixvovia.mobile.app.warehouse.model.Order;
import com.ixvovia.mobile.app.warehouse.model.responses.OrderResponse;
import com.ixvovia.mobile.app.warehouse.utils.MessageDialogHelper;
import com.ixvovia.mobile.app.warehouse.utils.MessageResponseHelper;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Builds a route for the chosen vehicle from unassigned orders looked up by code, then creates it.
 */
public class CreateRouteActivity extends AppCompatActivity implements DataEditing.OnfinishScannerListener, StringOTAdapter.OnOtAdapterLongClickListener {
    /**
     * Sent as the route's vehicle in callApiCreateRoute.
     */
    private int vehicle_id;
    /**
     * Shown in the title and in the success message.
     */
    private String vehicle_code;
    private Toolbar mToolbar;
    private TextView textViewTitle, mTextViewName, textViewCount;
    private EditText mEditTextOt;
    private ImageButton mButtonAdd, mButtonCamera;
    private RecyclerView mRecyclerView;
    private Button buttonFinish;
    private CustomProgressDialog customProgressDialog;
    /**
     * Scanner receiver, created once and registered only between onResume and onPause.
     */
    private DataEditing dataEditing;
    /**
     * Orders queued for the route, newest first; the only source of the ids sent and of the count
     * shown.
     */
    private final ArrayList<Order> orderList = new ArrayList<>();
    // Row texts shown by the adapter, kept in the same order as orderList.
    private final ArrayList<String> codeList = new ArrayList<>();
    private StringOTAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_route);
        // Requires the launching intent to carry extras with vehicle_id, vehicle_code and name.
        vehicle_id = getIntent().getExtras().getInt("vehicle_id");
        vehicle_code = getIntent().getExtras().getString("vehicle_code");
        CharSequence name = getIntent().getExtras().getCharSequence("name");
        customProgressDialog = new CustomProgressDialog();
        mToolbar = findViewById(R.id.toolbar);
        textViewTitle = findViewById(R.id.textViewTitle);
        mTextViewName = findViewById(R.id.mTextViewName);
        textViewCount = findViewById(R.id.textViewCount);
        mEditTextOt = findViewById(R.id.mEditTextOt);
        mButtonAdd = findViewById(R.id.mButtonAdd);
        mButtonCamera = findViewById(R.id.mButtonCamera);
        mRecyclerView = findViewById(R.id.mRecyclerView);
        buttonFinish = findViewById(R.id.buttonFinish);
        // The adapter holds codeList itself, so list changes show up once actCount calls
        // notifyDataSetChanged; this activity also receives its long clicks.
        adapter = new StringOTAdapter(this, codeList, this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mTextViewName.setText(String.format("%s", PreferenceUtils.getFullName()));
        textViewTitle.setText(name + " - " + vehicle_code);

        // The button and the Enter key both trim the field and run the same lookup.
        mButtonAdd.setOnClickListener(v -> validateCode(mEditTextOt.getText().toString().trim()));
        mEditTextOt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_DOWN gives one lookup per Enter press, and returning
                // true consumes the key so the field gets no default Enter handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    validateCode(mEditTextOt.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        mButtonCamera.setOnClickListener(v -> {
            // Without camera permission it asks for it with request code 1;
            // onRequestPermissionsResult clicks this button again once it is granted, and that
            // second click takes the scan branch.
            if (ActivityCompat.checkSelfPermission(CreateRouteActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(CreateRouteActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                // ZXing opens its scanner activity, and the scanned text comes back through
                // onActivityResult.
                IntentIntegrator integrator = new IntentIntegrator(CreateRouteActivity.this);
                integrator.setOrientationLocked(true);
                integrator.initiateScan();
            }
        });
        buttonFinish.setOnClickListener(v -> finishAction());
        // Shows a count of zero before any lookup.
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

    /**
     * Refreshes the rows and the count together; every change to the two lists must be followed by
     * this call.
     */
    private void actCount() {
        adapter.notifyDataSetChanged();
        // The count comes from orderList, so three queued orders display as 3 followed by the
        // label.
        textViewCount.setText(orderList.size() + " Orden(es)");
    }

    private void validateCode(String code) {
        // A null, empty or blank code sends no request and shows nothing.
        if (code == null || code.trim().isEmpty())
            return;
        // The progress dialog stays up for the call and is dismissed in both callbacks.
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        // Queries unassigned orders using the organization and schema ids from preferences and the
        // trimmed code; the last argument is passed as null.
        ApiUtils.obtenerCliente(this, true)
                .getUnassignedOrders(PreferenceUtils.getOrganizationId(), code.trim(), PreferenceUtils.getSchemaId(), null)
                .enqueue(new Callback<OrderResponse>() {
                    @Override
                    public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                        customProgressDialog.dismissDialog();
                        if (response.isSuccessful()) {
                            // A missing body and a missing list are treated like an empty result.
                            ArrayList<Order> orders = response.body() != null ? response.body().orders : null;
                            if (orders == null || orders.isEmpty()) {
                                MessageDialogHelper.showDialog(getString(R.string.dialog_title_warning), "No se encontraron órdenes sin asignar con el código " + code + ".", getSupportFragmentManager());
                                return;
                            }
                            // One code can return several orders; this counts only those that were
                            // not already listed.
                            int added = 0;
                            for (Order order : orders) {
                                // Skips duplicates by order id, so rescanning a code never adds
                                // the same order twice.
                                if (isListed(order.getId()))
                                    continue;
                                // Newest first, as StringOTAdapter numbers rows counting down.
                                orderList.add(0, order);
                                // Inserted at index 0 like the order, which keeps codeList aligned
                                // with orderList. The row shows the code, with the address on a
                                // second line when address_1 is non-null.
                                codeList.add(0, order.getAddress_1() != null ? order.getCode() + "\n" + order.getAddress_1() : order.getCode());
                                added++;
                            }
                            // If every returned order was already listed, added stays 0, only a
                            // notice is shown, and the field keeps its text; otherwise the field
                            // is cleared for the next code.
                            if (added == 0) {
                                Toast.makeText(CreateRouteActivity.this, "La orden " + code + " ya fue agregada.", Toast.LENGTH_SHORT).show();
                            } else {
                                mEditTextOt.setText("");
                                Toast.makeText(CreateRouteActivity.this, "Exito, continúe.", Toast.LENGTH_SHORT).show();
                            }
                            // Runs even when nothing was added, which is harmless.
                            actCount();
                        } else {
                            // For a non-2xx status, the text is built from the status code and the
                            // error body.
                            Toast.makeText(CreateRouteActivity.this, MessageResponseHelper.getResponseMessage(response.code(), response.errorBody()), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<OrderResponse> call, Throwable t) {
                        // A transport failure only closes the progress dialog, and the lists stay
                        // as they were.
                        customProgressDialog.dismissDialog();
                    }
                });
    }

    /**
     * Linear scan by id, run once for each returned order.
     */
    private boolean isListed(int orderId) {
        for (Order order : orderList) {
            if (order.getId() == orderId)
                return true;
        }
        return false;
    }

    private void finishAction() {
        // An empty list never reaches the confirmation dialog.
        if (orderList.isEmpty()) {
            Toast.makeText(this, "Debe agregar al menos una orden.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The prompt includes the order count; only the positive button sends the request, and
        // cancelling keeps the list intact.
        YesNoDialogFragment.newInstance(getString(R.string.dialog_title), "¿Está seguro de crear la ruta con " + orderList.size() + " orden(es)?", getString(R.string.cancel), getString(R.string.accept), new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                callApiCreateRoute();
            }

            @Override
            public void onYesNoDialogNegativeClick() {

            }
        }).show(getSupportFragmentManager(), "yesno");
    }

    private void callApiCreateRoute() {
        // Body: {"vehicle_id": int, "orders": [order ids]}
        JsonObject body = new JsonObject();
        body.addProperty("vehicle_id", vehicle_id);
        // Ids are added in orderList order, newest first.
        JsonArray orders = new JsonArray();
        for (Order order : orderList)
            orders.add(order.getId());
        body.add("orders", orders);
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        ApiUtils.obtenerCliente(this, true)
                .createRoute(PreferenceUtils.getOrganizationId(), PreferenceUtils.getSchemaId(), body)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        customProgressDialog.dismissDialog();
                        if (response.isSuccessful()) {
                            // The activity closes only when this dialog's button is pressed, not
                            // when the request succeeds.
                            MessageDialogFragment.newInstance(getString(R.string.dialog_title), "Ruta creada exitosamente para el vehículo " + vehicle_code + " con " + orderList.size() + " orden(es).", false, new MessageDialogFragment.MessageDialogListener() {
                                @Override
                                public void onDialogPositiveClick(DialogFragment dialog) {
                                    finish();
                                }
                            }).show(getSupportFragmentManager(), "message");
                        } else {
                            // On an error status the list is kept so the user can retry Finish.
                            MessageDialogHelper.showDialog(getString(R.string.dialog_title_warning), MessageResponseHelper.getResponseMessage(response.code(), response.errorBody()), getSupportFragmentManager());
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // A transport failure leaves the list intact so Finish can be pressed
                        // again.
                        customProgressDialog.dismissDialog();
                    }
                });
    }

    @Override
    public void onLongClick(int position) {
        // The listed orders are only shown; a long press does nothing here.
    }

    //~~~~~~~~~~~~~~~~~~BARCODE_READER~~~~~~~~~~~~~~~~~~~~~~~~~

    @Override
    public void onResume() {
        super.onResume();
        // The same receiver instance is reused across pause and resume cycles.
        if (dataEditing == null)
            dataEditing = new DataEditing(this, false);
        // Registered on every resume and paired with the unregister in onPause, so scans reach
        // only the visible activity.
        registerReceiver(dataEditing, new IntentFilter(DataEditing.ACTION_BARCODE_DATA));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dataEditing != null)
            unregisterReceiver(dataEditing);
    }

    @Override
    public void finishScanner(String data) {
        // Scanner data is put in the field first, and a successful lookup clears it again.
        mEditTextOt.setText(data);
        validateCode(data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for request codes that IntentIntegrator did not start,
        // and those go to super; its contents are null when the scan was cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                mEditTextOt.setText(result.getContents());
                validateCode(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the camera request made by the camera button; an empty
        // grantResults array, from an interrupted request, is ignored.
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                Toast.makeText(this, "Habilite permisos para continuar.", Toast.LENGTH_SHORT).show();
            else mButtonCamera.performClick();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow behaves like Back.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
