/*
 * Gson-mapped envelope for a single-object payload, shaped like LuckyArrayResponse: a code read
 * from "response_code", a message and one typed data value, each exposed by a getter.
 */
package com.fenbefen.wallet.model.lucky;

import com.google.gson.annotations.SerializedName;

import androidx.annotation.Keep;

@Keep
public final class LuckyObjResponse<T> {
    @SerializedName("response_code")
    private final Integer code;
    private final String message;
    private final T data;

    public LuckyObjResponse(Integer code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public final Integer getCode() {
        return this.code;
    }

    public final T getData() {
        return this.data;
    }

    public final String getMessage() {
        return this.message;
    }
}
