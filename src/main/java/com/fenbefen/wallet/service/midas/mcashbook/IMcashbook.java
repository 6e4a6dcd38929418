/*
 * Declares Retrofit endpoints for an address contact book: reading contacts and their labels, and
 * setting labels, deleting entries, updating avatars and creating relations. Reads identify the
 * device and address through query parameters. Writes send a caller-built RequestBody, and every
 * call returns an RxJava Single of a JSON object.
 */
package com.fenbefen.wallet.service.midas.mcashbook;

import okhttp3.RequestBody;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface IMcashbook {

    /**
     * Sends all three filters as query parameters; Retrofit leaves out any parameter whose value
     * is null.
     */
    @GET("mcashbook/contact/get-contact")
    Single<JsonObject> getContactBook(@Query("device_id") String device_id,
                                          @Query("address") String address,
                                          @Query("label") String label);

    @GET("mcashbook/contact/labels-of-address")
    Single<JsonObject> getLabelContact(@Query("device_id") String device_id,
                                           @Query("address") String address);

    @POST("mcashbook/contact/v2/set-label")
    Single<JsonObject> addContactBook(@Body RequestBody rawRequest);

    @POST("mcashbook/contact/v2/delete")
    Single<JsonObject> delContactBook(@Body RequestBody rawRequest);

    @POST("mcashbook/contact/update")
    Single<JsonObject> setAvatar(@Body RequestBody rawRequest);

    @POST("mcashbook/relation/create")
    Single<JsonObject> favoriteContactBook(@Body RequestBody rawRequest);
}
