package badges

import serialization.FieldName

/**
 * Top-level payload: the user's score plus the badge groups under "badges".
 */
data class BadgesResponse(
    @FieldName("score")
    val score:Int,
    @FieldName("badges")
    val data:List<BadgesGroup>)
