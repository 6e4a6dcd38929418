/*
 * Message record carrying a name, optional type, numeric id and string data.
 */
package midas.base.model

data class MessagePayload(
    val name: String,
    val type: String = "",
    val id: Long,
    val data: String
){
    companion object {
        const val SIGN_PERSONAL_MESSAGE_STR = "signPersonalMessage"
    }
    /**
     * Leaves type out of the printed form.
     */
    override fun toString(): String {
        return "MessagePayload(name='$name', id=$id, `data`='$data')"
    }
}
