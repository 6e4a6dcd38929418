package com.fenbefen.wallet.service.exchange.bitrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Single;

import java.util.Map;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Bitrue REST API. Signed calls carry the API key in the X-MBX-APIKEY header and take their
 * parameters, signature included, as an already signed query map.
 */
public interface BitrueApi {

    /**
     * 系统时间
     */
    @GET("/api/v1/time")
    Single<JsonObject> getServerTime();

    /**
     * 交易对信息
     */
    @GET("/api/v1/exchangeInfo")
    Single<JsonObject> getMarkets();

    /**
     * 24小时行情; an empty symbol returns every pair.
     */
    @GET("/api/v1/ticker/24hr")
    Single<JsonArray> getTickets(@Query("symbol") String symbol);

    /**
     * 深度信息
     */
    @GET("/api/v1/depth")
    Single<JsonObject> getOrderBook(@Query("symbol") String symbol);

    /**
     * 账户
     */
    @GET("/api/v1/account")
    Single<JsonObject> getBalance(@Header("X-MBX-APIKEY") String apiKey, @QueryMap Map<String, String> params);

    /**
     * 当前挂单
     */
    @GET("/api/v1/openOrders")
    Single<JsonArray> getOpenOrder(@Header("X-MBX-APIKEY") String apiKey, @QueryMap Map<String, String> params);

    /**
     * 所有订单
     */
    @GET("/api/v1/allOrders")
    Single<JsonArray> getAllOrder(@Header("X-MBX-APIKEY") String apiKey, @QueryMap Map<String, String> params);

    /**
     * 下单交易
     */
    @POST("/api/v1/order")
    Single<JsonObject> createOrder(@Header("X-MBX-APIKEY") String apiKey, @QueryMap Map<String, String> params);

    /**
     * 撤单
     */
    @DELETE("/api/v1/order")
    Single<JsonObject> cancelOrder(@Header("X-MBX-APIKEY") String apiKey, @QueryMap Map<String, String> params);
}
