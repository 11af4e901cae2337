/*
 * Hands out a RetrofitApi for the server named by the api_host string resource, built on
 * ApiClient's plain client or, when authenticated is true, on its token client; ApiClient caches
 * both, so the host read on later calls is not applied.
 */
package com.ixvovia.mobile.app.warehouse.Retrofit;

import android.content.Context;

import com.ixvovia.mobile.app.warehouse.R;

public class ApiUtils {

    private ApiUtils() {
    }

    // Default connection and read timeout in seconds
    public static final int DEFAULT_TIME_OUT = 30;
    public static final int OTSTATUS_TIME_OUT = 2;

    public static RetrofitApi obtenerCliente(Context context, boolean authenticated) {
        String server = context.getString(R.string.api_host);

        RetrofitApi retrofitApi;
        if (!authenticated) {
            retrofitApi = ApiClient.getClient(server, context).create(RetrofitApi.class);
        } else {
            retrofitApi = ApiClient.getAuthClient(server, context).create(RetrofitApi.class);
        }

        return retrofitApi;
    }
}
