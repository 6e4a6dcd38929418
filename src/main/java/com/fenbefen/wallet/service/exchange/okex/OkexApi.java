package com.fenbefen.wallet.service.exchange.okex;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * OKX v5 REST endpoints. Every answer is {"code", "msg", "data": [...]}; the private ones are
 * signed by OkexExchange's interceptor.
 */
public interface OkexApi {

    @POST("/api/v5/trade/cancel-order")
    Single<JsonObject> cancelOrder(@Body RequestBody body);

    @POST("/api/v5/trade/order")
    Single<JsonObject> placeOrder(@Body RequestBody body);

    @GET("/api/v5/asset/deposit-address")
    Single<JsonObject> getDepositAddress(@Query("ccy") String ccy);

    @POST("/api/v5/asset/withdrawal")
    Single<JsonObject> createWithdraw(@Body RequestBody body);

    /**
     * The most each currency can withdraw now (maxWd).
     */
    @GET("/api/v5/account/max-withdrawal")
    Single<JsonObject> getBalanceWallet();

    /**
     * Every currency on every chain, with its minimum withdrawal fee and size.
     */
    @GET("/api/v5/asset/currencies")
    Single<JsonObject> getCurrency();

    @GET("/api/v5/account/balance")
    Single<JsonObject> accounts();

    @GET("/api/v5/market/ticker")
    Single<JsonObject> getTokenInfo(@Query("instId") String instId);

    @GET("/api/v5/market/books?sz=10")
    Single<JsonObject> getOrderBook(@Query("instId") String instId);

    @GET("/api/v5/market/tickers?instType=SPOT")
    Single<JsonObject> ticker();

    @GET("/api/v5/trade/orders-pending?instType=SPOT")
    Single<JsonObject> pendingOrders(@Query("instId") String instId);

    @GET("/api/v5/trade/orders-history?instType=SPOT")
    Single<JsonObject> orders(@Query("instId") String instId);

    @GET("/api/v5/public/instruments?instType=SPOT")
    Single<JsonObject> getAllPair();
}
