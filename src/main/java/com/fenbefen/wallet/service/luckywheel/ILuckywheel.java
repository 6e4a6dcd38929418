package com.fenbefen.wallet.service.luckywheel;

import okhttp3.RequestBody;

import com.google.gson.JsonObject;
import com.fenbefen.wallet.model.lucky.LuckyArrayResponse;
import com.fenbefen.wallet.model.lucky.LuckyHistory;
import com.fenbefen.wallet.model.lucky.LuckyHistoryRequest;
import com.fenbefen.wallet.model.lucky.LuckyObjResponse;
import com.fenbefen.wallet.model.lucky.LuckyPrize;
import com.fenbefen.wallet.model.lucky.LuckyUser;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * All paths are relative, so they append to the base URL's path.
 */
public interface ILuckywheel {
    @POST("lucky/user/new-device")
    Observable<LuckyObjResponse<String>> postLuckyDeviceId(@Body RequestBody req);

    /**
     * The query key is "device-uuid" with a hyphen, unlike the "device_id" used by the other
     * lookups.
     */
    @GET("lucky/user/factor")
    Observable<JsonObject> factorLuckyWheel(@Query("device-uuid") String participation);

    @GET("lucky/prize/v2/list")
    Observable<LuckyArrayResponse<LuckyPrize>> getLuckyPrize();

    @GET("lucky/user/get")
    Observable<LuckyObjResponse<LuckyUser>> getLuckyUser(@Query("device_id") String deviceId);

    @POST("lucky/user/add-referral")
    Observable<JsonObject> addInvitedCodeLucky(@Body RequestBody params);

    @GET("lucky/history/v2/request")
    Observable<LuckyArrayResponse<LuckyHistoryRequest>> getLuckyHistoryRequest(@Query("device_id") String deviceId);

    /**
     * page and limit are primitives and always sent; a null deviceId drops the device_id
     * parameter.
     */
    @GET("lucky/history/v3/list")
    Observable<LuckyArrayResponse<LuckyHistory>> getLuckyHistory(@Query("device_id") String deviceId, @Query("page") int page, @Query("limit") int limit);

    @POST("lucky/user/v2/spin")
    Observable<JsonObject> spinLucky(@Body RequestBody body);

    @POST("lucky/user/set-auto-claim")
    Observable<JsonObject> setAutoClaim(@Body RequestBody body);

    @GET("lucky/user/auto-claim-address")
    Observable<LuckyObjResponse<JsonObject>> getAutoClaimAddress(@Query("device_id") String deviceId);

    /**
     * A null chain leaves the chain query parameter out instead of sending an empty value.
     */
    @GET("lucky/spin/info")
    Observable<LuckyObjResponse<JsonObject>> getCostTurnSpin(@Query("chain") String chain);

    @POST("lucky/spin/buy")
    Observable<LuckyObjResponse<JsonObject>> buySpinLucky(@Body RequestBody body);

    @POST("lucky/user/v2/claim")
    Observable<JsonObject> claimPrizeSpinLucky(@Body RequestBody req);

    @POST("lucky/user/v2/claim-by-chain")
    Observable<JsonObject> claimPrizeSpinLuckyByChain(@Body RequestBody req);

    @POST("lucky/user/v2/verify")
    Observable<JsonObject> spinVerifyCaptcha(@Body RequestBody req);

}
