/*
 * Hosts the Compose screen and owns the single OperonSplicerViewModel, which a factory builds
 * because its constructor needs the Application. The screen reads the view model's state and calls
 * back into it. onStop only reads that state and may toggle playback.
 */
package com.evsatra.operonsplicer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evsatra.operonsplicer.ui.OperonSplicerScreen
import com.evsatra.operonsplicer.ui.OperonSplicerViewModel
import com.evsatra.operonsplicer.ui.OperonTheme

class MainActivity : ComponentActivity() {
    /**
     * viewModels scopes the instance to this activity, so it survives rotation. The factory lambda
     * runs only when no instance exists yet.
     */
    private val viewModel: OperonSplicerViewModel by viewModels {
        viewModelFactory { initializer { OperonSplicerViewModel(application) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            OperonTheme {
                OperonSplicerScreen(viewModel)
            }
        }
    }

    /** Leaving the app stops playback unless it is to continue in the background. */
    override fun onStop() {
        super.onStop()
        val state = viewModel.uiState.value
        // isChangingConfigurations skips rotations and similar restarts, where the same view model
        // lives on. togglePlay is reached only while playing, so here it always stops playback.
        if (!isChangingConfigurations && state.variant.transport.isPlaying && !state.continuePlayingInBackground) viewModel.togglePlay()
    }
}
