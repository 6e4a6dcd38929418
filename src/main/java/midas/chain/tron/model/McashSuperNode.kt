/*
 * Represents a super node decoded from JSON, with its vote count and share, and a helper that
 * reduces its url to a host name. Equality, hashing and toString all use the same six fields,
 * leaving name out.
 */
package midas.chain.tron.model

import io.ktor.http.Url
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * address, owner_address, url, status and votes_percentage have no defaults, so decoding fails
 * when any of them is absent.
 */
@Serializable
class McashSuperNode(
    val address: String,
    val name: String = "",
    @SerialName("owner_address") private val ownerAddress: String,
    val url: String,
    val status: String,
    val votes: Long = 0L,
    @SerialName("votes_percentage") val votesPercentage: Double,
) {


    /**
     * Parses url with Ktor's Url and returns its host; if parsing throws, the raw url string is
     * returned instead.
     */
    fun getHost2(): String {
        return try {
            Url(url).host
        } catch (e: Exception) {
            url
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is McashSuperNode) return false

        if (address != other.address) return false
        if (ownerAddress != other.ownerAddress) return false
        if (url != other.url) return false
        if (status != other.status) return false
        if (votes != other.votes) return false
        if (votesPercentage != other.votesPercentage) return false

        return true
    }

    override fun hashCode(): Int {
        var result = address.hashCode()
        result = 31 * result + ownerAddress.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + votes.hashCode()
        result = 31 * result + votesPercentage.hashCode()
        return result
    }

    override fun toString(): String {
        return "McashSuperNode(address=$address, owner=$ownerAddress, url=$url, status=$status, votes=$votes, percent=$votesPercentage)"
    }

}
