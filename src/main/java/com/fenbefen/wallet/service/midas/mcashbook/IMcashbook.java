package com.fenbefen.wallet.service.midas.mcashbook;

import aj.e0_2;

import com.google.gson.n_2;

import io.reactivex.w_2;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface IMcashbook {

    /**
     * Retrofit leaves out a query parameter whose value is null, so passing null for any of these
     * drops it from the request.
     */
    @GET("mcashbook/contact/get-contact")
    w_2<n_2> getContactBook(@Query("device_id") String device_id,
                                          @Query("address") String address,
                                          @Query("label") String label);

    @GET("mcashbook/contact/labels-of-address")
    w_2<n_2> getLabelContact(@Query("device_id") String device_id,
                                           @Query("address") String address);

    @POST("mcashbook/contact/v2/set-label")
    w_2<n_2> addContactBook(@Body e0_2 rawRequest);

    @POST("mcashbook/contact/v2/delete")
    w_2<n_2> delContactBook(@Body e0_2 rawRequest);

    @POST("mcashbook/contact/update")
    w_2<n_2> setAvatar(@Body e0_2 rawRequest);

    @POST("mcashbook/relation/create")
    w_2<n_2> favoriteContactBook(@Body e0_2 rawRequest);
}
