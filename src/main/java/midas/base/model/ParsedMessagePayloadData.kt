/*
 * Holds one parsed request as a chain, a title, a kind and a string map. The typed getters each
 * read a fixed key from that map and return an empty string when the key is absent. The companion
 * factories build the usual shapes: empty, sign-message, title-only and transfer-style payloads.
 * Equality, hashing and text output cover the four constructor values.
 */
package midas.base.model

class ParsedMessagePayloadData(
    val chain: String,
    val title: String,
    val type: ParsedMessageType,
    val content: Map<String, String> = emptyMap()
) {

    val amount: String
        get() = content["amount"].orEmpty()

    val fee: String
        get() = content["fee"].orEmpty()

    /**
     * Falls back to tokenCode, so a missing fee-token key means the fee is shown in the transfer
     * token. The result is empty only when both keys are missing.
     */
    val feeTokenCode: String
        get() = content["feeTokenCode"] ?: tokenCode

    val memo: String
        get() = content["memo"].orEmpty()

    val message: String
        get() = content["message"].orEmpty()

    val toAddress: String
        get() = content["toAddress"].orEmpty()

    val tokenCode: String
        get() = content["tokenCode"].orEmpty()

    /**
     * Map equality ignores entry order, so two payloads built with the same keys in a different
     * order are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParsedMessagePayloadData) return false

        if (chain != other.chain) return false
        if (title != other.title) return false
        if (type != other.type) return false
        if (content != other.content) return false

        return true
    }

    /**
     * Uses the same four fields as equals, which keeps equal payloads hashing alike.
     */
    override fun hashCode(): Int {
        var result = chain.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + content.hashCode()
        return result
    }

    override fun toString(): String {
        return "ParsedMessagePayloadData(" +
                "chain=$chain, " +
                "title=$title, " +
                "type=$type, " +
                "content=$content" +
                ")"
    }

    enum class ParsedMessageType {
        Transfer,
        SimpleGet,
        SignMessage,
        Other,
        None
    }

    companion object {
        /**
         * Type None with no content, so every getter returns an empty string.
         */
        fun empty(chain: String): ParsedMessagePayloadData {
            return ParsedMessagePayloadData(chain, "", ParsedMessageType.None)
        }

        fun signMessage(chain: String, message: String) =
            ParsedMessagePayloadData(
                chain = chain,
                title = "Sign Message",
                type = ParsedMessageType.SignMessage,
                content = mapOf("message" to message)
            )

        /**
         * SimpleGet with no content entries, carrying only the title.
         */
        fun withTitle(chain: String, title: String = "") =
            ParsedMessagePayloadData(chain, title, ParsedMessageType.SimpleGet)

        fun create(
            chain: String,
            tokenCode: String?,
            amount: String?,
            toAddress: String?,
            memo: String? = null,
            title: String = "Transfer",
            options: Map<String, String> = emptyMap(),
            type: ParsedMessageType = ParsedMessageType.Transfer,
        ): ParsedMessagePayloadData {

            // listOfNotNull drops the null arguments. For example, a null amount leaves no
            // "amount" key, and the amount getter then returns an empty string.
            val content = listOfNotNull(
                tokenCode?.let { "tokenCode" to it },
                amount?.let { "amount" to it },
                toAddress?.let { "toAddress" to it },
                memo?.let { "memo" to it },
            ).toMap()

            return ParsedMessagePayloadData(
                chain = chain,
                title = title,
                type = type,
                content = if (options.isEmpty()) content else content + options
            )
        }
    }

}
