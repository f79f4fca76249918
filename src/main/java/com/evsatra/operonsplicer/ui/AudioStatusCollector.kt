package com.evsatra.operonsplicer.ui

import com.evsatra.operonsplicer.audio.AudioStatus

import kotlinx.coroutines.flow.FlowCollector

internal class AudioStatusCollector(
    private val model: OperonSplicerViewModel,
) : FlowCollector<AudioStatus> {
    override suspend fun emit(status: AudioStatus) {
        // Replaces only audio and keeps every other field from the current state.
        model._uiState.value = model._uiState.value.copy(audio = status)
    }
}
