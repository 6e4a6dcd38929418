package chart

/**
 * One slice of the portfolio pie: the token's symbol and its balance in USD.
 */
class PieNode {
    var label: String = ""
    var balance: Float = 0f
}
