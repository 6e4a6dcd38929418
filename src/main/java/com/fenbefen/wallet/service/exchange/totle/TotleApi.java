/*
 * Declares two Retrofit calls that return Observables of raw JSON: a token listing, and a swap
 * whose parameter map the configured converter writes as the request body.
 */
package com.fenbefen.wallet.service.exchange.totle;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import java.util.HashMap;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface TotleApi {

  @GET("/tokens")
  Observable<JsonObject> getTokens();

  @POST("/swap")
  Observable<JsonObject> swap(@Body HashMap<String, Object> params);

}
