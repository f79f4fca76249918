package com.evsatra.operonsplicer.source

/**
 * Declares an empty interface; it has no members to implement.
 */
interface ImageSignatureExtractor
