/*
 * Retrofit interface for an exchange's v2 API; every call returns an RxJava Single of a raw Gson
 * JsonArray that callers index into themselves. Public GET endpoints return tickers, the order
 * book and the "pub:map" configuration lists. Paths under "v2/auth" are POSTs for balances,
 * orders, deposit addresses, fees and withdrawals.
 */
package com.fenbefen.wallet.service.exchange.bitfinex;

import com.google.gson.JsonArray;

import io.reactivex.Single;

import java.util.HashMap;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BitfinexApi {

    /**
     * 撤单
     */
    @POST("v2/auth/w/order/cancel")
    Single<JsonArray> cancelOrder(@Body HashMap<String, Object> body);

    /**
     * 下单交易
     */
    @POST("v2/auth/w/order/submit")
    Single<JsonArray> createOrder(@Body HashMap<String, Object> body);

    /**
     * 存款地址
     */
    @POST("v2/auth/w/deposit/address")
    Single<JsonArray> getAddressDeposit(@Body HashMap<String, Object> body);

    /**
     * 可用余额
     */
    @POST("v2/auth/calc/order/avail")
    Single<JsonArray> getBalanceAvailable(@Body HashMap<String, Object> body);

    /**
     * 资产信息
     */
    @POST("v2/auth/r/wallets")
    Single<JsonArray> getBalances();

    /**
     * 币种名
     */
    @GET("v2/conf/pub:map:currency:label")
    Single<JsonArray> getCurrencyLabel();

    /**
     * 提现费用
     */
    @POST("v2/auth/r/movements/{symbol}/hist")
    Single<JsonArray> getFeeWithdraw(@Path("symbol") String symbol);

    /**
     * 查询历史订单
     */
    @POST("v2/auth/r/orders/{market}/hist")
    Single<JsonArray> getHistoryOrder(@Path("market") String market);

    /**
     * 某个交易对的价格信息
     */
    @GET("v2/ticker/{symbol}")
    Single<JsonArray> getMarketInfo(@Path("symbol") String symbol);

    /**
     * 提现网络
     */
    @GET("v2/conf/pub:map:tx:method")
    Single<JsonArray> getMethodWithdraw();

    /**
     * 查询当前挂单
     */
    @POST("v2/auth/r/orders/{market}")
    Single<JsonArray> getOpenOrder(@Path("market") String market);

    /**
     * 某个交易对的深度信息
     */
    @GET("v2/book/{market}/P0")
    Single<JsonArray> getOrderBook(@Path("market") String market);

    /**
     * 币种符号
     */
    @GET("v2/conf/pub:map:currency:sym")
    Single<JsonArray> getSymbols();

    /**
     * 指定交易对价格信息
     */
    @GET("v2/tickers")
    Single<JsonArray> getTicket(@Query("symbols") String symbols);

    /**
     * 发起提现
     */
    @POST("v2/auth/w/withdraw")
    Single<JsonArray> withdraw(@Body HashMap<String, Object> body);
}
