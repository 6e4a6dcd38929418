/*
 * Serializable FIO request with snake_case JSON keys, where timeStamp is converted by
 * TimeStampSerializer and absent keys take defaults such as id 0 and status "requested".
 */
package midas.shareView.chains.fio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FioRequest(
    @SerialName("fio_request_id")
    val idRequest: Int = 0,
    @SerialName("payer_fio_address")
    val payerFioAddress: String,
    @SerialName("payee_fio_address")
    val payeeFioAddress: String,
    @SerialName("payer_fio_public_key")
    val payerPublicKey: String,
    @SerialName("payee_fio_public_key")
    val payeePublicKey: String,
    var content: String = "",
    @Serializable(with = TimeStampSerializer::class)
    @SerialName("time_stamp")
    var timeStamp: Long = 0,
    var status: String = "requested"
) {
    /**
     * Body properties with backing fields are still serialized by kotlinx, and decode as optional
     * keys that take these initial values when absent.
     */
    var amount = "0"
    var payerPublicAddress = ""
    var payeePublicAddress = ""
    var chainCode = ""
    var symbol = ""
    var memo = ""
    var txHash = ""
}
