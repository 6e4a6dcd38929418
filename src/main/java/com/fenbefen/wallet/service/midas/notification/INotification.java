/*
 * Declares Retrofit endpoints for device notifications: paged listing, unread counts, per-group
 * enable and disable settings, marking all as read, deleting and registering an FCM token. Most
 * calls identify the device by a deviceUUID query parameter. Each returns an RxJava Single.
 */
package com.fenbefen.wallet.service.midas.notification;

import okhttp3.RequestBody;

import com.google.gson.JsonObject;

import io.reactivex.Single;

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
     * previous and limit page through the list; the next page is requested with the previous value
     * the server returns.
     */
    @GET("notification/v1")
    Single<JsonObject> getNotificationList(@Query("deviceUUID") String deviceID, @Query("previous") String previous, @Query("groupType") String group, @Query("limit") int limit);

    @GET("notification/v1/count")
    Single<JsonObject> getUnreadNotificationCount(@Query("deviceUUID") String deviceID);

    @GET("notification/v1/groupType/config")
    Single<JsonObject> getNotificationConfig(@Query("deviceUUID") String deviceID);

    /**
     * The device and group go in the query string, so this PUT sends no body of its own even
     * though its content type is fixed to JSON.
     */
    @Headers("content-type: application/json")
    @PUT("notification/v1/groupType/enable")
    Single<JsonObject> enableNotification(@Query("deviceUUID") String deviceID, @Query("groupType") String groupType);

    @Headers("content-type: application/json")
    @PUT("notification/v1/groupType/disable")
    Single<JsonObject> disableNotification(@Query("deviceUUID") String deviceID, @Query("groupType") String groupType);

    /**
     * Paths with a leading slash resolve from the host root of the base URL, unlike the relative
     * paths elsewhere in this interface.
     */
    @POST("/notification/v1/readAll")
    Single<Object> markAllNotificationsRead(@Query("deviceUUID") String deviceID, @Body RequestBody raw);

    @DELETE("/notification/v1/delete")
    @Headers("content-type: application/json")
    Single<Object> deleteNotification(@Query("deviceUUID") String deviceID, @Query("notificationID") String notificationID);

    @HTTP(method = "DELETE", path = "/notification/v1/deleteIDs", hasBody = true)
    @Headers("Content-Type: application/json")
    Single<Object> deleteNotifications(@Body RequestBody body);

    @POST("notification/v1/register")
    Single<JsonObject> postFcmToken(@Body RequestBody raw);

}
