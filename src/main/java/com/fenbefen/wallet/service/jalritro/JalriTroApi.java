/*
 * Declares the Retrofit endpoints of a merchant payment service: creating payment URLs, confirming
 * payments, logging in, reading API keys and fetching payments. Each call returns an RxJava Single
 * that emits the parsed JSON object or the request error.
 */
package com.fenbefen.wallet.service.jalritro;

import okhttp3.RequestBody;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface JalriTroApi {
    @POST("v1/merchants/payment-url")
    Single<JsonObject> createQRCode(@Body RequestBody body);

    @POST("v1/orders/confirm-payment")
    Single<JsonObject> confirmPayment(@Body RequestBody body);

    @GET("v1/merchants/api-keys")
    Single<JsonObject> getApiKeys();

    @POST("v1/users/login")
    Single<JsonObject> login(@Body RequestBody body);

    @GET("v1/payments/{id}")
    Single<JsonObject> getPaymentById(@Path("id") String id);

    /**
     * With an empty GET path, the URL passed in replaces the path: a relative value is resolved
     * against the base URL, and an absolute one is used as given.
     */
    @GET()
    Single<JsonObject> getDetail(@Url String id);
}
