package com.fenbefen.wallet.service.jalritro;

import aj.e0_2;

import com.google.gson.n_2;

import io.reactivex.w_2;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface JalriTroApi {
    @POST("v1/merchants/payment-url")
    w_2<n_2> createQRCode(@Body e0_2 body);

    @POST("v1/orders/confirm-payment")
    w_2<n_2> confirmPayment(@Body e0_2 body);

    @GET("v1/merchants/api-keys")
    w_2<n_2> getApiKeys();

    @POST("v1/users/login")
    w_2<n_2> login(@Body e0_2 body);

    @GET("v1/payments/{id}")
    w_2<n_2> getPaymentById(@Path("id") String id);

    /**
     * The argument is the whole request URL, resolved against the base URL, so it can reach paths
     * outside v1.
     */
    @GET()
    w_2<n_2> getDetail(@Url String id);
}
