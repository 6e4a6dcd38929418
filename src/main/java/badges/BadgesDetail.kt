package badges

import serialization.FieldName
import java.math.BigDecimal

data class BadgesDetail(
    @FieldName("badges")
    val badges :Chain,
    @FieldName("image")
    val image :String,
    @FieldName("status")
    val isAchieved :Boolean,
    @FieldName("require_value")
    val require :BigDecimal,
    @FieldName("current_value")
    val current :BigDecimal,
    @FieldName("level")
    val level :String,
    @FieldName("des")
    val description:String,
    @Transient var groupName: String = "")
