/*
 * Groups the Gson models for exchange API replies; each one inherits the status code from Base and
 * adds its own data or message fields.
 */
package com.fenbefen.wallet.model.vinex

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

class VinexResponses {
    abstract class Base {
        @SerializedName("status")
        private var status = 0
    }

    /**
     * Market entries stay raw JsonObjects for the caller to read key by key.
     */
    class Markets : Base() {
        @SerializedName("data")
        val data: List<JsonObject> = emptyList()
    }

    class PlaceOrder : Base {
        @SerializedName("message")
        val message: String

        @SerializedName("data")
        val data: Data

        /**
         * Gson can call this no-arg constructor, so keys absent from the reply leave these empty
         * defaults instead of null.
         */
        constructor() {
            message = ""
            data = Data()
        }

        class Data {
            @SerializedName("uid")
            var uid = ""

            @SerializedName("asset1TempChange")
            private val asset1TempChange: BigDecimal

            @SerializedName("asset2TempChange")
            private val asset2TempChange: BigDecimal

            constructor() {
                asset1TempChange = BigDecimal.ZERO
                asset2TempChange = BigDecimal.ZERO
            }
        }
    }

    class GetMyOrders : Base() {
        @SerializedName("totalPage")
        private var totalPage = 0

        /**
         * Each entry is parsed through Order's own adapters and alternate keys, such as uid and
         * pairSymbol.
         */
        @SerializedName("data")
        private val data: List<Order> = emptyList()
    }

    class CancelOrder : Base {
        @SerializedName("message")
        private val message: String

        constructor() {
            message = ""
        }
    }
}
