/*
 * Builds the main screen from the view model's StateFlow: a top bar with the play control and
 * status lines, a row of tab chips, and a scrolling panel chosen by state.screen. Every control
 * forwards to the view model, and the new state comes back through collectAsState, which
 * recomposes. A DisposableEffect ties the window's keep-screen-on flag to playback. An
 * announcement held in the state is shown as a dialog above everything else.
 */
package com.evsatra.operonsplicer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The main screen: top bar, one tab per AppScreen and the selected screen's panel. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OperonSplicerScreen(viewModel: OperonSplicerViewModel) {
    // collectAsState starts from the StateFlow's current value, so the first frame already shows
    // real state.
    val state by viewModel.uiState.collectAsState()
    val setScreen = remember(viewModel) { SetScreenAction(viewModel) }
    val view = LocalView.current
    // The screen is kept on only while the preference is set and the transport is playing.
    val keepScreenOn = state.keepScreenAwakeWhilePlaying && state.variant.transport.isPlaying
    // Keyed on view and keepScreenOn, so any change of either disposes the old effect before this
    // block runs again.
    DisposableEffect(view, keepScreenOn) {
        // The flag goes on the root view so it covers the whole window, not only this composable's
        // view.
        val root = view.rootView
        val previous = root.keepScreenOn
        // The block only ever turns the flag on. When keepScreenOn is false it leaves the current
        // value alone and just records it.
        if (keepScreenOn) root.keepScreenOn = true
        // The value read before any change is passed to the disposable that this effect returns.
        KeepScreenOnDisposable(root, previous)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(operonPalette.background)
            .safeDrawingPadding(),
    ) {
        // remember keeps one play handler per view model, so the top bar does not get a new lambda
        // on every state change.
        TopBar(state, remember(viewModel) { TogglePlayAction(viewModel) })
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // One chip per AppScreen entry, in enum order. The test tag uses the entry name, e.g.
            // tab_Perform.
            AppScreen.entries.forEach { screen ->
                FilterChip(
                    selected = state.screen == screen,
                    onClick = { setScreen(screen) },
                    label = { Text(screen.label) },
                    modifier = Modifier.testTag("tab_${screen.name}"),
                )
            }
        }
        // weight(1f) gives this column all the height left under the top bar and the tabs, so only
        // the panel scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(operonPalette.panel)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                state.screen.label,
                style = MaterialTheme.typography.titleLarge,
                color = operonPalette.text,
                modifier = Modifier.testTag("screen_title"),
            )
            // The title above and the panel chosen here both come from the same state.screen, so
            // they always match.
            ScreenPanel(state, viewModel)
        }
    }
    // The dialog shows while activeAnnouncement is non-null. Dismissing it in the view model sets
    // the field to null, which removes the dialog on the next state.
    state.activeAnnouncement?.let { announcement ->
        val dismiss = remember(viewModel) { DismissActiveAnnouncementAction(viewModel) }
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = dismiss) { Text(announcement.actionLabel) } },
            title = { Text(announcement.title) },
            text = { Column { announcement.bodyLines.forEach { Text(it) } } },
        )
    }
}

@Composable
private fun TopBar(state: OperonSplicerUiState, togglePlay: () -> Unit) {
    // The top bar's colours and optional badge come from the device UI profile held in the state.
    val style = state.deviceUiProfile.topBarStyle()
    val playing = state.variant.transport.isPlaying
    Column(
        modifier = Modifier.fillMaxWidth().background(style.deep).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                state.deviceUiProfile.displayName,
                color = style.accent,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            // The badge is drawn in inverted colours, with deep text on an accent background.
            style.badge?.let { Text(it, color = style.deep, modifier = Modifier.background(style.accent).padding(4.dp)) }
            Button(
                onClick = togglePlay,
                colors = ButtonDefaults.buttonColors(containerColor = style.accent),
                modifier = Modifier.testTag("play"),
            ) { Text(if (playing) "Stop" else "Play") }
        }
        Text(
            "${state.variant.metadata.variantName} · ${state.variant.transport.bpm.toInt()} BPM · step ${state.variant.transport.currentStep}",
            color = style.secondary,
        )
        Text(state.message, color = style.secondary, modifier = Modifier.testTag("message"))
        Text("Audio: ${state.audio.message}", color = style.secondary, modifier = Modifier.testTag("audio_status"))
    }
}

/** Each screen's panel. */
@Composable
private fun ScreenPanel(state: OperonSplicerUiState, viewModel: OperonSplicerViewModel) {
    // Because this when covers the enum, adding an AppScreen entry does not compile until the
    // entry gets a panel here.
    when (state.screen) {
        AppScreen.Perform -> PerformPanel(state, viewModel)
        AppScreen.Pattern -> PatternPanel(state, viewModel)
        AppScreen.Chord -> ChordPanel(state, viewModel)
        AppScreen.Sound -> SoundPanel(state, viewModel)
        AppScreen.FX -> FxPanel(state, viewModel)
        AppScreen.Mod -> ModPanel(state, viewModel)
        AppScreen.Routing -> RoutingPanel(state, viewModel)
        AppScreen.Presets -> PresetsPanel(state, viewModel)
        AppScreen.Options -> OptionsPanel(state, viewModel)
    }
}
