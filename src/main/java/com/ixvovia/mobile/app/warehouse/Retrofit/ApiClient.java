/*
 * Builds and caches two Retrofit clients for one server: a plain one, and one that also sends the
 * stored user email and auth token. Both put an OkHttp interceptor before every request. It adds
 * the app version, device model and installation id headers, and it logs the response code. The
 * token client also has an authenticator. On a 401 it logs in again through the plain client with
 * the saved credentials, stores the new token and retries the request with it. Its Gson also
 * writes null fields. Each client is built on its first call and reused afterwards, so the server
 * and context given first stay in effect.
 */
package com.ixvovia.mobile.app.warehouse.Retrofit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.ixvovia.mobile.app.warehouse.R;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUUIDUtils;
import com.ixvovia.mobile.app.warehouse.utils.PreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static Retrofit retrofit = null;
    private static Retrofit authRetrofit = null;

    private static String TAG = "retrofit";

    // Default connection and read timeout in seconds
    public static final int DEFAULT_TIME_OUT = 30;
    public static final int OTSTATUS_TIME_OUT = 2;

    /**
     * Carries the stored token as is, with no prefix added; the authenticator reads it back from
     * the rejected request to compare it with the current token.
     */
    private static final String HEADER_USER_TOKEN = "Authorization";
    private static final String HEADER_USER_EMAIL = "X-User-Email";
    private static final String CUSTOM_HEADER_VERSION = "App-Version";
    private static final String CUSTOM_HEADER_DEVICE = "Device-Name";
    private static final String CUSTOM_HEADER_INSTALLATION = "Installation-Id";

    /**
     * Only the first call's server and context are used; the context is captured by the
     * interceptor and queried on every request for the app version.
     */
    public static Retrofit getClient(String server, final Context context) {

        if (retrofit == null) {

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.addInterceptor(logging)
                    .readTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS)
                    .connectTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS);
            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();

                    // Stays empty when the package lookup throws, so the header is then sent with
                    // an empty value rather than dropped.
                    String appVersion = "";

                    // Load app version
                    try {
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        appVersion = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // header replaces any value the caller already set under the same name, and
                    // method with the original verb and body keeps the request otherwise
                    // unchanged.
                    Request.Builder builder = original.newBuilder()
                            .header(CUSTOM_HEADER_VERSION, appVersion)
                            .header(CUSTOM_HEADER_DEVICE, Build.MODEL)
                            .header(CUSTOM_HEADER_INSTALLATION, PreferenceUUIDUtils.getInstallationId())
                            .method(original.method(), original.body());

                    Request request = builder.build();

                    Response response = chain.proceed(request);

                    Log.d(TAG, "intercept: " + response.code());

                    return response;
                }
            });

            retrofit = new Retrofit.Builder()
                    .baseUrl(server)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build();
        }
        return retrofit;
    }

    /**
     * Cached the same way as getClient. Email and token are read from PreferenceUtils on each
     * request, not when the client is built, so a token saved by the authenticator is used by the
     * next call.
     */
    public static Retrofit getAuthClient(String server, final Context context) {

        if (authRetrofit == null) {

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

            // With BASIC, only request and response lines are logged, so the email and token
            // headers added below are not written to the log.
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

            final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.addInterceptor(logging)
                    .readTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS)
                    .connectTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS);
            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();

                    String appVersion = "";

                    // Load app version
                    try {
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        appVersion = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    String token = PreferenceUtils.getAuthToken();

                    Request.Builder builder = original.newBuilder()
                            .header(CUSTOM_HEADER_VERSION, appVersion)
                            .header(CUSTOM_HEADER_DEVICE, Build.MODEL)
                            .header(CUSTOM_HEADER_INSTALLATION, PreferenceUUIDUtils.getInstallationId())
                            .header(HEADER_USER_EMAIL, PreferenceUtils.getEmail())
                            .header(HEADER_USER_TOKEN, token)
                            .method(original.method(), original.body());

                    Request request = builder.build();

                    Response response = chain.proceed(request);

                    // Authenticator retries happen further down the chain, so the code logged here
                    // belongs to the final attempt, e.g. 200 after a successful refresh rather
                    // than the first 401.
                    Log.d(TAG, "intercept: " + response.code());

                    return response;
                }
            });
            // OkHttp calls this when a response is 401; a returned request is sent in place of the
            // failed one, and null passes the 401 on to the caller.
            httpClient.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {

                    // Only retry when the rejected request used the current token
                    String rejectedToken = response.request().header(HEADER_USER_TOKEN);
                    // If the stored token already differs, for example because another request
                    // refreshed it meanwhile, no login is made and this request gets its 401 back
                    // unretried.
                    if (!rejectedToken.equals(PreferenceUtils.getAuthToken())){
                        return null;
                    }

                    // Get new token
                    JsonObject jsonObject = new JsonObject();
                    // Builds {"user":{"email":...,"password":...},"role_id":[the three role
                    // constants]} from the saved credentials.
                    JsonObject userObject = new JsonObject();
                    userObject.addProperty("email", PreferenceUtils.getEmail());
                    userObject.addProperty("password", PreferenceUtils.getPassword());
                    jsonObject.add("user", userObject);

                    JsonArray roleArray = new JsonArray();
                    roleArray.add(PreferenceUtils.ROLE_DEPOSIT_OPERATOR);
                    roleArray.add(PreferenceUtils.ROLE_DEPOSIT_SUPERVISOR);
                    roleArray.add(PreferenceUtils.ROLE_TRANSPORT_SUPERVISOR);
                    jsonObject.add("role_id", roleArray);

                    // Uses the plain client, which has no authenticator, so a rejected login
                    // cannot re-enter this method; current_time is the clock in milliseconds.
                    Call<JsonObject> call = ApiUtils.obtenerCliente(context, false).login(context.getString(R.string.api_login),
                            String.valueOf(System.currentTimeMillis()), jsonObject);

                    String newToken = null;
                    try {
                        // execute blocks the thread that got the 401 until login finishes; body()
                        // is null for a non-2xx reply, which leaves newToken null.
                        JsonObject jsonResponse = call.execute().body();

                        if (jsonResponse != null) {
                            // A reply without auth_token.token throws here and is caught below;
                            // the token is saved before returning so that later requests use it
                            // too.
                            JsonObject authToken = jsonResponse.get("auth_token").getAsJsonObject();
                            newToken = authToken.get("token").getAsString();
                            PreferenceUtils.setAuthToken(newToken);
                            Log.i(TAG, "authenticate: NEW TOKEN RETREIVED");
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "authenticate: " + e.getLocalizedMessage());
                    }

                    if (newToken != null) {
                        // Built from the rejected request, which already holds the interceptor's
                        // headers, so only the token header is replaced.
                        return response.request().newBuilder()
                                .header(HEADER_USER_TOKEN, newToken)
                                .build();
                    } else {
                        return null;
                    }
                }
            });

            // serializeNulls writes null fields of request bodies as JSON null instead of omitting
            // them, unlike the default Gson used by getClient.
            Gson gson = new GsonBuilder()
                    .serializeNulls()
                    .create();

            authRetrofit = new Retrofit.Builder()
                    .baseUrl(server)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(httpClient.build())
                    .build();
        }
        return authRetrofit;
    }

}
