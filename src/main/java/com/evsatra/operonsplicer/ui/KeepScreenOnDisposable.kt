/*
 * Compose disposable effect result: on disposal, the root view's keepScreenOn flag is set back to
 * the stored previous value.
 */
package com.evsatra.operonsplicer.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val rootView: View, private val previous: Boolean) :
    DisposableEffectResult {
    override fun dispose() {
        rootView.keepScreenOn = previous
    }
}
