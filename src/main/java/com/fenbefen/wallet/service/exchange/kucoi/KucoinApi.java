/*
 * Declares the Kucoin REST calls as RxJava Singles for Retrofit: market data (tickers, symbols,
 * order book, stats) and account actions (orders, withdrawals, deposit addresses, balances). Some
 * calls return a raw JsonObject that the caller must read field by field, while others return
 * typed responses that Gson fills. The paths have no leading slash, so Retrofit resolves them
 * under the base URL's own path.
 */
package com.fenbefen.wallet.service.exchange.kucoi;

import com.google.gson.JsonObject;
import com.fenbefen.wallet.service.exchange.kucoi.response.AllTickersResponse;
import com.fenbefen.wallet.service.exchange.kucoi.response.KucoinResponse;
import com.fenbefen.wallet.service.exchange.kucoi.response.OrderResponse;
import com.fenbefen.wallet.service.exchange.kucoi.response.SymbolResponse;
import com.fenbefen.wallet.service.exchange.kucoi.response.TradeResponse;

import io.reactivex.Single;

import java.util.List;

import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Kucoin REST endpoints; the private ones are signed by KucoinExchange's interceptor.
 */
public interface KucoinApi {

    /**
     * Retrofit leaves a query parameter out when it is passed as null.
     */
    @GET("api/v1/deposit-addresses")
    Single<JsonObject> getDepositAddress(@Query("currency") String currency, @Query("chain") String chain);

    /**
     * Retrofit URL-encodes the order id before placing it in the path.
     */
    @DELETE("api/v1/orders/{orderId}")
    Single<KucoinResponse<JsonObject>> cancelOrder(@Path("orderId") String orderId);

    /**
     * The caller builds the JSON body and its media type; Retrofit sends it as it is.
     */
    @POST("api/v1/orders")
    Single<JsonObject> createOrder(@Body RequestBody body);

    @POST("api/v1/withdrawals")
    Single<JsonObject> createWithdraw(@Body RequestBody body);

    /**
     * Withdrawal quotas of a currency: availableAmount, withdrawMinFee, withdrawMinSize.
     */
    @GET("api/v1/withdrawals/quotas")
    Single<JsonObject> getFeeWithdraw(@Query("currency") String currency);

    @GET("api/v1/accounts")
    Single<JsonObject> getAccountList();

    /**
     * The fills of the account; each item carries the fee rate that was charged.
     */
    @GET("api/v1/fills")
    Single<TradeResponse> getFee(@Query("tradeType") String tradeType, @Query("type") String type, @Query("symbol") String symbol);

    @GET("api/v1/market/stats")
    Single<JsonObject> getMarketInfo(@Query("symbol") String symbol);

    /**
     * Gson reads the payload into the typed wrapper.
     */
    @GET("api/v1/market/allTickers")
    Single<KucoinResponse<AllTickersResponse>> getAllTickers();

    @GET("api/v1/symbols")
    Single<KucoinResponse<List<SymbolResponse>>> getSymbols();

    /**
     * The path fixes the depth; no parameter sets it.
     */
    @GET("api/v1/market/orderbook/level2_20")
    Single<JsonObject> getOrderBook(@Query("symbol") String symbol);

    /**
     * Both filters go into the query string.
     */
    @GET("api/v1/orders")
    Single<OrderResponse> getOrders(@Query("symbol") String symbol, @Query("status") String status);
}
