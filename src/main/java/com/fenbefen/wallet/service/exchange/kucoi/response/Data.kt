/*
 * Page of order items together with the paging counters that Gson fills from the reply.
 */
package com.fenbefen.wallet.service.exchange.kucoi.response

data class Data(
    var totalNum: Int,
    var totalPage: Int,
    var pageSize: Int,
    var currentPage: Int,
    var items: List<Item>
)
