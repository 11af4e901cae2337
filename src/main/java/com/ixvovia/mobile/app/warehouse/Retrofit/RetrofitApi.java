/*
 * Declares the server endpoints as a Retrofit interface, turned into a working object by create in
 * ApiUtils. Each method's annotation gives the HTTP verb and path. {name} segments are filled from
 * @Path arguments, @Query arguments are appended to the URL and @Body objects are written as JSON
 * by the client's Gson converter. Every fixed path starts with a slash, so it replaces any path on
 * the base URL and keeps only its scheme, host and port; login takes its URL from the caller. Each
 * method returns an unexecuted Call. Typed results are parsed into model classes, JsonObject
 * results stay generic trees and getSignature gets the raw body.
 */
package com.ixvovia.mobile.app.warehouse.Retrofit;

import com.ixvovia.mobile.app.warehouse.model.AtoResponse;
import com.ixvovia.mobile.app.warehouse.model.Checklist.ChecklistIndexResponde;
import com.ixvovia.mobile.app.warehouse.model.Checklist.ChecklistResponse;
import com.ixvovia.mobile.app.warehouse.model.Checklist.ChecklistResult;
import com.ixvovia.mobile.app.warehouse.model.ProductLinesResponse;
import com.ixvovia.mobile.app.warehouse.model.SchemaResponse;
import com.ixvovia.mobile.app.warehouse.model.VehicleResponse;
import com.ixvovia.mobile.app.warehouse.model.VehicleResultsResponse;
import com.ixvovia.mobile.app.warehouse.model.responses.OperationsResponse;
import com.ixvovia.mobile.app.warehouse.model.responses.OrderResponse;
import com.ixvovia.mobile.app.warehouse.model.responses.PlatformResponse;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface RetrofitApi {

    @POST
    Call<JsonObject> login(@Url String url, @Query("current_time") String currentTime,
                           @Body JsonObject jsonObject);

    @POST("/api/mobile/v2/sessions/set_password")
    Call<JsonObject> changePassword(@Body JsonObject jsonObject);

    /**
     * Booleans go out as true or false: ("7", true, 3, false) becomes
     * /api/mobile/warehouse/v2/organizations/7/vehicle_results?has_checklist=true&schema_id=3&is_crossdock=false.
     */
    @GET("/api/mobile/warehouse/v2/organizations/{organization_id}/vehicle_results")
    Call<VehicleResponse> getVehiclesByEmployer(@Path("organization_id") String organizationId,
                                                @Query("has_checklist") boolean hasChecklist,
                                                @Query("schema_id") int schemaId,
                                                @Query("is_crossdock") boolean isCrossdock);

    /**
     * All eight arguments are primitives or a required path value, so every flag is always sent;
     * only the added id segment separates this path from getVehiclesByEmployer's.
     */
    @GET("/api/mobile/warehouse/v2/organizations/{organization_id}/vehicle_results/{vehicle_results}")
    Call<JsonObject> getVehiclesByEmployerShow(@Path("organization_id") String organizationId,
                                               @Path("vehicle_results") int vehicleResultId,
                                               @Query("has_checklist") boolean hasChecklist,
                                               @Query("schema_id") int schemaId,
                                               @Query("loaded") boolean loaded,
                                               @Query("booked") boolean booked,
                                               @Query("received") boolean received,
                                               @Query("is_crossdock") boolean isCrossdock);
    @GET("/api/mobile/warehouse/v2/organizations/{organization_id}/product_lines")
    Call<ProductLinesResponse> getProductLines(@Path("organization_id") String organizationId);

    /**
     * A null code leaves the code parameter out of the URL entirely, since Retrofit skips null
     * query values.
     */
    @GET("/api/mobile/warehouse/v2/organizations/{organization_id}/vehicles")
    Call<VehicleResponse> getVehicles(@Path("organization_id") String organizationId,
                                      @Query("code") String code);

    /**
     * Same collection name as getVehiclesByEmployer but under v4, parsed into
     * VehicleResultsResponse; a null vehicleCode is omitted from the query.
     */
    @GET("/api/mobile/warehouse/v4/organizations/{organization_id}/vehicle_results")
    Call<VehicleResultsResponse> getVehicleResults(@Path("organization_id") String organizationId,
                                                   @Query("schema_id") int schemaId,
                                                   @Query("vehicle_code") String vehicleCode);

    /**
     * POSTs to the v2 collection that getVehiclesByEmployer reads, with schema_id in the query and
     * the route data as the JSON body.
     */
    @POST("/api/mobile/warehouse/v2/organizations/{organization_id}/vehicle_results")
    Call<JsonObject> createRoute(@Path("organization_id") String organizationId,
                                 @Query("schema_id") int schemaId, @Body JsonObject jsonObject);

    @PUT("/api/mobile/warehouse/v4/organizations/{organization_id}/platforms/{platform_id}")
    Call<JsonObject> putAssignPlatform(@Path("organization_id") String organizationId,
                                              @Path("platform_id") int platformId);

    /**
     * Shares the platforms/{id} path shape with putAssignPlatform, but here the segment holds a
     * vehicle result id and the verb is GET.
     */
    @GET("/api/mobile/warehouse/v4/organizations/{organization_id}/platforms/{vehicle_results}")
    Call<PlatformResponse> getPlatformsByVehicle(@Path("organization_id") String organizationId,
                                                @Path("vehicle_results") int vehicleResultId,
                                                @Query("schema_id") int schemaId);

    /**
     * ("12", 34, 5, 2) becomes GET
     * /api/mobile/warehouse/v4/organizations/12/vehicle_results/34?schema_id=5&order_type_id=2.
     */
    @GET("/api/mobile/warehouse/v4/organizations/{organization_id}/vehicle_results/{vehicle_results}")
    Call<OrderResponse> getOrdersByVehicle(@Path("organization_id") String organizationId,
                                           @Path("vehicle_results") int vehicleResultId,
                                           @Query("schema_id") int schemaId,
                                           @Query("order_type_id") int orderType);

    /**
     * routeId is a boxed Integer so it can be null, which drops route_id from the query, while the
     * int schemaId is always sent.
     */
    @GET("/api/mobile/v2/organizations/{organization_id}/orders")
    Call<OrderResponse> getUnassignedOrders(@Path("organization_id") String organizationId,
                                            @Query("code") String code,
                                            @Query("schema_id") int schemaId,
                                            @Query("route_id") Integer routeId);

    /**
     * orderId fills a path segment, and Retrofit throws IllegalArgumentException for a null path
     * value, so it must be set.
     */
    @PUT("/api/mobile/warehouse/v4/organizations/{organization_id}/vehicle_results/{vehicle_results}/orders/{order_id}/receive")
    Call<JsonObject> closeOrder(@Path("organization_id") String organizationId,
                                @Path("vehicle_results") int vehicleResults,
                                @Path("order_id") Integer orderId,
                                @Query("schema_id") int schemaId);

    /**
     * The item id is in the path and must be non-null; the order id is a query value and is left
     * out when null.
     */
    @PUT("/api/mobile/warehouse/v4/organizations/{organization_id}/vehicle_results/{vehicle_results}/items/{item_id}/receive")
    Call<JsonObject> confirmItemByOrder(@Path("organization_id") String organizationId,
                                @Path("vehicle_results") int vehicleResults,
                                @Path("item_id") Integer itemId,
                                @Query("schema_id") int schemaId,
                                @Query("order_id") Integer orderId);

    @PUT("/api/mobile/warehouse/v4/organizations/{organization_id}/vehicle_results/{vehicle_results}/pickups/{pickup_id}/receive")
    Call<JsonObject> confirmPickupByOrder(@Path("organization_id") String organizationId,
                                                @Path("vehicle_results") int vehicleResults,
                                                @Path("pickup_id") Integer pickupId,
                                                @Query("schema_id") int schemaId,
                                                @Query("order_id") Integer orderId);

    /**
     * This method and the next three POST a caller-built JSON object unchanged; deleteManifest
     * uses POST on a /delete path rather than the DELETE verb.
     */
    @POST("/api/mobile/warehouse/v3/organizations/{organization_id}/orders/produced")
    Call<JsonObject> produceOrder(@Path("organization_id") String organizationId,
                                            @Body JsonObject jsonObject);

    @POST("/api/mobile/warehouse/v3/organizations/{organization_id}/orders/receive")
    Call<JsonObject> receiveOrder(@Path("organization_id") String organizationId,
                                            @Body JsonObject jsonObject);

    @POST("/api/mobile/warehouse/v3/organizations/{organization_id}/orders/receive_route")
    Call<JsonObject> receiveOrderRoute(@Path("organization_id") String organizationId,
                                                 @Body JsonObject jsonObject);

    @POST("/api/mobile/warehouse/v3/organizations/{organization_id}/orders/delete")
    Call<JsonObject> deleteManifest(@Path("organization_id") String organizationId,
                                    @Body JsonObject jsonObject);

    @GET("/api/mobile/v2/sessions/logout")
    Call<JsonObject> logOut(@Query("current_time") String currentTime);

    /**
     * Retrofit repeats the parameter once per list element: [1, 2] gives
     * operation_status_id[]=1&operation_status_id[]=2 with the brackets percent-encoded; start and
     * end times are sent as plain numbers.
     */
    @GET("/api/mobile/warehouse/v2/organizations/{organization_id}/operations")
    Call<OperationsResponse> getOperations(@Path("organization_id") String organizationId,
                                           @Query("operation_status_id[]") ArrayList<Integer> operationStatusIds,
                                           @Query("start_time") long startTime,
                                           @Query("end_time") long endTime,
                                           @Query("schema_id") int schemaId);

    @PUT("/api/mobile/warehouse/v2/organizations/{organization_id}/operations/{operation_id}")
    Call<JsonObject> updateOperation(@Path("organization_id") String organizationId,
                                     @Path("operation_id") int operationId,
                                     @Body JsonObject jsonObject);

    /**
     * The organization id goes in the query here instead of the path.
     */
    @GET("/api/mobile/v2/chilexpress/ato_settings")
    Call<AtoResponse> getAtoSettings(@Query("organization_id") String organizationId);

    /**
     * The checklist calls take the organization id as an int instead of a String; Retrofit writes
     * it in decimal, so 7 and "7" yield the same URL.
     */
    @GET("/api/mobile/warehouse/v2/organizations/{organization_id}/checklists")
    Call<ChecklistResponse> getFormIndex(@Path("organization_id") int organizationId,
                                         @Query("code") String code);

    @GET("/api/mobile/warehouse/v2/organizations/{organization_id}/checklists/{id}")
    Call<ChecklistIndexResponde> getFormShow(@Path("organization_id") int organizationId,
                                           @Path("id") int id);

    /**
     * ChecklistResult is serialized by the client's Gson; through ApiClient's token client, its
     * null fields are sent as JSON null.
     */
    @POST("/api/mobile/warehouse/v2/organizations/{organization_id}/checklist_results")
    Call<JsonObject> postForm(@Path("organization_id") int organizationId,
                              @Body ChecklistResult checklistResult);

    @GET("/api/mobile/warehouse/v2/organizations/{organization_id}/schemas")
    Call<SchemaResponse> getSchemas(@Path("organization_id") String organizationId);

    /**
     * confirmOrders, confirmManifestOrders and confirmSignatureManifestOrder post caller-built
     * JSON to sibling v3 orders paths: the base collection, /loaded and /event.
     */
    @POST("/api/mobile/warehouse/v3/organizations/{organization_id}/orders")
    Call<JsonObject> confirmOrders(@Path("organization_id") String organizationId,
                                   @Body JsonObject jsonObject);

    @POST("/api/mobile/warehouse/v3/organizations/{organization_id}/orders/loaded")
    Call<JsonObject> confirmManifestOrders(@Path("organization_id") String organizationId,
                                   @Body JsonObject jsonObject);

    @POST("/api/mobile/warehouse/v3/organizations/{organization_id}/orders/event")
    Call<JsonObject> confirmSignatureManifestOrder(@Path("organization_id") String organizationId,
                                                   @Body JsonObject jsonObject);

    /**
     * Returned as a raw ResponseBody that skips Gson; the caller reads the bytes and must close
     * the body to free the connection.
     */
    @GET("/api/mobile/warehouse/v2/organizations/{organization_id}/signature")
    Call<ResponseBody> getSignature(@Path("organization_id") String organizationId);

    /**
     * Like putAssignPlatform, a PUT with no declared body, so an empty one is sent.
     */
    @PUT("/api/mobile/warehouse/v2/organizations/{organization_id}/signature")
    Call<JsonObject> putSignature(@Path("organization_id") String organizationId);

}
