/*
 * Generic envelope of code, msg and a typed data payload, which stays null when absent.
 */
package exchange.biki

import com.google.gson.annotations.SerializedName

data class BaseResponse<T>(
        @field:SerializedName("code")
    val code: String = "",
        @field:SerializedName("msg")
    val msg: String = "",
        @field:SerializedName("data")
    val data: T? = null
) {
    /**
     * Prints with a Base prefix and nests data's own toString.
     */
    override fun toString(): String = "Base(code=$code, msg=$msg, data=$data)"
}
