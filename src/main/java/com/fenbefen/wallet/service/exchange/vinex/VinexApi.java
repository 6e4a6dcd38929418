/*
 * Declares the Retrofit endpoints for a spot exchange account. Public market, order-book and price
 * data need only a market or symbol. Balance, order and withdrawal calls carry a time_stamp and a
 * recv_window, and the write calls also send a signature header that the caller computes.
 * getServerTime gives a clock reading that callers can use to build those timestamps.
 */
package com.fenbefen.wallet.service.exchange.vinex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenbefen.wallet.model.vinex.VinexResponses;

import app.deposit.ChainList;

import io.reactivex.Single;

import java.util.HashMap;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface VinexApi {

  /**
   * The leading slash resolves this against the host root, so any path prefix of the base URL is
   * dropped, and the same holds for the other absolute paths here.
   */
  @GET("/api/v2/markets/{market}")
  Single<JsonObject> getMarketInfo(@Path("market") String market);

  @GET("v2/markets")
  Single<VinexResponses.Markets> getMarkets();

  @GET("v1/time")
  Single<JsonObject> getServerTime();

  /**
   * recv_window is fixed at 50 in the path, and Retrofit appends time_stamp to that query, giving
   * v2/balances?recv_window=50&time_stamp=….
   */
  @GET("v2/balances?recv_window=50")
  Single<JsonObject> getBalance(@Query("time_stamp") long time_stamp);

  /**
   * The map is form-encoded field by field. Retrofit rejects a null key or value in a FieldMap
   * when the request is built, so callers must leave absent fields out.
   */
  @FormUrlEncoded
  @POST("/api/v2/create-withdrawal")
  Single<JsonObject> createWithDraw(@Header("signature") String signature, @FieldMap HashMap<String, Object> params);

  /**
   * The caller passes time_stamp and recv_window, which presumably must match the values used to
   * compute the signature.
   */
  @FormUrlEncoded
  @POST("v2/cancel-order")
  Single<VinexResponses.CancelOrder> cancelOrder(@Header("signature") String signature,
                                                     @Field("market") String market,
                                                     @Field("uid") String uid,
                                                     @Field("time_stamp") long time_stamp,
                                                     @Field("recv_window") int recv_window);

  /**
   * Price and amount go out as strings, so their decimal format is kept exactly as the caller
   * wrote it.
   */
  @FormUrlEncoded
  @POST("v2/place-order")
  Single<VinexResponses.PlaceOrder> placeOrder(@Header("signature") String signature,
                                                   @Field("type") String type,
                                                   @Field("market") String market,
                                                   @Field("price") String price,
                                                   @Field("amount") String amount,
                                                   @Field("time_stamp") long time_stamp,
                                                   @Field("recv_window") int recv_window,
                                                   @Field("order_type") String order_type);

  /**
   * The order book arrives as a top-level JSON array, not an object.
   */
  @GET("v2/get-order-book")
  Single<JsonArray> getOrderBook(@Query("market") String market);

  /**
   * status, paging and timing go only in the query string, and no signature header is sent.
   */
  @GET("v2/get-my-orders")
  Single<JsonObject> getMyOrders(@Query("status") String status,
                                     @Query("market") String market,
                                     @Query("time_stamp") long time_stamp,
                                     @Query("recv_window") int recv_window,
                                     @Query("page") int page,
                                     @Query("limit") int limit);

  @GET("/api/v2/get-market-mark-price")
  Single<JsonObject> getMarketPrice(@Query("market")String market);

  @GET("/api/token/get-token")
  Single<JsonObject> getTokenInfo(@Query("symbol")String symbol);

  /**
   * status=1 is fixed in the path, and the symbol is added after it.
   */
  @GET("token-blockchain/list-token-blockchain?status=1")
  Single<ChainList> getListTokenBlockchain(@Query("symbol")String symbol);

  @GET("balance/get-address-by-symbol")
  Single<JsonObject> getDepositAddress(@Query("symbol")String symbol, @Query("blockchain_id")String blockchain_id);

  @GET("fee/user-fee")
  Single<JsonObject> getFee();
}
