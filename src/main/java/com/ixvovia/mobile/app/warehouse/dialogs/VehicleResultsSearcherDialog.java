/*
 * Fills in the hooks of CodeSearcherDialog for vehicle results. search builds the request from the
 * stored organization and schema ids plus the typed code, found takes the vehicles list from the
 * response, codeOf gives each result's code, and onSelected passes the pick to the listener.
 */
package com.ixvovia.mobile.app.warehouse.dialogs;

import com.ixvovia.mobile.app.warehouse.Retrofit.RetrofitApi;
import com.ixvovia.mobile.app.warehouse.model.VehicleResultObject;
import com.ixvovia.mobile.app.warehouse.model.VehicleResultsResponse;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;

import java.util.List;

import retrofit2.Call;

/**
 * Looks up the vehicle results (routes) of the stored schema by a typed vehicle code and hands the
 * one picked to the listener.
 */
public class VehicleResultsSearcherDialog extends CodeSearcherDialog<VehicleResultObject, VehicleResultsResponse> {

    private VehicleSearcherDialogListener mListener;

    public static VehicleResultsSearcherDialog newInstance(VehicleSearcherDialogListener mListener) {
        VehicleResultsSearcherDialog f = new VehicleResultsSearcherDialog();
        f.mListener = mListener;
        return f;
    }

    @Override
    protected Call<VehicleResultsResponse> search(RetrofitApi api, String code) {
        // Both ids are read from PreferenceUtils on each call, so a schema changed since the
        // dialog opened is used by the next search.
        return api.getVehicleResults(PreferenceUtils.getOrganizationId(), PreferenceUtils.getSchemaId(), code);
    }

    @Override
    protected List<VehicleResultObject> found(VehicleResultsResponse body) {
        return body.getVehicles();
    }

    @Override
    protected String codeOf(VehicleResultObject vehicleResult) {
        return vehicleResult.getCode();
    }

    @Override
    protected void onSelected(VehicleResultObject vehicleResult) {
        // Called without a null check, so newInstance must be given a listener.
        mListener.onDialogApproveClick(vehicleResult);
    }

    public interface VehicleSearcherDialogListener {
        void onDialogApproveClick(VehicleResultObject vehicle);
    }
}
