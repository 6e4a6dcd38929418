package com.fenbefen.wallet.model.vinex

import com.google.gson.JsonObject
import serialization.FieldName
import java.math.BigDecimal

class VinexResponses {
    /**
     * status is private, so only the deserializer sets it.
     */
    abstract class Base {
        @FieldName("status")
        private var status = 0
    }

    class Markets : Base() {
        @FieldName("data")
        val data: List<JsonObject> = emptyList()
    }

    class PlaceOrder : Base {
        @FieldName("message")
        val message: String

        @FieldName("data")
        val data: Data

        /**
         * The no-arg constructor gives non-null defaults to message and data.
         */
        constructor() {
            message = ""
            data = Data()
        }

        class Data {
            /**
             * This is the same key that Order accepts as an alternate for idOrder.
             */
            @FieldName("uid")
            var uid = ""

            @FieldName("asset1TempChange")
            private val asset1TempChange: BigDecimal

            @FieldName("asset2TempChange")
            private val asset2TempChange: BigDecimal

            constructor() {
                asset1TempChange = BigDecimal.ZERO
                asset2TempChange = BigDecimal.ZERO
            }
        }
    }

    class GetMyOrders : Base() {
        @FieldName("totalPage")
        private var totalPage = 0

        /**
         * Each element is parsed through Order's field names and adapters.
         */
        @FieldName("data")
        private val data: List<Order> = emptyList()
    }

    class CancelOrder : Base {
        @FieldName("message")
        private val message: String

        constructor() {
            message = ""
        }
    }
}
