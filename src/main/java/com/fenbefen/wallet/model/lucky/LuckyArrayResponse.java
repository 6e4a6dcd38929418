/*
 * Gson-mapped envelope for a list payload: an integer code read from the "response_code" key, a
 * message, and a typed list, each returned unchanged by its getter.
 */
package com.fenbefen.wallet.model.lucky;

import com.google.gson.annotations.SerializedName;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public final class LuckyArrayResponse<T> {
    @SerializedName("response_code")
    private final Integer code;
    private final String message;
    private final List<T> data;

    public LuckyArrayResponse(Integer code, String message, List<? extends T> data) {
        this.code = code;
        this.message = message;
        // The unchecked cast stores the caller's own list instance, so later changes to that list
        // show through getData.
        this.data = (List<T>) data;
    }

    public final Integer getCode() {
        return code;
    }

    public final List<T> getData() {
        return data;
    }

    public final String getMessage() {
        return message;
    }
}
