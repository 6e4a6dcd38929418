package com.fenbefen.wallet.service.exchange.bitfinex;

import com.google.gson.i_2;

import io.reactivex.w_2;

import java.util.HashMap;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Authenticated v2/auth calls use POST even for reads such as wallets and order history.
 */
public interface BitfinexApi {

    /**
     * 撤单
     */
    @POST("v2/auth/w/order/cancel")
    w_2<i_2> cancelOrder(@Body HashMap<String, Object> body);

    /**
     * 下单交易
     */
    @POST("v2/auth/w/order/submit")
    w_2<i_2> createOrder(@Body HashMap<String, Object> body);

    /**
     * 存款地址
     */
    @POST("v2/auth/w/deposit/address")
    w_2<i_2> getAddressDeposit(@Body HashMap<String, Object> body);

    /**
     * 可用余额
     */
    @POST("v2/auth/calc/order/avail")
    w_2<i_2> getBalanceAvailable(@Body HashMap<String, Object> body);

    /**
     * 资产信息
     */
    @POST("v2/auth/r/wallets")
    w_2<i_2> getBalances();

    /**
     * 币种名
     */
    @GET("v2/conf/pub:map:currency:label")
    w_2<i_2> getCurrencyLabel();

    /**
     * 提现费用
     */
    @POST("v2/auth/r/movements/{symbol}/hist")
    w_2<i_2> getFeeWithdraw(@Path("symbol") String symbol);

    /**
     * 查询历史订单
     */
    @POST("v2/auth/r/orders/{market}/hist")
    w_2<i_2> getHistoryOrder(@Path("market") String market);

    /**
     * 某个交易对的价格信息
     */
    @GET("v2/ticker/{symbol}")
    w_2<i_2> getMarketInfo(@Path("symbol") String symbol);

    /**
     * 提现网络
     */
    @GET("v2/conf/pub:map:tx:method")
    w_2<i_2> getMethodWithdraw();

    /**
     * 查询当前挂单
     */
    @POST("v2/auth/r/orders/{market}")
    w_2<i_2> getOpenOrder(@Path("market") String market);

    /**
     * 某个交易对的深度信息
     */
    @GET("v2/book/{market}/P0")
    w_2<i_2> getOrderBook(@Path("market") String market);

    /**
     * 币种符号
     */
    @GET("v2/conf/pub:map:currency:sym")
    w_2<i_2> getSymbols();

    /**
     * 指定交易对价格信息
     */
    @GET("v2/tickers")
    w_2<i_2> getTicket(@Query("symbols") String symbols);

    /**
     * 发起提现
     */
    @POST("v2/auth/w/withdraw")
    w_2<i_2> withdraw(@Body HashMap<String, Object> body);
}
