package cn.telleto.android.digitize.inside

/**
 * One entry of the stored market-prompt text: pos 0 is the message, 1 the OK button, 2 the cancel
 * button; label is its text and action what the button does ("market", "feedback").
 */
class MarketPopUpInfo {
    var pos: Int = 0
    var label: String? = null
    var action: String? = null
}
