package com.fenbefen.wallet.service.backendid;

import aj.e0_2;

import com.google.gson.n_2;

import io.reactivex.w_2;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface BackendIdApi {

    /**
     * Shares the api/two-fa path with getTwoFaStatus. POST enables it and GET reads it.
     */
    @POST("api/two-fa")
    w_2<n_2> enableTwoFa(@Body e0_2 requestBody);

    @POST("api/login/facebook")
    w_2<n_2> loginFacebookUser(@Body e0_2 requestBody);

    /**
     * Sends form fields rather than a body object, so each value is encoded as its own field.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    w_2<n_2> loginUser(@Field("username") String username,
                                 @Field("password") String password,
                                 @Field("client_id") String clientId,
                                 @Field("grant_type") String grantType,
                                 @Field("scope") String scope);

    @GET("api/two-fa")
    w_2<n_2> getTwoFaStatus();

    @GET("api/me")
    w_2<n_2> getUserInfo();

    /**
     * Same path as getUserInfo. PUT writes to it, GET reads it.
     */
    @PUT("api/me")
    w_2<n_2> linkWithMidasAccount(@Body e0_2 requestBody);
}
