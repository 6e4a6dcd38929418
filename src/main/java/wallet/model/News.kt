/*
 * Gson-mapped news item whose fields are filled from JSON keys by reflection. It has private
 * setters, so other code can only read it. equals, hashCode and toString cover all ten fields,
 * which lets two items with identical content compare equal even when they are separate instances.
 */
package wallet.model

import com.google.gson.annotations.SerializedName

class News {
    /**
     * The private setters do not stop Gson, which writes the backing fields directly.
     */
    @SerializedName("id")
    var id: String? = null
        private set

    @SerializedName("title")
    var title: String? = null
        private set

    @SerializedName("thumbnail")
    var image: String? = null
        private set

    @SerializedName("post_date")
    var postDate: String? = null
        private set

    @SerializedName("post_modified")
    var postModified: String? = null
        private set

    @SerializedName("post_excerpt")
    var postExcerpt: String? = null
        private set

    @SerializedName("post_name")
    var postName: String? = null
        private set

    /**
     * This is the only field whose default is non-null, an empty string. The other strings default
     * to null.
     */
    @SerializedName("link_detail")
    var linkDetail: String = ""
        private set

    @SerializedName("resource")
    var resource: String? = null
        private set

    @SerializedName("is_banner")
    var isBanner = 0
        private set

    /**
     * Two items are equal only when all ten fields match; null equals null for the nullable ones.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is News) return false

        if (id != o.id) return false
        if (title != o.title) return false
        if (image != o.image) return false
        if (postDate != o.postDate) return false
        if (postModified != o.postModified) return false
        if (postExcerpt != o.postExcerpt) return false
        if (postName != o.postName) return false
        if (linkDetail != o.linkDetail) return false
        if (resource != o.resource) return false
        return isBanner == o.isBanner
    }

    /**
     * Folds each field with the usual multiplier of 31, and null fields add 0. This uses the same
     * fields as equals, so equal items hash alike.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + (postDate?.hashCode() ?: 0)
        result = 31 * result + (postModified?.hashCode() ?: 0)
        result = 31 * result + (postExcerpt?.hashCode() ?: 0)
        result = 31 * result + (postName?.hashCode() ?: 0)
        result = 31 * result + linkDetail!!.hashCode()
        result = 31 * result + (resource?.hashCode() ?: 0)
        result = 31 * result + isBanner
        return result
    }

    override fun toString(): String {
        return "News(id=$id, title=$title, image=$image, postDate=$postDate, postModified=$postModified, postExcerpt=$postExcerpt, postName=$postName, linkDetail=$linkDetail, resource=$resource, isBanner=$isBanner)"
    }
}
