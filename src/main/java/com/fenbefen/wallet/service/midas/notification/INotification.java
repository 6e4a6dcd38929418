package com.fenbefen.wallet.service.midas.notification;

import aj.e0_2;

import com.google.gson.n_2;

import io.reactivex.w_2;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface INotification {

    /**
     * limit is a primitive int, so it is always sent. Parameters passed as null are left out.
     */
    @GET("notification/v1")
    w_2<n_2> getNotificationList(@Query("deviceUUID") String deviceID, @Query("previous") String previous, @Query("groupType") String group, @Query("limit") int limit);

    @GET("notification/v1/count")
    w_2<n_2> getUnreadNotificationCount(@Query("deviceUUID") String deviceID);

    @GET("notification/v1/groupType/config")
    w_2<n_2> getNotificationConfig(@Query("deviceUUID") String deviceID);

    @Headers("content-type: application/json")
    @PUT("notification/v1/groupType/enable")
    w_2<n_2> enableNotification(@Query("deviceUUID") String deviceID, @Query("groupType") String groupType);

    @Headers("content-type: application/json")
    @PUT("notification/v1/groupType/disable")
    w_2<n_2> disableNotification(@Query("deviceUUID") String deviceID, @Query("groupType") String groupType);

    /**
     * Paths that start with a slash resolve from the host root, not from the base URL path.
     */
    @POST("/notification/v1/readAll")
    w_2<Object> markAllNotificationsRead(@Query("deviceUUID") String deviceID, @Body e0_2 raw);

    @DELETE("/notification/v1/delete")
    @Headers("content-type: application/json")
    w_2<Object> deleteNotification(@Query("deviceUUID") String deviceID, @Query("notificationID") String notificationID);

    @HTTP(method = "DELETE", path = "/notification/v1/deleteIDs", hasBody = true)
    @Headers("Content-Type: application/json")
    w_2<Object> deleteNotifications(@Body e0_2 body);

    @POST("notification/v1/register")
    w_2<n_2> postFcmToken(@Body e0_2 raw);

}
