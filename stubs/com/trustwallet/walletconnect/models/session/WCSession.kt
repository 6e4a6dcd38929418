// Stand-in for com.trustwallet.walletconnect (wallet-connect-kotlin, not served on Maven Central):
// a WalletConnect v1 session as its wc: URI gives it.
package com.trustwallet.walletconnect.models.session

import android.net.Uri

data class WCSession(val topic: String, val version: String, val bridge: String, val key: String) {
    companion object {
        /** wc:<topic>@<version>?bridge=<url>&key=<hex>, or null when a part is missing. */
        fun from(from: String): WCSession? {
            if (!from.startsWith("wc:")) return null
            val uri = Uri.parse(from.replaceFirst("wc:", "wc://"))
            val topic = uri.userInfo ?: return null
            val version = uri.host ?: return null
            val bridge = uri.getQueryParameter("bridge") ?: return null
            val key = uri.getQueryParameter("key") ?: return null
            return WCSession(topic, version, bridge, key)
        }
    }
}
