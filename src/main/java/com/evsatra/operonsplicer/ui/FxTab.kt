package com.evsatra.operonsplicer.ui

/**
 * Three effect tabs, each with a label longer than its constant name.
 */
enum class FxTab(val label: String) {
    Send("Send FX"),
    Master("Master FX"),
    Mod("Mod FX")
}
