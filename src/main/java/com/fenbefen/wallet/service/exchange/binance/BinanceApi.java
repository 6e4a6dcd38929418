/*
 * Retrofit interface for an exchange's REST API, covering market data, server time, exchange and
 * coin configuration, account and fee queries, deposit addresses, withdrawals, and placing,
 * listing and cancelling orders. Each call returns an RxJava Single, mostly of raw Gson JsonObject
 * or JsonArray trees; exchange info, 24-hour statistics and order results map to BinanceData types
 * instead. Endpoints carrying the "SIGNED: #" header are the authenticated ones, but the header is
 * only a marker and adds no signature by itself.
 */
package com.fenbefen.wallet.service.exchange.binance;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.List;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * The two getMarketInfo overloads share one path: the no-symbol form is typed as a list of
 * BinanceData.TickerStatistics and the symbol form as one JsonObject. newOrder and
 * createWithdrawal pass every parameter through a QueryMap, so the values travel in the query
 * string even on POST. Paths starting with "/" (cancelOrder, getServerTime) resolve from the host
 * root rather than the base URL path. Boxed Long parameters left null are dropped from the URL,
 * while getFee's primitive longs are always sent.
 */
public interface BinanceApi {

    /**
     * 提币
     */
    @Headers("SIGNED: #")
    @POST("sapi/v1/capital/withdraw/apply")
    Single<JsonObject> createWithdrawal(@QueryMap HashMap<String, Object> queryMap);

    /**
     * 撤单
     */
    @DELETE("/api/v3/order")
    @Headers("SIGNED: #")
    Single<BinanceData.CancelOrderResponse> cancelOrder(@Query("symbol") String symbol, @Query("orderId") Long orderId,
                                          @Query("timestamp") Long timestamp);

    /**
     * 账户
     */
    @GET("api/v3/account")
    @Headers("SIGNED: #")
    Single<JsonObject> getAccount(@Query("recvWindow") Long recvWindow, @Query("timestamp") Long timestamp);

    /**
     * 所有订单
     */
    @GET("api/v3/allOrders")
    @Headers("SIGNED: #")
    Single<JsonArray> getAllOrders(@Query("symbol") String symbol, @Query("timestamp") Long timestamp);

    /**
     * 获取充币地址
     */
    @GET("sapi/v1/capital/deposit/address")
    @Headers("SIGNED: #")
    Single<JsonObject> getDepositAddress(@Query("coin") String coin, @Query("network") String network, @Query("recvWindow") Long recvWindow,
                                          @Query("timestamp") Long timestamp);

    /**
     * 系统时间
     */
    @GET("/api/v1/time")
    Single<JsonObject> getServerTime();

    /**
     * 币安交易对和币种信息
     */
    @GET("api/v1/exchangeInfo")
    Single<BinanceData.ExchangeInfo> getExchange();

    /**
     * 用户交易手续费
     */
    @GET("api/wapi/v3/tradeFee.html")
    @Headers("SIGNED: #")
    Single<JsonObject> getFee(@Query("recvWindow") long recvWindow, @Query("timestamp") long timestamp, @Query("symbol") String symbol);

    /**
     * 最新价格
     */
    @GET("api/v3/ticker/price")
    Single<JsonObject> getLatestPrice(@Query("symbol") String symbol);

    /**
     * 获取全部币种信息列表
     */
    @GET("sapi/v1/capital/config/getall")
    @Headers("SIGNED: #")
    Single<JsonArray> getListBlockChain(@Query("recvWindow") Long recvWindow, @Query("timestamp") Long timestamp);

    /**
     * 返回所有 24小时 交易对数据
     */
    @GET("api/v1/ticker/24hr")
    Single<List<BinanceData.TickerStatistics>> getMarketInfo();

    /**
     * 返回 24小时 指定交易对数据
     */
    @GET("api/v1/ticker/24hr")
    Single<JsonObject> getMarketInfo(@Query("symbol") String symbol);

    /**
     * 深度信息
     */
    @GET("api/v1/depth")
    Single<JsonObject> getOrderBook(@Query("symbol") String symbol, @Query("limit") int limit);

    /**
     * 下单交易
     */
    @Headers("SIGNED: #")
    @POST("api/v3/order")
    Single<BinanceData.NewOrderResponse> newOrder(@QueryMap HashMap<String, Object> queryMap);
}
