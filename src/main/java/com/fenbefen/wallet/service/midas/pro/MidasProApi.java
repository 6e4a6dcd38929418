package com.fenbefen.wallet.service.midas.pro;

import com.google.gson.n_2;

import io.reactivex.w_2;

import java.util.HashMap;
import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface MidasProApi {

    /**
     * These POSTs send the map entries as URL query parameters, not as a request body.
     */
    @POST("midas-pro/user/set-device")
    w_2<n_2> setDeviceId(@QueryMap Map<String, String> requestBodys);

    @POST("midas-pro/user/change-email")
    w_2<n_2> changeEmailPro(@QueryMap Map<String, String> requestBodys);

    @POST("midas-pro/purchase-order/trial-request")
    w_2<n_2> requestTrialVersion(@QueryMap Map<String, String> requestBodys);

    /**
     * Retrofit turns non-String values into text with its string converter, which is toString by
     * default.
     */
    @POST("midas-pro/purchase-order/pro-request")
    w_2<n_2> requestProVersion(@QueryMap HashMap<String, Object> requestBodys);

    @GET("midas-pro/user/info")
    w_2<n_2> getUserInfo(@QueryMap Map<String, String> requestBodys);

    @GET("midas-pro/price/v2")
    w_2<n_2> getPrice();

}
