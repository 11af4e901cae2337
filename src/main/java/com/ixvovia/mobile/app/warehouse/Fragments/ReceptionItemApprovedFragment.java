/*
 * Lets a warehouse user pick an approved order for one vehicle, confirm its items one at a time
 * (by tapping or by scanning a barcode), and then close the order on the server. Arguments supply
 * the vehicle and orders, which are filtered and shown in a spinner with a placeholder row at
 * index 0. Choosing an order copies its items into the list shared with the RecyclerView adapter.
 * Item confirmation and order closing go through Retrofit calls that update the in-memory Order
 * and IxvoviaItem objects. The activity is finished once every order with items is marked
 * received.
 */
package com.ixvovia.mobile.app.warehouse.Fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.adapters.CustomOrderSpinnerAdapter;
import com.ixvovia.mobile.app.warehouse.adapters.ItemsFromOrderAdapter;
import com.ixvovia.mobile.app.warehouse.dialogs.CustomProgressDialog;
import com.ixvovia.mobile.app.warehouse.dialogs.YesNoDialogFragment;
import com.ixvovia.mobile.app.warehouse.model.IxvoviaItem;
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
 * Implements OnItemListener so that taps on rows in ItemsFromOrderAdapter arrive at onClickItem.
 */
public class ReceptionItemApprovedFragment extends Fragment implements ItemsFromOrderAdapter.OnItemListener {

    private RecyclerView mRecyclerView;
    private ItemsFromOrderAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so it is always changed in place and
     * followed by notifyDataSetChanged; reassigning it would leave the adapter showing a stale
     * list.
     */
    private ArrayList<IxvoviaItem> itemList = new ArrayList<>();
    private int vehicle_id;
    private String vehicle_code;
    private Spinner spinner;
    /**
     * After onCreateView this holds only approved orders plus the placeholder at index 0, so
     * spinner positions index straight into it.
     */
    private ArrayList<Order> orderList;
    /**
     * Null while the placeholder or an already received order is chosen; the scan button and
     * closing the order rely on it being set.
     */
    private Order orderSelected;
    private CustomProgressDialog customProgressDialog;
    private Button buttonFinish;
    private ImageButton scanButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reception_approved, container, false);
        // getInt returns 0 when the key is absent.
        vehicle_id = getArguments().getInt("vehicle_id");
        vehicle_code = getArguments().getString("vehicle_code");
        orderList = getArguments().getParcelableArrayList("orders");

        // keep only orders with status 2
        orderList = filterOrderListByStatus();

        bindView(v);
        return v;
    }

    /**
     * Builds a new list rather than filtering in place. For example, three orders with only one at
     * STATUS_APPROVE give a one-element list; an empty input gives an empty list, and the spinner
     * then shows only the placeholder.
     */
    private ArrayList<Order> filterOrderListByStatus() {
        ArrayList<Order> filteredList = new ArrayList<>();
        for (Order order : orderList) {
            if (order.getOrder_status_id() == Order.STATUS_APPROVE)
                filteredList.add(order);
        }
        return filteredList;
    }

    private void bindView(View v) {

        // One progress dialog is reused by both network calls; each callback dismisses it.
        customProgressDialog = new CustomProgressDialog();

        mRecyclerView = v.findViewById(R.id.recyclerView);
        buttonFinish = v.findViewById(R.id.buttonFinish);
        spinner = v.findViewById(R.id.spinnerOrder);

        adapter = new ItemsFromOrderAdapter(getActivity(), itemList, this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        scanButton = v.findViewById(R.id.scanButton);
        // Kept hidden until an order that has items is selected.
        buttonFinish.setVisibility(View.GONE);
        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemList.size() > 0) {
                    finishAction();
                }

            }
        });


        // getAdapterForSpinner inserts the placeholder into orderList itself, keeping spinner and
        // list indices aligned: position 1 is the first approved order.
        spinner.setAdapter(getAdapterForSpinner(orderList));


        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the 'choose' row
                if (position != 0) {
                    // This tests the load status, not the order status used by the filter, so an
                    // approved order already closed here is refused.
                    if (orderList.get(position).getLoad_status_id() != Order.STATUS_RECEIVED) {
                        orderSelected = orderList.get(position);
                        if (orderSelected.getItems().size() > 0) {
                            callApiGetPickups();
                        } else {
                            buttonFinish.setVisibility(View.GONE);
                            cleanAdapter();
                            Toast.makeText(getActivity(), "Orden seleccionada no contiene items.", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        orderSelected = null;
                        buttonFinish.setVisibility(View.GONE);
                        cleanAdapter();
                        Toast.makeText(getActivity(), "Orden ya fue recepcionada.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    orderSelected = null;
                    cleanAdapter();
                    buttonFinish.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (orderSelected == null) {
                    Toast.makeText(getActivity(), "Debes seleccionar una orden", Toast.LENGTH_SHORT).show();
                } else {
                    //check camera permission
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        String[] cameraPermission = {Manifest.permission.CAMERA};
                        // The scan is only started when permission is already held; this branch
                        // just asks for it, using request code 1.
                        ActivityCompat.requestPermissions(getActivity(), cameraPermission, 1);
                    } else {
                        // forSupportFragment makes the scan result come back to this fragment's
                        // onActivityResult.
                        IntentIntegrator.forSupportFragment(ReceptionItemApprovedFragment.this).initiateScan();
                    }
                }
            }
        });

    }


    private void cleanAdapter() {
        itemList.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Mutates the list it is given by inserting a placeholder Order with only its code set. It is
     * called once from bindView; a second call would add a second placeholder and shift every
     * index.
     */
    public CustomOrderSpinnerAdapter getAdapterForSpinner(ArrayList<Order> orderList) {
        Order order = new Order();
        order.setCode(getString(R.string.choose));

        orderList.add(0, order);
        return new CustomOrderSpinnerAdapter(getActivity(), orderList);
    }

    /**
     * No network call is made; this only replaces the shown items with those of orderSelected.
     * Clearing first keeps items of the previously chosen order from remaining.
     */
    private void callApiGetPickups() {
        itemList.clear();
        adapter.notifyDataSetChanged();
        itemList.addAll(orderSelected.getItems());
        adapter.notifyDataSetChanged();
        buttonFinish.setVisibility(View.VISIBLE);
    }

    /**
     * Delegates to the adapter's Filter, which filters asynchronously.
     */
    private void filterOrderList(String filter) {
        adapter.getFilter().filter(filter);
    }

    /**
     * Asks for confirmation; only the positive button leads to callApiFinish.
     */
    private void finishAction() {

        DialogFragment newFragment = YesNoDialogFragment.newInstance(getString(R.string.dialog_title), "¿Está seguro de generar recepción?", "Cancelar", "Aceptar",
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        callApiFinish();
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {


                    }
                });
        newFragment.show(getFragmentManager(), "ysno");

    }

    /**
     * On success the local order is marked received, so choosing it again in the spinner shows the
     * already-received toast. If orders remain, setSelection(0) fires the spinner listener, which
     * clears the list and hides the finish button. A server error is shown in a dialog, and a
     * connection failure in a toast.
     */
    private void callApiFinish() {
        customProgressDialog.show(getFragmentManager(), "progress");
        ApiUtils.obtenerCliente(getActivity(), true).closeOrder(PreferenceUtils.getOrganizationId(), vehicle_id, orderSelected.getId(), PreferenceUtils.getSchemaId()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                if (response.isSuccessful()) {
                    orderSelected.setLoad_status_id(Order.STATUS_RECEIVED);
                    if(checkAllOrdersReceived()) {
                        getActivity().finish();
                    } else {
                        spinner.setSelection(0);
                    }

                } else {
                    String messageError = MessageResponseHelper.getResponseMessage(response.code(), response.errorBody());
                    MessageDialogHelper.showDialog(getString(R.string.dialog_title_warning), messageError, getFragmentManager());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                customProgressDialog.dismissDialog();
                Toast.makeText(getActivity(), "Error de conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns false on the first real order that still has items and is not received. The
     * placeholder and orders with id 0 or no items are ignored. For example, orders A (received)
     * and B (no items) give true, so the activity finishes.
     */
    private boolean checkAllOrdersReceived() {
        for(Order order: orderList) {
            if(order.getId() != 0 && order.getItems().size() > 0 && order.getLoad_status_id() != Order.STATUS_RECEIVED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each tap on a row asks for confirmation before calling the server for that item.
     */
    @Override
    public void onClickItem(final IxvoviaItem ixvoviaItem, int position) {

        String message = "¿Está seguro de recepcionar el código " + ixvoviaItem.getCode() + "?";
        DialogFragment newFragment = YesNoDialogFragment.newInstance(
                getString(R.string.title_dialog_ixvovia),
                message,
                getString(R.string.cancel),
                getString(R.string.accept),
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {

                        callApiReceptionPickup(ixvoviaItem);
                    }

                    @Override
                    public void onYesNoDialogNegativeClick() {

                    }
                });
        newFragment.show(getFragmentManager(), "yesno");
    }

    /**
     * Sends the item id together with the selected order's id. On success the item is marked
     * received in place, and the whole list is redrawn so the row reflects its new status.
     */
    private void callApiReceptionPickup(final IxvoviaItem ixvoviaItem) {
        customProgressDialog.show(getFragmentManager(), "");
        ApiUtils.obtenerCliente(getActivity(), true).confirmItemByOrder(PreferenceUtils.getOrganizationId(), vehicle_id, ixvoviaItem.getId(), PreferenceUtils.getSchemaId(), orderSelected.getId()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                if (response.isSuccessful()) {

                    // The body of a successful response is used without a null check.
                    JsonObject jsonObject = response.body();
                    ixvoviaItem.setLoad_status_id(Order.STATUS_RECEIVED);
                    // zone and vehicle_code are copied only when the key exists and is not JSON
                    // null, so a missing field leaves the item's previous value.
                    if (jsonObject.get("zone") != null && !jsonObject.get("zone").isJsonNull()) {

                        ixvoviaItem.setZone(jsonObject.get("zone").getAsString());
                    }
                    if (jsonObject.get("vehicle_code") != null && !jsonObject.get("vehicle_code").isJsonNull()) {

                        ixvoviaItem.setVehicle_code(jsonObject.get("vehicle_code").getAsString());
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    String messageError = MessageResponseHelper.getResponseMessage(response.code(), response.errorBody());
                    Toast.makeText(getActivity(), messageError, Toast.LENGTH_SHORT).show();
                }
            }

            // On a network failure the item keeps its status.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                customProgressDialog.dismissDialog();
                Toast.makeText(getActivity(), "Error de conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Compares codes ignoring case and confirms only the first match. For example, a scan of
     * "abc123" matches the item coded "ABC123". With no match, a not-found toast shows the scanned
     * text.
     */
    public void validateCode(String search) {
        for (IxvoviaItem ixvoviaItem : itemList) {
            if (ixvoviaItem.getCode().equalsIgnoreCase(search)) {
                callApiReceptionPickup(ixvoviaItem);
                return;
            }
        }
        Toast.makeText(getActivity(), "No encontrado " + search, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //retrieve scan result
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for results that are not from the scanner, and those
        // are passed on to super.
        if (scanningResult != null) {
            //we have a result
            String scanContent = scanningResult.getContents();
            // Contents are null when the user cancels the scan, so nothing is looked up.
            if (scanContent != null) {
                validateCode(scanContent);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
