/*
 * Lets a user receive the items of rejected orders that were loaded on one vehicle, choosing an
 * order in a spinner and confirming items by tapping or by scanning barcodes. The host passes the
 * vehicle id, vehicle code and order list as arguments. onCreateView filters the orders and wires
 * the views. Each confirmed item is posted to the server and then marked received locally. Closing
 * an order posts once more, and the activity finishes once every order with items has been
 * received; otherwise the spinner is reset so the next order can be chosen.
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

public class ReceptionItemRejectedFragment extends Fragment implements ItemsFromOrderAdapter.OnItemListener{


    /**
     * After onCreateView this holds only the rejected orders, with a placeholder added at index 0
     * by getAdapterForSpinner, so spinner positions and list indices match.
     */
    private ArrayList<Order> orderList;
    private ItemsFromOrderAdapter adapter;
    private RecyclerView mRecyclerView;
    private Button buttonFinish;
    private Spinner spinner;
    /**
     * The adapter is built on this same list, so clearing or filling it and then calling
     * notifyDataSetChanged is how the RecyclerView is refreshed.
     */
    private ArrayList<IxvoviaItem> itemList = new ArrayList<>();
    /**
     * Stays null until a real order is picked in the spinner; the scan button refuses to scan
     * while it is null, and both server calls read its id.
     */
    private Order orderSelected;
    private ImageButton scanButton;
    private CustomProgressDialog customProgressDialog;

    private int vehicle_id;
    private String vehicle_code;


    public ReceptionItemRejectedFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reception_item_rejected, container, false);
        // getArguments() must not be null, so the fragment has to be created with a bundle holding
        // "vehicle_id", "vehicle_code" and "orders".
        vehicle_id = getArguments().getInt("vehicle_id");
        vehicle_code = getArguments().getString("vehicle_code");
        orderList = getArguments().getParcelableArrayList("orders");

        orderList = filterOrderListByStatus();

        bindView(view);
        return view;
    }

    /**
     * Builds a new list instead of removing entries from orderList while looping over it, keeping
     * only orders whose order status is STATUS_REJECTED; an empty input gives an empty list.
     */
    private ArrayList<Order> filterOrderListByStatus() {
        ArrayList<Order> listOrder = new ArrayList<Order>();
        for (Order order: orderList){
            if (order.getOrder_status_id() == Order.STATUS_REJECTED){
                listOrder.add(order);
            }
        }
        return  listOrder;
    }

    private void bindView(View view) {
        customProgressDialog = new CustomProgressDialog();

        mRecyclerView = view.findViewById(R.id.recyclerView);
        buttonFinish = view.findViewById(R.id.buttonFinish);
        spinner = view.findViewById(R.id.spinnerOrder);
        adapter = new ItemsFromOrderAdapter(getActivity(), itemList, this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        scanButton = view.findViewById(R.id.scanButton);

        // Hidden until an order with items is selected; callApiGetPickups shows it.
        buttonFinish.setVisibility(View.GONE);

        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing is only offered when the selected order has at least one item in the
                // list.
                if (itemList.size() > 0){
                    finishAction();
                }
            }
        });

        spinner.setAdapter(getAdapterForSpinner(orderList));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 is the "choose" placeholder, so selecting it clears the selection and
                // the list.
                if (position != 0) {

                    // This checks the load status, while the filter in onCreateView checked the
                    // order status, so a rejected order that was already received here is refused.
                    // For example, after callApiFinish marks an order STATUS_RECEIVED, picking it
                    // again shows the toast and leaves orderSelected null.
                    if (orderList.get(position).getLoad_status_id() != Order.STATUS_RECEIVED){
                        orderSelected = orderList.get(position);
                        // On this branch orderSelected keeps the chosen order even when it has no
                        // items; only the list is cleared.
                        if (orderSelected.getItems().size() > 0){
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
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderSelected == null) {
                    Toast.makeText(getActivity(), "Debes seleccionar una orden", Toast.LENGTH_SHORT).show();
                } else {
                    // Without camera permission the first tap only asks for it, through the
                    // activity with request code 1, and the user has to tap again to scan.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                    } else {
                        // forSupportFragment makes the scan result come back to this fragment's
                        // onActivityResult rather than only to the activity.
                        IntentIntegrator.forSupportFragment(ReceptionItemRejectedFragment.this).initiateScan();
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
     * Changes the list it receives by inserting a placeholder whose code is the "choose" string at
     * index 0. In this class that list is orderList itself, so it must be called only once per
     * list.
     */
    public CustomOrderSpinnerAdapter getAdapterForSpinner(ArrayList<Order> orderList){
        Order order = new Order();
        order.setCode(getString(R.string.choose));
        orderList.add(0, order);
        return new CustomOrderSpinnerAdapter(getActivity(), orderList);
    }


    /**
     * Makes no network call: it copies the selected order's items into the adapter list. addAll
     * adds the same item objects, so the status changes made later in callApiReceptionPickup also
     * show up in the order's own items.
     */
    private void callApiGetPickups() {
        itemList.clear();
        adapter.notifyDataSetChanged();

        itemList.addAll(orderSelected.getItems());
        adapter.notifyDataSetChanged();
        buttonFinish.setVisibility(View.VISIBLE);
    }


    private void filterOrderList(String search) {
        adapter.getFilter().filter(search);
    }

    /**
     * Asks for confirmation before closing the order; only the positive button reaches
     * callApiFinish.
     */
    private void finishAction() {
        String message = "¿Está seguro de generar recepción?";
        YesNoDialogFragment.newInstance(getString(R.string.dialog_title), message, "Cancelar", "Aceptar", new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                callApiFinish();
            }

            @Override
            public void onYesNoDialogNegativeClick() {

            }
        }).show(getFragmentManager(), "ysno");
    }

    private void callApiFinish() {
        customProgressDialog.show(getFragmentManager(), "progress");
        // Closes the selected order for this vehicle with the organization and schema ids stored
        // in preferences.
        final Call<JsonObject> call = ApiUtils.obtenerCliente(getActivity(), true).closeOrder(PreferenceUtils.getOrganizationId(), vehicle_id, orderSelected.getId(), PreferenceUtils.getSchemaId());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                if(response.isSuccessful()){
                    // The local status is updated only after the server accepts the close, so
                    // checkAllOrdersReceived sees this order as received.
                    orderSelected.setLoad_status_id(Order.STATUS_RECEIVED);
                    if (checkAllOrdersReceived()){
                        getActivity().finish();
                    } else {
                        // Going back to position 0 fires onItemSelected for the placeholder, which
                        // clears orderSelected, empties the list and hides the finish button.
                        spinner.setSelection(0);
                    }
                }else{
                    String message  = MessageResponseHelper.getResponseMessage(response.code(), response.errorBody());
                    MessageDialogHelper.showDialog(getString(R.string.dialog_title_warning), message, getFragmentManager());
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On network failure the order keeps its previous status.
                customProgressDialog.dismissDialog();
                Toast.makeText(getActivity(), "Error de conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true when no order still has items waiting. Orders with id 0 or no items are
     * skipped. For example, with orders A (two items, received), B (no items, not received) and C
     * (one item, not received), C makes it return false; once C is received it returns true.
     */
    private boolean checkAllOrdersReceived() {
        for (Order order: orderList) {
            if (order.getId() != 0) {
                if (order.getItems().size() > 0) {
                    if (order.getLoad_status_id() != Order.STATUS_RECEIVED) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A tap on an item row asks for confirmation first; a scanned code is sent straight through
     * validateCode with no dialog.
     */
    @Override
    public void onClickItem(IxvoviaItem ixvoviaItem, int position) {

        String message = "¿Está seguro de recepcionar el código " + ixvoviaItem.getCode() + "?";
        YesNoDialogFragment.newInstance(getString(R.string.title_dialog_ixvovia), message, getString(R.string.cancel), getString(R.string.accept), new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                callApiReceptionPickup(ixvoviaItem);
            }
            @Override
            public void onYesNoDialogNegativeClick() {

            }
        }).show(getFragmentManager(), "yesno");

    }

    private void callApiReceptionPickup(final IxvoviaItem ixvoviaItem) {
        customProgressDialog.show(getFragmentManager(), "");
        // Confirms one item against the selected order; orderSelected is read here, when the call
        // is built, not when the response arrives.
        final Call<JsonObject> call = ApiUtils.obtenerCliente(getActivity(),true).confirmItemByOrder(PreferenceUtils.getOrganizationId(), vehicle_id, ixvoviaItem.getId(), PreferenceUtils.getSchemaId(), orderSelected.getId());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                customProgressDialog.dismissDialog();
                if(response.isSuccessful()){
                    JsonObject jsonObject = response.body();
                    // The item is marked received on any successful response; zone and vehicle
                    // code are copied only when the response holds them with non-null values, so
                    // older values stay otherwise.
                    ixvoviaItem.setLoad_status_id(Order.STATUS_RECEIVED);
                    if (jsonObject.get("zone") != null && !jsonObject.get("zone").isJsonNull()) {
                        ixvoviaItem.setZone(jsonObject.get("zone").getAsString());
                    }
                    if (jsonObject.get("vehicle_code") != null && !jsonObject.get("vehicle_code").isJsonNull()) {
                        ixvoviaItem.setVehicle_code(jsonObject.get("vehicle_code").getAsString());
                    }
                    // A full refresh is used, so the changed row is redrawn without tracking its
                    // position.
                    adapter.notifyDataSetChanged();
                }else {
                    String message  = MessageResponseHelper.getResponseMessage(response.code(), response.errorBody());
                    // Server errors show as a short toast here, not the warning dialog used when
                    // closing an order, and nothing in the item changes.
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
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
     * Matches the scanned text against item codes ignoring case and confirms only the first match;
     * a code matching no item in the current list only shows a toast.
     */
    public void validateCode(String code) {
        for (IxvoviaItem packageItem : itemList) {
            if (packageItem.getCode().equalsIgnoreCase(code)){
                callApiReceptionPickup(packageItem);
                return;
            }
        }
        //No se encontro el paquete :(
        Toast.makeText(getActivity(), "No encontrado " + code, Toast.LENGTH_SHORT).show();
    }

    // Get the results:
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult gives null when the result does not belong to a scan, so only that
        // case is passed on to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // Null contents means the scan was cancelled, and it is ignored without any message.
            if (result.getContents() != null) {
                validateCode(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
