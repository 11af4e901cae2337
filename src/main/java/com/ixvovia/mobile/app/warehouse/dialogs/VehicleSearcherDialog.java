/*
 * Fills in the hooks of CodeSearcherDialog for plain vehicles. search asks for the organization's
 * vehicles matching the typed code, found takes the vehicles list, codeOf gives each vehicle's
 * code, and onSelected hands the pick to the listener.
 */
package com.ixvovia.mobile.app.warehouse.dialogs;

import com.ixvovia.mobile.app.warehouse.Retrofit.RetrofitApi;
import com.ixvovia.mobile.app.warehouse.model.VehicleObject;
import com.ixvovia.mobile.app.warehouse.model.VehicleResponse;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;

import java.util.List;

import retrofit2.Call;

/**
 * Looks up the organization's vehicles by a typed code and hands the one picked to the listener.
 */
public class VehicleSearcherDialog extends CodeSearcherDialog<VehicleObject, VehicleResponse> {

    private VehicleSearcherDialogListener mListener;

    public static VehicleSearcherDialog newInstance(VehicleSearcherDialogListener mListener) {
        VehicleSearcherDialog f = new VehicleSearcherDialog();
        f.mListener = mListener;
        return f;
    }

    @Override
    protected Call<VehicleResponse> search(RetrofitApi api, String code) {
        // Unlike the vehicle results search, no schema id is sent; only the stored organization id
        // limits the lookup.
        return api.getVehicles(PreferenceUtils.getOrganizationId(), code);
    }

    @Override
    protected List<VehicleObject> found(VehicleResponse body) {
        return body.getVehicles();
    }

    @Override
    protected String codeOf(VehicleObject vehicle) {
        return vehicle.getCode();
    }

    @Override
    protected void onSelected(VehicleObject vehicle) {
        // Called without a null check, so newInstance must be given a listener.
        mListener.onDialogApproveClick(vehicle);
    }

    public interface VehicleSearcherDialogListener {
        void onDialogApproveClick(VehicleObject vehicle);
    }
}
