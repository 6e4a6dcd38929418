/*
 * Page of Trade items with paging counters, laid out in the same way as Data for trades.
 */
package com.fenbefen.wallet.service.exchange.kucoi.response

data class DataTrade(
    var currentPage: Int,
    var pageSize: Int,
    var totalNum: Int,
    var totalPage: Int,
    var items: List<Trade>
)
