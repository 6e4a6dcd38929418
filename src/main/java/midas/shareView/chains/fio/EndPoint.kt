package midas.shareView.chains.fio

/**
 * FIO actions whose fee is looked up before they are signed; code is the end_point name the
 * chain's /get_fee expects.
 */
enum class EndPoint(val code: String) {
    AddPublicAddress("add_pub_address"),
    NewFundRequest("new_funds_request"),
    RejectFundRequest("reject_funds_request"),
    CancelFundRequest("cancel_funds_request"),
    RecordObtData("record_obt_data"),
    RenewFioAddress("renew_fio_address")
}
