/*
 * Two serializable source kinds, image or audio, encoded by constant name.
 */
package com.evsatra.operonsplicer.source

import kotlinx.serialization.Serializable

@Serializable
enum class SourceType {
    Image,
    Audio
}
