package com.evsatra.operonsplicer.ui

/**
 * Empty class with no members, constructor parameters or any behaviour.
 */
class InstrumentToolsKtExternalSyntheticBackport0
