/*
 * Kinds of transform that a request can ask for, serialized with the request.
 */
package com.evsatra.operonsplicer.recombine

import kotlinx.serialization.Serializable

@Serializable
enum class TransformKind {
    Randomize,
    Recombine,
    Mutate,
    Engines,
    Drift,
}
