/*
 * Builds an event query from the filters that are non-null and sends it through the event API,
 * returning the response as a Single. The first entry of categories stands for no category filter.
 */
package app.event.list

import app.api.ApiClient
import com.fenbefen.wallet.service.event.EventApi
import com.fenbefen.wallet.service.event.EventResponse
import io.reactivex.Single
import java.util.HashMap

object EventRepository {

  private val eventApi =
    ApiClient.create(EventApi.instance.baseUrl).create(EventApi::class.java)

  val categories =
    listOf(
      "Category", "Dev Update", "Airdrop", "AMA", "Burn",
      "Community", "Conference", "Exchange", "Fork/Swap", "Partnership", "Rebranding", "Release",
      "Roadmap", "Whitepaper", "Other"
    )

  fun getEvents(
    coins: String?,
    category: String?,
    from: Long?,
    to: Long?,
    page: Int?
  ): Single<EventResponse> {
    val params = HashMap<String, Any>()
    coins?.let { params["symbol"] = it }
    // A category of "Category" or null adds no category key, so the request is not filtered by
    // category.
    if (category != categories[0]) category?.let { params["category"] = it }
    from?.let { params["from_at"] = it }
    to?.let { params["to_at"] = it }
    page?.let { params["page"] = it }
    return eventApi.getEvent(params)
  }
}
