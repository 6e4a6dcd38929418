/*
 * Retrofit interface that fetches calendar events with caller-supplied query parameters; the
 * nested EventApiHost singleton supplies the base URL.
 */
package com.fenbefen.wallet.service.event;

import io.reactivex.Single;

import java.util.HashMap;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface EventApi {
    /**
     * Interface fields are implicitly public static final, so this one host object is shared by
     * every user of the interface.
     */
    EventApiHost instance = EventApiHost.INSTANCE;

    @GET("api/cal-event/get-events")
    Single<EventResponse> getEvent(@QueryMap HashMap<String, Object> params);

    final class EventApiHost {

        static final EventApiHost INSTANCE = new EventApiHost();

        private static final String baseUrl = "https://data-hub.example/";

        private EventApiHost() {
        }

        public final String getBaseUrl() {
            return baseUrl;
        }
    }
}
