/*
 * Runs the pickup reception screen for one vehicle: orders passed in the launching intent fill a
 * spinner, and choosing an order that is not yet received and has pickups copies its pickups into
 * the list shown by the adapter. Each pickup is confirmed either by a barcode (from the hardware
 * scanner broadcast or a camera scan) or by tapping it and accepting a dialog. Both paths end in
 * callApiReceptionPickup, which updates the pickup in place. The finish button asks for
 * confirmation and closes the selected order on the server. Once every order that has pickups is
 * marked received, the activity finishes; otherwise the spinner returns to its placeholder. The
 * selected order and the pickup list are shared state read by the spinner, scan, click and API
 * callbacks.
 */
package com.ixvovia.mobile.app.warehouse.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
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
import com.ixvovia.mobile.app.warehouse.adapters.CustomOrderSpinnerAdapter;
import com.ixvovia.mobile.app.warehouse.adapters.PickupsFromOrderAdapter;
import com.ixvovia.mobile.app.warehouse.dialogs.CustomProgressDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.YesNoDialogFragment;
import com.ixvovia.mobile.app.warehouse.model.IxvoviaPickup;
import com.ixvovia.mobile.app.warehouse.model.Order;
import com.ixvovia.mobile.app.warehouse.utils.MessageDialogHelper;
import com.ixvovia.mobile.app.warehouse.utils.MessageResponseHelper;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements two callbacks: finishScanner receives codes read by the DataEditing broadcast
 * receiver, and onClickPickup receives taps on rows of PickupsFromOrderAdapter.
 */
public class ReceptionPickupActivity extends AppCompatActivity implements DataEditing.OnfinishScannerListener, PickupsFromOrderAdapter.OnPickupListener {
    private final static String TAG = ReceptionPickupActivity.class.getSimpleName();
    private Toolbar mToolbar;
    private TextView textViewTitle;
    private TextView textViewDetails;
    private RecyclerView mRecyclerView;
    private Button buttonFinish;
    private CustomProgressDialog customProgressDialog;
    /**
     * Created once, on the first onResume, then registered in every onResume and unregistered in
     * every onPause, so it receives scans only while the screen is in front.
     */
    private DataEditing dataEditing;
    private Spinner spinner;
    /**
     * Sent with both the close-order and the confirm-pickup requests.
     */
    private int vehicle_id;
    /**
     * After bindViews, index 0 holds the placeholder inserted by getAdapterForSpinner, so spinner
     * positions equal list indices.
     */
    private ArrayList<Order> orderList;
    private String vehicle_code;
    private ImageButton scanButton;
    /**
     * Null while the placeholder or an already received order is selected; the scan button refuses
     * to start while it is null, and both API calls read its id.
     */
    private Order orderSelected;
    private String name;
    /**
     * The adapter holds this same instance, so the list is cleared and refilled in place and then
     * followed by notifyDataSetChanged; assigning a new list would leave the adapter showing the
     * old one.
     */
    private ArrayList<IxvoviaPickup> pickupsList = new ArrayList<>();
    private PickupsFromOrderAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reception_pickup);
        // vehicle_id, vehicle_code and the order list come only from the intent extras.
        if (getIntent().getExtras() != null) {
            vehicle_id = getIntent().getExtras().getInt("vehicle_id");
            vehicle_code = getIntent().getExtras().getString("vehicle_code");
            orderList = getIntent().getParcelableArrayListExtra("orders");
        }
        name = getIntent().getExtras().getString("name");
        bindViews();
        setIxvoviaActionBar();
    }

    private void bindViews() {
        customProgressDialog = new CustomProgressDialog();
        mToolbar = findViewById(R.id.toolbar);
        textViewTitle = findViewById(R.id.textViewTitle);
        textViewDetails = findViewById(R.id.textViewDetails);
        mRecyclerView = findViewById(R.id.recyclerView);
        buttonFinish = findViewById(R.id.buttonFinish);
        spinner = findViewById(R.id.spinnerOrder);
        // The name extra is shown here, and the toolbar title is set to empty in
        // setIxvoviaActionBar.
        textViewTitle.setText(name);
        // The activity is passed both as the context and as the listener that receives
        // onClickPickup.
        adapter = new PickupsFromOrderAdapter(this, pickupsList, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        String details = "Vehículo: " + "\n" + vehicle_code;
        textViewDetails.setText(details);
        scanButton = findViewById(R.id.scanButton);
        // The button stays hidden until an order with pickups is loaded into the list.
        buttonFinish.setVisibility(View.GONE);
        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickupsList.size() > 0) {
                    finishAction();
                }
            }
        });
        // getAdapterForSpinner inserts the placeholder into orderList before the listener below
        // can index into it.
        spinner.setAdapter(getAdapterForSpinner(orderList));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the placeholder entry; choosing it clears the list and the
                // selection. This also runs after callApiFinish calls setSelection(0).
                if (position != 0) {
                    // load status 20 marks an order that was already received
                    if (orderList.get(position).getLoad_status_id() != Order.STATUS_RECEIVED) {
                        orderSelected = orderList.get(position);
                        // For example, an order with three pickups shows three rows and the finish
                        // button, while an order with none clears the list and shows a toast.
                        if (orderSelected.getPickups().size() > 0) {
                            callApiGetPickups();
                        } else {
                            buttonFinish.setVisibility(View.GONE);
                            cleanAdapter();
                            Toast.makeText(ReceptionPickupActivity.this, "Orden seleccionada no contiene pickups.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Clearing the selection here also makes the scan button refuse to scan.
                        orderSelected = null;
                        buttonFinish.setVisibility(View.GONE);
                        cleanAdapter();
                        Toast.makeText(ReceptionPickupActivity.this, "Orden ya fue recepcionada.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    orderSelected = null;
                    cleanAdapter();
                    buttonFinish.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (orderSelected == null) {
                    Toast.makeText(ReceptionPickupActivity.this, "Debes seleccionar una orden", Toast.LENGTH_SHORT).show();
                } else {
                    // Request code 1 matches the check in onRequestPermissionsResult. When
                    // permission is granted there, no scan is started; the user taps the button
                    // again.
                    if (ActivityCompat.checkSelfPermission(ReceptionPickupActivity.this, Manifest.permission.CAMERA)
                            != (PackageManager.PERMISSION_GRANTED)) {
                        ActivityCompat.requestPermissions(ReceptionPickupActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                1);
                    } else {
                        // Opens the ZXing camera scanner with a locked orientation; the read code
                        // comes back through onActivityResult.
                        IntentIntegrator integrator = new IntentIntegrator(ReceptionPickupActivity.this);
                        integrator.setOrientationLocked(true);
                        integrator.initiateScan();
                    }
                }
            }
        });
    }

    private void cleanAdapter() {
        pickupsList.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Changes the list passed in by inserting a new Order at index 0, with the "choose" string as
     * its code. Each call adds one more placeholder, so it is called once, in bindViews.
     */
    public CustomOrderSpinnerAdapter getAdapterForSpinner(ArrayList<Order> orderList) {
        Order order = new Order();
        order.setCode(getString(R.string.choose));
        orderList.add(0, order);
        return new CustomOrderSpinnerAdapter(this, orderList);
    }

    /**
     * Makes no network request: it replaces the visible list with the pickups already carried by
     * orderSelected and then shows the finish button.
     */
    private void callApiGetPickups() {
        pickupsList.clear();
        adapter.notifyDataSetChanged();
        pickupsList.addAll(orderSelected.getPickups());
        adapter.notifyDataSetChanged();
        buttonFinish.setVisibility(View.VISIBLE);
    }

    private void filterOrderList(String filter) {
        adapter.getFilter().filter(filter);
    }

    /**
     * callApiFinish runs only when the user accepts the dialog; cancelling does nothing.
     */
    private void finishAction() {
        YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.newInstance(getString(R.string.dialog_title), "¿Está seguro de generar recepción?",
                "Cancelar", "Aceptar", new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        callApiFinish();
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {

                    }
                });
        yesNoDialogFragment.show(getSupportFragmentManager(), "ysno");
    }

    /**
     * Sends the organization id, vehicle id, selected order id and schema id to closeOrder. The
     * progress dialog is dismissed on every outcome. Error responses show a warning dialog, and
     * onFailure only dismisses the progress dialog.
     */
    private void callApiFinish() {
        customProgressDialog.show(getSupportFragmentManager(), "progress");
        Call<JsonObject> call = ApiUtils.obtenerCliente(this, true)
                .closeOrder(PreferenceUtils.getOrganizationId(), vehicle_id, orderSelected.getId(), PreferenceUtils.getSchemaId());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                if (response.isSuccessful()) {
                    // Only the local copy is marked received, so that checkAllOrdersReceived and
                    // the spinner listener see this order as done without reloading.
                    orderSelected.setLoad_status_id(Order.STATUS_RECEIVED);
                    if (checkAllOrdersReceived()) {
                        finish();
                    } else {
                        // Returning to the placeholder runs the spinner listener, which clears the
                        // pickup list and hides the finish button.
                        spinner.setSelection(0);
                    }
                } else {
                    String msg = MessageResponseHelper.getResponseMessage(response.code(), response.errorBody());
                    MessageDialogHelper.showDialog(getString(R.string.dialog_title_warning), msg, getSupportFragmentManager());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                customProgressDialog.dismissDialog();
            }
        });
    }

    /**
     * Passes over any entry whose id is 0 and any order with no pickups, and returns false at the
     * first remaining order that is not received. For example, with orders A (two pickups,
     * received) and B (no pickups, not received), the result is true because B is skipped.
     */
    private boolean checkAllOrdersReceived() {
        for (Order order : orderList) {
            if (order.getId() != 0) {
                if (order.getPickups().size() > 0) {
                    if (order.getLoad_status_id() != Order.STATUS_RECEIVED) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void setDefaultView() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    private void setIxvoviaActionBar() {
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // An empty title leaves the name shown only in textViewTitle.
            getSupportActionBar().setTitle("");
        }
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
     * Listens only for the DataEditing.ACTION_BARCODE_DATA broadcast, and reuses one receiver
     * instance across resumes.
     */
    private void registerScanner() {
        if (dataEditing == null) {
            dataEditing = new DataEditing(this, false);
        }
        IntentFilter scanFilter = new IntentFilter(DataEditing.ACTION_BARCODE_DATA);
        registerReceiver(dataEditing, scanFilter);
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

    /**
     * Matches without regard to case against the pickups of the selected order, and sends the
     * first match to the server. For example, a scan of "ab12" matches a pickup coded "AB12". When
     * the list is empty or nothing matches, only a "not found" toast is shown.
     */
    private void validateCode(String code) {
        for (IxvoviaPickup ixvoviaPickup : pickupsList) {
            if (ixvoviaPickup.getCode().equalsIgnoreCase(code)) {
                callApiReceptionPickup(ixvoviaPickup);
                return;
            }
        }
        Toast.makeText(this, "No encontrado " + code, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that do not come from the ZXing scanner;
        // those go to super. A cancelled scan has null contents and is ignored.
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a denial of request 1 produces a message; a grant needs no action here.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Habilite permisos para continuar.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void askUserToLeave() {
        YesNoDialogFragment yesNoDialogFragment =  YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning),
                "Está en medio de una operación.\n¿Desea salir?", getString(R.string.cancel), getString(R.string.accept),
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        ReceptionPickupActivity.super.onBackPressed();
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {

                    }
                });
        yesNoDialogFragment.show(getSupportFragmentManager(), "yesno");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow is handled as a back press.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClickPickup(final IxvoviaPickup ixvoviaPickup, int position) {
        // Tapping a pickup asks for confirmation first, while a scanned code is sent at once from
        // validateCode.
        String message = "¿Está seguro de recepcionar el código " + ixvoviaPickup.getCode() + "?";
        YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.newInstance(getString(R.string.title_dialog_ixvovia),
                message, getString(R.string.cancel),getString(R.string.accept), new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        callApiReceptionPickup(ixvoviaPickup);
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {

                    }
                });
        yesNoDialogFragment.show(getSupportFragmentManager(), "yesno");
    }

    /**
     * Sends the pickup id and the selected order's id to confirmPickupByOrder. On success it
     * changes the pickup object that the list already holds and redraws the rows. Errors show a
     * toast with the server message, and onFailure only dismisses the progress dialog.
     */
    private void callApiReceptionPickup(final IxvoviaPickup ixvoviaPickup) {
        customProgressDialog.show(getSupportFragmentManager(), "");
        Call<JsonObject> call = ApiUtils.obtenerCliente(this, true).confirmPickupByOrder(PreferenceUtils.getOrganizationId(), vehicle_id,
                ixvoviaPickup.getId(), PreferenceUtils.getSchemaId(), orderSelected.getId());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                if (response.isSuccessful()) {
                    JsonObject jsonObject = response.body();
                    // The pickup is given the same received status constant that orders use.
                    ixvoviaPickup.setLoad_status_id(Order.STATUS_RECEIVED);
                    // The zone and vehicle_code fields may each be missing or JSON null; in either
                    // case the pickup keeps its current value instead of getAsString being called
                    // on a missing value.
                    if (jsonObject.get("zone") != null) {
                        if (!jsonObject.get("zone").isJsonNull()) {
                            ixvoviaPickup.setZone(jsonObject.get("zone").getAsString());
                        }
                    }
                    if (jsonObject.get("vehicle_code") != null) {
                        if (!jsonObject.get("vehicle_code").isJsonNull()) {
                            ixvoviaPickup.setVehicle_code(jsonObject.get("vehicle_code").getAsString());
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    String msg = MessageResponseHelper.getResponseMessage(response.code(), response.errorBody());
                    Toast.makeText(ReceptionPickupActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                customProgressDialog.dismissDialog();
            }
        });
    }
}
