package exchange.biki

import a9.c_2

/**
 * data is nullable and defaults to null, so callers must check it.
 */
data class BaseResponse2<T>(
        @field:c_2("code")
    val code: String = "",
        @field:c_2("msg")
    val msg: String = "",
        @field:c_2("data")
    val data: T? = null
) {
    override fun toString(): String = "Base(code=$code, msg=$msg, data=$data)"
}
