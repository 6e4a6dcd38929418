/*
 * Holds a mutable table from coin ticker to a list of node base addresses, built by parsing an
 * embedded JSON object whose values are string arrays. As a top-level var it can be replaced
 * wholesale at runtime, and any later reader sees whichever map was assigned last.
 */
package app.endpoints

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import midas.base.http.parseObject

/**
 * Each array element is read as its unquoted string content and array order is kept, so a key with
 * one entry, such as ZEC, yields a one-element list. mapValues returns a read-only map, which the
 * HashMap constructor copies into a mutable one. A malformed string would throw during
 * initialization.
 */
var nodeUrls: HashMap<String, List<String>> = HashMap(
        "{\"BTC\":[\"https://btc1.trezor.io\",\"https://btc2.trezor.io\",\"https://btc3.trezor.io\",\"https://btc4.trezor.io\",\"https://btc5.trezor.io\",\"https://blockbook-bitcoin.binancechain.io\",\"https://blockbook-bitcoin2.binancechain.io\",\"https://blockbook-bitcoin3.binancechain.io\",\"https://blockbook-bitcoin4.binancechain.io\",\"https://bitcoin.atomicwallet.io\",\"https://bitcoin.atomicnodes.com\"],\"BCH\":[\"https://bch1.trezor.io\",\"https://bch2.trezor.io\",\"https://bch3.trezor.io\",\"https://bch4.trezor.io\",\"https://bch5.trezor.io\",\"https://blockbook-bcash.binancechain.io\",\"https://blockbook-bcash2.binancechain.io\"],\"DASH\":[\"https://dash1.trezor.io\",\"https://dash2.trezor.io\",\"https://dash3.trezor.io\",\"https://dash4.trezor.io\",\"https://dash5.trezor.io\",\"https://blockbook-dash.binancechain.io\",\"https://blockbook-dash2.binancechain.io\"],\"LTC\":[\"https://ltc1.trezor.io\",\"https://ltc2.trezor.io\",\"https://ltc3.trezor.io\",\"https://ltc4.trezor.io\",\"https://ltc5.trezor.io\",\"https://blockbook-litecoin.binancechain.io\",\"https://blockbook-litecoin2.binancechain.io\",\"https://litecoin.atomicwallet.io\",\"https://litecoin.atomicnodes.com\"],\"DOGE\":[\"https://doge1.trezor.io\",\"https://doge2.trezor.io\",\"https://doge3.trezor.io\",\"https://doge4.trezor.io\",\"https://doge5.trezor.io\",\"https://blockbook-dogecoin.binancechain.io\",\"https://blockbook-dogecoin2.binancechain.io\",\"https://dogecoin.atomicwallet.io\",\"https://dogecoin.atomicnodes.com\"],\"QTUM\":[\"https://blockv3.qtum.info\",\"https://qtum.atomicwallet.io\",\"https://qtum.atomicnodes.com\"],\"XZC\":[\"https://blockbook.zcoin.io\",\"https://blockbookv3.zcoin.io\"],\"ZEC\":[\"https://zec1.trezor.io\"],\"ETH\":[\"https://eth1.trezor.io\",\"https://eth2.trezor.io\",\"https://ethereum.atomicwallet.io\",\"https://ethereum.atomicnodes.com\"],\"ETC\":[\"https://etc1.trezor.io\",\"https://etc2.trezor.io\"]}"
                .parseObject()
                .mapValues { entry ->
                    entry.value.jsonArray.map { node ->
                        node.jsonPrimitive.content
                    }
                }
)
