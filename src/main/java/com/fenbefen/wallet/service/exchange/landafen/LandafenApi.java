/*
 * Declares the Retrofit endpoints for a swap and market service, each returning a one-shot Single
 * except the trade feed, which is an Observable. Swap calls name the pair in the path, while
 * market and ticker data come back wrapped in BaseResponse.
 */
package com.fenbefen.wallet.service.exchange.landafen;

import okhttp3.RequestBody;

import com.google.gson.JsonObject;

import app.landafen.MarketInfo;
import app.landafen.Ticket;

import io.reactivex.Observable;
import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface LandafenApi {
  /**
   * Both tokens fill one path segment joined by a hyphen, so a call with "A" and "B" posts to
   * api/v1/swap/A-B/order. The caller builds the body.
   */
  @POST("api/v1/swap/{baseToken}-{quoteToken}/order")
  Single<JsonObject> placeOrder(@Path("baseToken") String baseToken,
                                    @Path("quoteToken") String quoteToken,
                                    @Body RequestBody body);

  /**
   * Amounts go out as the caller's strings without reformatting, and minAcceptedPercent is a
   * whole-number percent.
   */
  @GET("api/v1/swap/{baseToken}-{quoteToken}/transaction_data")
  Single<JsonObject> getTransactionData(@Path("baseToken") String baseToken,
                                            @Path("quoteToken") String quoteToken,
                                            @Query("address") String address,
                                            @Query("baseAmount") String baseAmount,
                                            @Query("quoteAmount") String quoteAmount,
                                            @Query("minAcceptedPercent") int minAcceptedPercent);

  @GET("api/v1/swap/tokens")
  Single<JsonObject> getTokens();

  @GET("api/v1/trades")
  Observable<BaseResponse<Object>> getTrade();

  @GET("api/v2/market")
  Single<BaseResponse<MarketInfo>> getMarket();

  @GET("api/v2/ticker")
  Single<BaseResponse<Ticket>> getTicket();

}
