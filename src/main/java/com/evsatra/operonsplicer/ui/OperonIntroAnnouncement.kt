/*
 * Defines the intro announcement and a check that drops announcements already dismissed.
 */
package com.evsatra.operonsplicer.ui

val OperonIntroAnnouncement = OneTimeAnnouncement(
    id = "operon_intro_v1",
    title = "Looking for an evolutionary advantage?",
    bodyLines = listOf(
        "Operon Splicer recombines sound through variation, drift, and selection.",
        "",
        "Recombine until a mutation confers advantage.",
        "Lock it.",
        "Keep the rest unstable.",
        "Isolate the signal.",
        "Export the survivor."
    ),
    actionLabel = "BEGIN SELECTION"
)

/**
 * Exact id match; for example, dismissed {"operon_intro_v1"} makes the intro return null,
 * otherwise itself.
 */
fun OneTimeAnnouncement.pendingFor(dismissedIds: Set<String>): OneTimeAnnouncement? {
    return if (id in dismissedIds) null else this
}
