/*
 * Declares the Retrofit endpoints for an exchange account. Public market data needs no
 * credentials, while balances, orders and history carry the caller's token in the authorization
 * header. getToken posts a form to an address the caller supplies, and its result can then be
 * passed back as that header.
 */
package com.fenbefen.wallet.service.exchange.ralteria;

import okhttp3.RequestBody;

import app.ralteria.Exchange;
import app.ralteria.OrderBook;
import app.ralteria.OrderCancel;
import app.ralteria.DataResponse;
import app.ralteria.Ticket;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface RalteriaApi {
  /**
   * The token is sent exactly as given, so any scheme prefix the server expects must already be
   * part of the string.
   */
  @POST("api/exchange/v1/cancel_order")
  Single<JsonObject> cancelOrder(@Header("authorization") String token, @Body OrderCancel orderCancel);

  @POST("api/exchange/v1/new_order")
  Single<JsonObject> createOrder(@Header("authorization") String token, @Body RequestBody body);

  @GET("api/exchange/v1/balance")
  Single<JsonObject> getBalance(
          @Header("authorization") String token);

  /**
   * The leading slash makes Retrofit resolve this path from the host root, dropping any path part
   * of the base URL, unlike the relative paths around it.
   */
  @GET("/api/exchange/v1/ticker")
  Single<JsonObject> getMarketInfo(@Query("market_ids") String id);

  @GET("api/exchange/v1/market")
  Single<DataResponse<Exchange>> getMarkets();

  @GET("api/exchange/v1/open_order")
  Single<DataResponse<JsonObject>> getOrder(@Header("authorization") String token);

  @GET("api/exchange/v1/order_book")
  Single<DataResponse<OrderBook>> getOrderBook(@Query("market_id") String marketId);

  /**
   * Times, limit and market id are sent as query parameters in the caller's format, and every call
   * needs the token.
   */
  @GET("api/exchange/v1/order_history")
  Single<DataResponse<JsonObject>> getOrderHistory(@Header("authorization") String token, @Query("start_time") String start_time,
                                                   @Query("end_time") String end_time,@Query("limit") int limit,@Query("market_id") String market_id);

  @GET("api/exchange/v1/ticker")
  Single<DataResponse<Ticket>> getTickets();

  @FormUrlEncoded
  @POST
  Single<JsonObject> getToken(
          @Url String url,
          @Header("authorization") String authorization,
          @Field("grant_type") String password
  );

  /**
   * Same parameter set as getOrderHistory, but the reply is raw JSON rather than a DataResponse
   * wrapper.
   */
  @GET("api/exchange/v1/trade_history")
  Single<JsonObject> getTradeHistory(@Header("authorization") String token, @Query("start_time") String start_time,
                                     @Query("end_time") String end_time,@Query("limit") int limit,@Query("market_id") String market_id);

}
