package com.evsatra.operonsplicer.ui

/**
 * Nine app screens, each with a label that matches its constant name exactly.
 */
enum class AppScreen(val label: String) {
    Perform("Perform"),
    Pattern("Pattern"),
    Chord("Chord"),
    Sound("Sound"),
    FX("FX"),
    Mod("Mod"),
    Routing("Routing"),
    Presets("Presets"),
    Options("Options")
}
