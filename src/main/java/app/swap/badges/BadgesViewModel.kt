/*
 * Loads the user's badges on each loadBadges call and publishes them through LiveData. groupBadges
 * splits them by level into two flat lists for the adapter. The first has a header before each
 * group's badges; the second has the same headers but only achieved badges. totalCount carries the
 * score from the response.
 */
package app.swap.badges

import androidx.lifecycle.MutableLiveData
import badges.BadgesDetail
import app.midas.api.MidasApi
import app.midas.api.subscribeIoMain
import wallet.model.UserInfo
import com.fenbefen.wallet.base.BaseViewModel

class BadgesViewModel: BaseViewModel() {
    private val items = MutableLiveData<List<Any>>()
    private val detailItems = MutableLiveData<List<Any>>()
    private val totalCount = MutableLiveData<Int>()

    private fun groupBadges(badges: List<BadgesDetail>) {
        val list = ArrayList<Any>()
        val detailHeaderList = ArrayList<Any>()

        // groupBy keeps levels in order of first appearance. Example: level A with two badges (one
        // met) and level B with one give [A header "1 / 2" at 0, a1, a2, B header "0 / 1" at 3,
        // b1].
        val groupedBadges = badges.groupBy { it.level }

        groupedBadges.forEach { (level, badgesList) ->
            val achievedBadges = badgesList.count { it.currentValue >= it.requireValue }
            val totalBadges = badgesList.size

            // Each header carries its own position in the list it is added to
            list.add(Triple(level, "$achievedBadges / $totalBadges", list.size))
            detailHeaderList.add(Triple(level, "$achievedBadges / $totalBadges", detailHeaderList.size))
            list.addAll(badgesList)
            detailHeaderList.addAll(filterUnlocked(badgesList))
        }

        items.value = list
        detailItems.value = detailHeaderList
    }

    private fun filterUnlocked(xs: List<Any>): List<Any> {
        val list = ArrayList<Any>()
        xs.forEach {
            if ((it as BadgesDetail).achieved) list.add(it)
        }
        return list
    }

    fun getItems(): MutableLiveData<List<Any>> {
        return items
    }

    fun getDetailItems(): MutableLiveData<List<Any>> {
        return detailItems
    }

    fun getTotalCount(): MutableLiveData<Int> {
        return totalCount
    }

    fun loadBadges() {
        // Without a current user nothing is requested and no loading indicator is shown. A null
        // result only hides the indicator and leaves all three LiveData values unchanged.
        if(UserInfo.current == null) return
        showLoading()
        MidasApi.getBadges().subscribeIoMain().executeAndReportError { result, _ ->
            hideLoading()
            val badges = ArrayList<BadgesDetail>()
            if (result != null) {
                totalCount.value = result.score
                result.data.filterNotNull().forEach {
                    it.badgesList.forEach { badgesDetail ->
                        badgesDetail.groupName = it.name
                        badges.add(badgesDetail)
                    }
                }
                groupBadges(badges)
            }
        }
    }
}
