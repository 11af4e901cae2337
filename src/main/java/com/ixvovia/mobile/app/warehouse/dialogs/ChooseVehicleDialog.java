/*
 * Lets the user pick one vehicle from a server list, with a search box that narrows the list by
 * code. onCreateView builds an empty list shared with a VehiclesAdapter and wires the close button
 * and search, then requests vehicles for the organization and schema stored in preferences,
 * passing the crossdock flag. A successful, non-empty reply fills and sorts that same list;
 * tapping a row calls onSelected, which passes the vehicle to the listener and closes. An error
 * status, a network failure and an empty reply all close the dialog.
 */
package com.ixvovia.mobile.app.warehouse.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.adapters.VehiclesAdapter;
import com.ixvovia.mobile.app.warehouse.model.VehicleObject;
import com.ixvovia.mobile.app.warehouse.model.VehicleResponse;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChooseVehicleDialog extends DialogFragment implements VehiclesAdapter.OnVehicleListener {

    private ChooseVehicleDialogListener mListener;
    private ArrayList<VehicleObject> vehicleArrayList;
    private VehiclesAdapter vehiclesAdapter;
    private SearchView searchView;
    private String mTitle, mMessage;
    private RecyclerView mRecyclerView;
    private Button buttonClose;
    /**
     * Set only through newInstance and passed unchanged to the vehicle request.
     */
    private boolean is_crossdock;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mListener and is_crossdock through configuration changes.
        setRetainInstance(true);
    }

    public static ChooseVehicleDialog newInstance(boolean is_crossdock, ChooseVehicleDialogListener mListener) {
        ChooseVehicleDialog f = new ChooseVehicleDialog();
        f.mListener = mListener;
        f.is_crossdock = is_crossdock;
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by onStart; widening it here makes it span the screen width
        // while its height follows the content.
        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_vehicle, container, false);
        // The adapter keeps this very list as both its shown list and its full list, so filling it
        // later in getVehicles makes vehicles visible and searchable without a new adapter.
        vehicleArrayList = new ArrayList<VehicleObject>();
        vehiclesAdapter = new  VehiclesAdapter(getActivity(), vehicleArrayList, this);
        searchView = view.findViewById(R.id.searchView);
        // Search stays disabled until a successful reply arrives.
        searchView.setEnabled(false);
        buttonClose = view.findViewById(R.id.buttonClose);
        mRecyclerView = view.findViewById(R.id.mRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(vehiclesAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayout.VERTICAL));


        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happens on every change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke filters again; clearing the text brings back every vehicle that
                // has a code.
                filterVehicleList(newText);
                return true;
            }

        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the collapsed search view expands it and opens the text
                // field.
                searchView.setIconified(false);
            }
        });


        // A request is sent each time the view is created.
        getVehicles();

        return view;
    }


    private void filterVehicleList(String text){
        // Filtering runs asynchronously; the adapter swaps its shown list and refreshes on the
        // main thread once done.
        vehiclesAdapter.getFilter().filter(text);
    }

    private void getVehicles() {
        ApiUtils.obtenerCliente(getActivity(), true)
                .getVehiclesByEmployer(PreferenceUtils.getOrganizationId(), true, PreferenceUtils.getSchemaId(),is_crossdock )
                .enqueue(new Callback<VehicleResponse>() {
                    @Override
                    public void onResponse(Call<VehicleResponse> call, Response<VehicleResponse> response) {
                        // A reply arriving after the dialog has left its activity is ignored.
                        if (getActivity() == null) {
                            return;
                        }
                        if (response.isSuccessful() && response.body() != null) {
                            // Search is enabled before the empty check, but an empty reply closes
                            // the dialog right after.
                            searchView.setEnabled(true);
                            if (response.body().getVehicles().size() == 0) {
                                Toast.makeText(getActivity(), "Sin vehículos planificados.", Toast.LENGTH_SHORT).show();
                                dismissAllowingStateLoss();
                                return;
                            }
                            // The list is cleared and refilled in place rather than reassigned, so
                            // the adapter still holds the same object.
                            vehicleArrayList.clear();
                            vehicleArrayList.addAll(response.body().getVehicles());
                            // Codes are ordered ignoring case: "b2", "A1", "a3" become "A1", "a3",
                            // "b2".
                            Collections.sort(vehicleArrayList, new Comparator<VehicleObject>() {
                                @Override
                                public int compare(VehicleObject o1, VehicleObject o2) {
                                    return o1.getCode().compareToIgnoreCase(o2.getCode());
                                }
                            });
                            vehiclesAdapter.notifyDataSetChanged();
                        } else {
                            // An unsuccessful status or a missing body closes the dialog without a
                            // message.
                            dismissAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onFailure(Call<VehicleResponse> call, Throwable t) {
                        if (getActivity() == null) {
                            return;
                        }
                        dismissAllowingStateLoss();
                    }
                });
    }

    public interface ChooseVehicleDialogListener {
        void onDialogPositiveClick(VehicleObject vehicle);
    }

    @Override
    public void onSelected(VehicleObject vehicle) {
        // Reached from a row tap in VehiclesAdapter; the dialog closes once the vehicle is handed
        // on.
        mListener.onDialogPositiveClick(vehicle);
        dismissAllowingStateLoss();
    }
}
