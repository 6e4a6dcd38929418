package com.fenbefen.wallet.service.midas;

import aj.e0_2;

import com.google.gson.l_2;
import com.google.gson.n_2;

import io.reactivex.w_2;

import badges.BadgeResult;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface IMidas {
    @GET("badges/v1/getall")
    w_2<BadgeResult> getBadgesAll(@Query("userId") String userId);

    @POST("badges/v1/add")
    w_2<n_2> postBadges(@Body e0_2 raw);

    /**
     * The leading slash resolves this path from the host root and drops any path in the base URL.
     * Entries without the slash keep that path.
     */
    @POST("/exchange/v1/log/exchange")
    w_2<l_2> logExchange(@Body e0_2 raw);

    @POST("/statistic/v1/transfer")
    w_2<l_2> logTransfer(@Body() e0_2 raw);

    @GET("lucky/token/is-burnable")
    w_2<n_2> isBurnable(@Query("contract_address") String contract_address, @Query("token_id") String token_id);

    /**
     * With encoded = true, chains is sent as given, so the caller must percent-encode it.
     */
    @GET("token/v1/default")
    w_2<n_2> getDefaultTokens(@Query("hash") long hash, @Query(value = "chains", encoded = true) String chain);

    @POST("device/v1/addresses")
    w_2<Object> postWallets(@Body() e0_2 raw);

    @POST("user/v1/invites")
    w_2<java.lang.Object> postInvites(@Body() e0_2 raw);

    @POST("user/v1/invites/friends")
    w_2<java.lang.Object> postInvitesFriends(@Body() e0_2 raw);
}
