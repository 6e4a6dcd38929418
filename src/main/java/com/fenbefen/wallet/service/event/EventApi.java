package com.fenbefen.wallet.service.event;

import io.reactivex.w_2;

import java.util.HashMap;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface EventApi {
    EventApiHost instance = EventApiHost.INSTANCE;

    /**
     * Each map entry becomes one query parameter.
     */
    @GET("api/cal-event/get-events")
    w_2<EventResponse> getEvent(@QueryMap HashMap<String, Object> params);

    final class EventApiHost {

        static final EventApiHost INSTANCE = new EventApiHost();

        /**
         * The trailing slash lets relative paths such as api/cal-event/get-events be appended to
         * it.
         */
        private static final String baseUrl = "https://data-hub.example/";

        private EventApiHost() {
        }

        public final String getBaseUrl() {
            return baseUrl;
        }
    }
}
