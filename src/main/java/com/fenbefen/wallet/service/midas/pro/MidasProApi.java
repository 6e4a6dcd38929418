/*
 * Declares Retrofit endpoints for the pro tier: linking a device, changing the email, requesting a
 * trial or a pro purchase, reading user info and reading prices. Each parameter map is encoded
 * into the query string, not into the request body. Each call returns an RxJava Single of JSON.
 */
package com.fenbefen.wallet.service.midas.pro;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface MidasProApi {

    /**
     * Retrofit rejects a null map, a null key or a null value with an IllegalArgumentException, so
     * callers must fill every entry.
     */
    @POST("midas-pro/user/set-device")
    Single<JsonObject> setDeviceId(@QueryMap Map<String, String> requestBodys);

    @POST("midas-pro/user/change-email")
    Single<JsonObject> changeEmailPro(@QueryMap Map<String, String> requestBodys);

    @POST("midas-pro/purchase-order/trial-request")
    Single<JsonObject> requestTrialVersion(@QueryMap Map<String, String> requestBodys);

    /**
     * The values are typed as Object, and each is turned into text with toString before it goes
     * into the query.
     */
    @POST("midas-pro/purchase-order/pro-request")
    Single<JsonObject> requestProVersion(@QueryMap HashMap<String, Object> requestBodys);

    @GET("midas-pro/user/info")
    Single<JsonObject> getUserInfo(@QueryMap Map<String, String> requestBodys);

    @GET("midas-pro/price/v2")
    Single<JsonObject> getPrice();

}
