/*
 * Fetches the product lines of the organization saved in PreferenceUtils and reports the outcome
 * to a listener. The request is enqueued, so getProductLines returns at once and the listener is
 * called later, once, with either a list or an error text and the other argument null.
 */
package com.ixvovia.mobile.app.warehouse.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ixvovia.mobile.app.warehouse.Retrofit.ApiUtils;
import com.ixvovia.mobile.app.warehouse.model.ProductLine;
import com.ixvovia.mobile.app.warehouse.model.ProductLinesResponse;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductLinesHelper {

    public static void getProductLines(Context context, OnProductLinesListener listener) {
        String organizationId = PreferenceUtils.getOrganizationId();
        ApiUtils.obtenerCliente(context,true).getProductLines(organizationId).enqueue(new Callback<ProductLinesResponse>() {
            @Override
            public void onResponse(@NonNull Call<ProductLinesResponse> call, @NonNull Response<ProductLinesResponse> response) {
                if (context == null) return;
                // A non-2xx status or an empty body is reported as "Error <code>", e.g. "Error
                // 404".
                if(response.isSuccessful() && response.body() != null) {
                    ArrayList<ProductLine> productLineList = new ArrayList<>();
                    // Copies the lines into a new ArrayList, so the listener receives its own
                    // list.
                    productLineList.addAll(response.body().getProduct_lines());
                    listener.onFinish(productLineList, null);
                }
                else{
                    listener.onFinish(null, "Error " + response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ProductLinesResponse> call, @NonNull Throwable t) {
                if (context == null) return;
                // Any transport failure, such as no network or a timeout, gives the same fixed
                // connection-error text.
                listener.onFinish(null, "Error de conexión");
            }

        });

    }

    public interface OnProductLinesListener {
        void onFinish(ArrayList<ProductLine> productLineList, String error);
    }

}
