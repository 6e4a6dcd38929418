/*
 * Declares the Retrofit endpoints for the lending side of the same exchange, reusing the account's
 * time, token, balance and fee calls. Transfers, cancels and borrow orders are form posts that
 * carry a caller-computed signature header together with time_stamp and recv_window. Reads pass
 * symbol and timestamp as query parameters, or a whole map for order lists.
 */
package com.fenbefen.wallet.service.exchange.vinex;

import com.google.gson.JsonObject;
import com.fenbefen.wallet.model.vinex.VinexResponses;

import io.reactivex.Single;

import java.util.HashMap;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface VinexLendingApi {

  @GET("v1/time")
  Single<JsonObject> getServerTime();

  @GET("token/list-all-token")
  Single<JsonObject> getAllToken();

  @GET("/api/token/get-token")
  Single<JsonObject> getTokenInfo(@Query("symbol")String symbol);


  /**
   * recv_window=50 is fixed in the path, and time_stamp is appended after it.
   */
  @GET("v2/balances?recv_window=50")
  Single<JsonObject> getBalance(@Query("time_stamp") long time_stamp);

  /**
   * Same path as getBalance, with symbol also appended to filter the balances.
   */
  @GET("v2/balances?recv_window=50")
  Single<JsonObject> getBalanceBySymbol(@Query(value = "symbol") String symbol, @Query(value = "time_stamp") long time_stamp);

  /**
   * Doubles are form-encoded through Retrofit's default string conversion, so an amount of 1e-7
   * goes out as "1.0E-7" rather than in plain decimal. type is an integer code sent as is.
   */
  @FormUrlEncoded
  @POST("/api/v2/lending/transfer-balance")
  Single<JsonObject> transferBalance(@Header("signature") String signature,
                                         @Field("type") int type,
                                         @Field("symbol") String symbol,
                                         @Field("amount") double amount,
                                         @Field("time_stamp") long time_stamp,
                                         @Field("recv_window") int recv_window);

  /**
   * Each map entry becomes a query parameter built from its value's string form. A null key or
   * value makes Retrofit fail when the request is built.
   */
  @GET("v2/lending/get-my-orders")
  Single<JsonObject> getMyOrders(@QueryMap HashMap<String, Object> params);

  @GET("v2/lending/get-ticker")
  Single<JsonObject> getTicketInfo(@Query(value = "symbol") String symbol);

  /**
   * The leading slash resolves from the host root, ignoring any path part of the base URL.
   */
  @GET("/api/v2/lending/get-order-book")
  Single<JsonObject> getOrderBook(@Query(value = "symbol") String symbol, @Query(value = "time_stamp") long time_stamp);

  @GET("fee/user-fee")
  Single<JsonObject> getFee();

  @GET("v2/lending/markets")
  Single<VinexResponses.Markets> getMarkets();

  /**
   * Unlike the spot cancel, the order is named by a numeric id and a symbol.
   */
  @FormUrlEncoded
  @POST("v2/lending/cancel-order")
  Single<JsonObject> cancelOrderV2(@Header("signature") String signature,
                                       @Field("symbol") String symbol,
                                       @Field("id") int id,
                                       @Field("time_stamp") long time_stamp,
                                       @Field("recv_window") int recv_window);

  /**
   * Arguments are matched by position, so recv_window comes before time_stamp here, unlike
   * transferBalance. Interest and amount are doubles sent in Java string form.
   */
  @FormUrlEncoded
  @POST("v2/lending/place-order")
  Single<JsonObject> borrow(@Header("signature") String signature,
                                @Field("type") int type,
                                @Field("symbol") String symbol,
                                @Field("amount") double amount,
                                @Field("interest") double interest,
                                @Field("term") int term,
                                @Field("recv_window") int recv_window,
                                @Field("time_stamp") long time_stamp);

}
