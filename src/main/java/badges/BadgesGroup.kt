package badges

import serialization.FieldName

/**
 * total is read from the payload as given and is not counted from badgesList.
 */
data class BadgesGroup(
    @FieldName("name")
    val name :String,
    @FieldName("image")
    val image :String,
    @FieldName("total")
    val total :Int,
    @FieldName("badges")
    val badgesList :List<BadgesDetail>)
