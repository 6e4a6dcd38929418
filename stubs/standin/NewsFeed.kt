// Stand-in for the news service (news.example): the recent posts of each language, newest first,
// paged by offset and limit; banner posts are left out unless the request asks for them.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class NewsFeed : StandInServer.Handler {
    override val hosts = setOf("news.example")

    class Post(val id: Int, val title: String, val resource: String, val date: String, val banner: Boolean)

    /** The posts of each language (its code, as the app asks), oldest first. */
    val posts = mutableMapOf<String, MutableList<Post>>()

    fun post(language: String, title: String, resource: String, banner: Boolean = false): Post {
        val id = posts.values.sumOf { it.size } + 1
        return Post(id, title, resource, "2026-01-%02d".format(id % 28 + 1), banner).also { posts.getOrPut(language) { mutableListOf() }.add(it) }
    }

    override fun answer(call: Call): Answer = when (call.path) {
        "/api-recent-post/" -> {
            val offset = call.params["offset"]?.toIntOrNull() ?: 0
            val limit = call.params["limit"]?.toIntOrNull() ?: 20
            val found = posts[call.params["lang"]].orEmpty().filter { !it.banner || call.params["banner"] == "true" }.reversed()
            json(200, JsonObject().apply {
                add("data", JsonArray().apply {
                    found.drop(offset).take(limit).forEach { p ->
                        add(JsonObject().apply {
                            addProperty("id", p.id.toString()); addProperty("title", p.title); addProperty("thumbnail", "")
                            addProperty("post_date", p.date); addProperty("post_modified", p.date); addProperty("post_excerpt", "")
                            addProperty("post_name", "post-${p.id}"); addProperty("link_detail", "https://news.example/post-${p.id}")
                            addProperty("resource", p.resource); addProperty("is_banner", if (p.banner) 1 else 0)
                        })
                    }
                })
            })
        }
        else -> notFound(call)
    }
}
