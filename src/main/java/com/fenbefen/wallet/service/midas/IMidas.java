/*
 * Declares Retrofit endpoints for badges, exchange and transfer logging, token lookups, device
 * wallet addresses and invites. Each call returns an RxJava Single. POST calls take a prebuilt
 * RequestBody, so callers choose the body's encoding and content type.
 */
package com.fenbefen.wallet.service.midas;

import okhttp3.RequestBody;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Single;

import badges.BadgesResponse;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface IMidas {
    @GET("badges/v1/getall")
    Single<BadgesResponse> getBadgesAll(@Query("userId") String userId);

    @POST("badges/v1/add")
    Single<JsonObject> postBadges(@Body RequestBody raw);

    /**
     * A path that starts with a slash resolves from the host root of the base URL, so any path
     * segment in the base URL is dropped for this call and for logTransfer.
     */
    @POST("/exchange/v1/log/exchange")
    Single<JsonElement> logExchange(@Body RequestBody raw);

    @POST("/statistic/v1/transfer")
    Single<JsonElement> logTransfer(@Body() RequestBody raw);

    @GET("lucky/token/is-burnable")
    Single<JsonObject> isBurnable(@Query("contract_address") String contract_address, @Query("token_id") String token_id);

    /**
     * encoded = true sends the chains value exactly as given, so the caller must escape any
     * reserved characters first.
     */
    @GET("token/v1/default")
    Single<JsonObject> getDefaultTokens(@Query("hash") long hash, @Query(value = "chains", encoded = true) String chain);

    @POST("device/v1/addresses")
    Single<Object> postWallets(@Body() RequestBody raw);

    @POST("user/v1/invites")
    Single<java.lang.Object> postInvites(@Body() RequestBody raw);

    @POST("user/v1/invites/friends")
    Single<java.lang.Object> postInvitesFriends(@Body() RequestBody raw);
}
