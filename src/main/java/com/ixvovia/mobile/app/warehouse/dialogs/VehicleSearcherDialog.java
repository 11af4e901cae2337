package com.ixvovia.mobile.app.warehouse.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.adapters.VehiclesAdapter;
import com.ixvovia.mobile.app.warehouse.model.VehicleObject;
import com.ixvovia.mobile.app.warehouse.model.VehicleResponse;
import com.ixvovia.mobile.app.warehouse.utils.MessageResponseHelper;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Looks up vehicles by a typed code and lists the matches. Tapping one reports it and closes the
 * dialog; no match or an error only shows a message.
 */
public class VehicleSearcherDialog extends DialogFragment implements VehiclesAdapter.OnVehicleListener {

    private VehicleSearcherDialogListener mListener;
    private ArrayList<VehicleObject> vehicleArrayList;
    private VehiclesAdapter vehiclesAdapter;
    private EditText editTextCode;
    private Button buttonSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public static VehicleSearcherDialog newInstance(VehicleSearcherDialogListener mListener) {
        VehicleSearcherDialog f = new VehicleSearcherDialog();
        f.mListener = mListener;
        return f;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_vehicle_searcher, container, false);
        vehicleArrayList = new ArrayList<VehicleObject>();
        vehiclesAdapter = new VehiclesAdapter(getActivity(), vehicleArrayList, this);
        editTextCode = view.findViewById(R.id.editTextCode);
        buttonSearch = view.findViewById(R.id.buttonSearch);
        RecyclerView mRecyclerView = view.findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(vehiclesAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayout.VERTICAL));

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchVehicles();
            }
        });

        editTextCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    searchVehicles();
                    return true;
                }
                return false;
            }
        });

        view.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    private void searchVehicles() {
        String code = editTextCode.getText().toString().trim();
        if (code.isEmpty()) {
            editTextCode.setError("Ingrese un código");
            return;
        }
        buttonSearch.setEnabled(false);
        ApiUtils.obtenerCliente(getActivity(), true)
                .getVehicles(PreferenceUtils.getOrganizationId(), code)
                .enqueue(new Callback<VehicleResponse>() {
                    @Override
                    public void onResponse(Call<VehicleResponse> call, Response<VehicleResponse> response) {
                        if (getActivity() == null) {
                            return;
                        }
                        buttonSearch.setEnabled(true);
                        vehicleArrayList.clear();
                        if (response.isSuccessful()) {
                            if (response.body() != null && response.body().getVehicles() != null)
                                vehicleArrayList.addAll(response.body().getVehicles());
                            if (vehicleArrayList.isEmpty())
                                Toast.makeText(getActivity(), "No se encontraron vehículos.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), MessageResponseHelper.getResponseMessage(response.code(), response.errorBody()), Toast.LENGTH_SHORT).show();
                        }
                        vehiclesAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call<VehicleResponse> call, Throwable t) {
                        if (getActivity() == null) {
                            return;
                        }
                        buttonSearch.setEnabled(true);
                        Toast.makeText(getActivity(), "Error de conexión", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onSelected(VehicleObject object) {
        mListener.onDialogApproveClick(object);
        dismissAllowingStateLoss();
    }

    public interface VehicleSearcherDialogListener {
        void onDialogApproveClick(VehicleObject vehicle);
    }
}
