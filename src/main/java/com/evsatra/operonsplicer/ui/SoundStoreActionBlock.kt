/*
 * Runs one sound-store action, reloads all saved sounds and shows the action's message. On failure
 * it shows an error message instead, and the in-progress flag is cleared in every case.
 */
package com.evsatra.operonsplicer.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class SoundStoreActionBlock(
    private val action: suspend () -> String,
    private val model: OperonSplicerViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val message = action()
            // The sounds are reloaded only after the action succeeds; if loading throws,
            // savedSounds keeps its old value.
            val refreshed = model.laneSoundStore.loadAll()
            model._uiState.update { it.copy(savedSounds = refreshed, soundBankMessage = message) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            model._uiState.update {
                it.copy(soundBankMessage = "Sound operation failed: ${error.message ?: "storage error"}")
            }
        } finally {
            // soundOperationInProgress is cleared after success, failure and cancellation alike.
            model._uiState.update { it.copy(soundOperationInProgress = false) }
        }
    }
}
