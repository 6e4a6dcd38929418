/*
 * Retrofit interface for the account backend. Each method returns an RxJava Single of a raw Gson
 * JsonObject that callers parse themselves. Request bodies for two-factor setup, Facebook login
 * and account linking are built by the caller.
 */
package com.fenbefen.wallet.service.backendid;

import okhttp3.RequestBody;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface BackendIdApi {

    @POST("api/two-fa")
    Single<JsonObject> enableTwoFa(@Body RequestBody requestBody);

    @POST("api/login/facebook")
    Single<JsonObject> loginFacebookUser(@Body RequestBody requestBody);

    /**
     * Sends the five values as a URL-encoded form body rather than JSON.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    Single<JsonObject> loginUser(@Field("username") String username,
                                 @Field("password") String password,
                                 @Field("client_id") String clientId,
                                 @Field("grant_type") String grantType,
                                 @Field("scope") String scope);

    @GET("api/two-fa")
    Single<JsonObject> getTwoFaStatus();

    @GET("api/me")
    Single<JsonObject> getUserInfo();

    /**
     * Linking is a PUT of a caller-built body to the same "api/me" path that getUserInfo reads.
     */
    @PUT("api/me")
    Single<JsonObject> linkWithMidasAccount(@Body RequestBody requestBody);
}
