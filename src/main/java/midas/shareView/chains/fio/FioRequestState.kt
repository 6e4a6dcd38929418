package midas.shareView.chains.fio

/**
 * The states of a FIO fund request as the chain reports them (lowercased in its status field).
 */
enum class FioRequestState {
    REQUESTED,
    REJECTED,
    CANCELLED,
    SENT_TO_BLOCKCHAIN
}
