package com.evsatra.operonsplicer.ui

/**
 * Announcement content; pendingFor compares only id, so ids must stay unique.
 */
data class OneTimeAnnouncement(
    val id: String,
    val title: String,
    val bodyLines: List<String>,
    val actionLabel: String
)
