package com.evsatra.operonsplicer.source

/**
 * Empty class with no members, constructor parameters or behaviour.
 */
class SourceRecombineMapper
