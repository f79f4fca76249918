/*
 * Wraps a variant state with its id. Only user-saved entries report canDelete.
 */
package com.evsatra.operonsplicer.presets

data class VariantPresetEntry(

    val id: String,

    val state: VariantState,

    val isUserSaved: Boolean,
) {
    val canDelete: Boolean get() = isUserSaved
}
