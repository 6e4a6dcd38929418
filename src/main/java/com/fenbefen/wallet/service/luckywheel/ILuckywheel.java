/*
 * Declares the Retrofit endpoints for a lucky-wheel game keyed by device. A device is registered
 * first, and its user, history and auto-claim address are then read by device_id. Spins,
 * purchases, claims and captcha checks post a request body that the caller builds. Responses come
 * either as typed LuckyObjResponse or LuckyArrayResponse wrappers or as raw JSON.
 */
package com.fenbefen.wallet.service.luckywheel;

import okhttp3.RequestBody;

import com.google.gson.JsonObject;
import com.fenbefen.wallet.model.lucky.LuckyArrayResponse;
import com.fenbefen.wallet.model.lucky.LuckyHistory;
import com.fenbefen.wallet.model.lucky.LuckyHistoryRequest;
import com.fenbefen.wallet.model.lucky.LuckyObjResponse;
import com.fenbefen.wallet.model.lucky.LuckyPrize;
import com.fenbefen.wallet.model.lucky.LuckyUser;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ILuckywheel {
    /**
     * The caller prepares the body, including its media type, and the reply wraps a single string.
     */
    @POST("lucky/user/new-device")
    Single<LuckyObjResponse<String>> postLuckyDeviceId(@Body RequestBody req);

    /**
     * This call names its query parameter device-uuid with a hyphen, while the other device calls
     * use device_id.
     */
    @GET("lucky/user/factor")
    Single<JsonObject> factorLuckyWheel(@Query("device-uuid") String participation);

    @GET("lucky/prize/v2/list")
    Single<LuckyArrayResponse<LuckyPrize>> getLuckyPrize();

    @GET("lucky/user/get")
    Single<LuckyObjResponse<LuckyUser>> getLuckyUser(@Query("device_id") String deviceId);

    @POST("lucky/user/add-referral")
    Single<JsonObject> addInvitedCodeLucky(@Body RequestBody params);

    @GET("lucky/history/v2/request")
    Single<LuckyArrayResponse<LuckyHistoryRequest>> getLuckyHistoryRequest(@Query("device_id") String deviceId);

    /**
     * Page and limit are passed through unchanged for paging.
     */
    @GET("lucky/history/v3/list")
    Single<LuckyArrayResponse<LuckyHistory>> getLuckyHistory(@Query("device_id") String deviceId, @Query("page") int page, @Query("limit") int limit);

    @POST("lucky/user/v2/spin")
    Single<JsonObject> spinLucky(@Body RequestBody body);

    @POST("lucky/user/set-auto-claim")
    Single<JsonObject> setAutoClaim(@Body RequestBody body);

    @GET("lucky/user/auto-claim-address")
    Single<LuckyObjResponse<JsonObject>> getAutoClaimAddress(@Query("device_id") String deviceId);

    /**
     * The chain query selects which chain's spin cost and info come back.
     */
    @GET("lucky/spin/info")
    Single<LuckyObjResponse<JsonObject>> getCostTurnSpin(@Query("chain") String chain);

    @POST("lucky/spin/buy")
    Single<LuckyObjResponse<JsonObject>> buySpinLucky(@Body RequestBody body);

    @POST("lucky/user/v2/claim")
    Single<JsonObject> claimPrizeSpinLucky(@Body RequestBody req);

    /**
     * Same as claimPrizeSpinLucky but posted to the by-chain path, so the body chooses the chain.
     */
    @POST("lucky/user/v2/claim-by-chain")
    Single<JsonObject> claimPrizeSpinLuckyByChain(@Body RequestBody req);

    @POST("lucky/user/v2/verify")
    Single<JsonObject> spinVerifyCaptcha(@Body RequestBody req);

}
