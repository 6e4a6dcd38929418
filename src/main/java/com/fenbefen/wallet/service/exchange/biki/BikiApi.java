/*
 * Retrofit interface for an exchange's open API. Every call returns an RxJava Single of
 * BaseResponse wrapping the typed payload, or a raw JsonElement for the account. Reads cover the
 * account, tickers, symbols, the order book and paged order history, while order creation and
 * cancellation send form-encoded fields.
 */
package com.fenbefen.wallet.service.exchange.biki;

import com.google.gson.JsonElement;

import io.reactivex.Single;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import exchange.biki.AllOrder;
import exchange.biki.AllTicker;
import exchange.biki.BaseResponse;
import exchange.biki.CreateOrder;
import exchange.biki.OrderBook;
import exchange.biki.Ticker;

/**
 * Every path starts with "/", so Retrofit resolves it from the host root and ignores any path in
 * the base URL. createOrder sends type as an int but volume and price as strings, which leaves
 * decimal formatting to the caller.
 */
public interface BikiApi {

    @GET("/open/api/user/account")
    Single<BaseResponse<JsonElement>> account();

    @GET("/open/api/v2/all_order")
    Single<BaseResponse<AllOrder>> allOrder(
            @Query("symbol") String symbol,
            @Query("pageSize") int pageSize,
            @Query("page") int page,
            @Query("startDate") String startDate
    );

    @GET("/open/api/get_allticker")
    Single<BaseResponse<AllTicker>> allTicker();

    @FormUrlEncoded
    @POST("/open/api/cancel_order")
    Single<BaseResponse<Object>> cancelOrder(
            @Field("order_id") String orderId,
            @Field("symbol") String symbol
    );

    @FormUrlEncoded
    @POST("/open/api/create_order")
    Single<BaseResponse<CreateOrder>> createOrder(
            @Field("side") String side,
            @Field("type") int type,
            @Field("volume") String size,
            @Field("price") String price,
            @Field("symbol") String symbol
    );

    @GET("/open/api/get_ticker")
    Single<BaseResponse<Ticker>> getMarketInfo(@Query("symbol") String symbol);

    @GET("/open/api/market_dept")
    Single<BaseResponse<OrderBook>> getOrderBook(@Query("symbol") String symbol, @Query("type") String type);

    @GET("/open/api/common/symbols")
    Single<BaseResponse<List<Ticker>>> symbols();
}
