/*
 * Embeds a player view owned by a view model into Compose and keeps it in sync with Compose state.
 * The first overload reads the inner view model from a background-service view model and shows
 * fallback content until one exists. The second converts window insets to pixels and pushes flag
 * changes through keyed effects. It also assigns handler objects to the player instance, registers
 * back and accessibility observers, hosts the instance through AndroidView, and clears its
 * handlers on release.
 */
package de.briritra.ardplayer.lib.compose

import android.app.PendingIntent
import android.content.Context
import android.view.View
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.Insets
import androidx.lifecycle.compose.LocalLifecycleOwner
import de.briritra.ardplayer.lib.ARDPlayerCallbackHandler
import de.briritra.ardplayer.lib.ARDPlayerContentCallbackHandler
import de.briritra.ardplayer.lib.ARDPlayerContextHandler
import de.briritra.ardplayer.lib.ARDPlayerPlaylistHandler
import de.briritra.ardplayer.lib.ARDPlayerSettingsHandler
import de.briritra.ardplayer.lib.AccessibilityUtils
import de.briritra.ardplayer.lib.ArdPlayerBackgroundServiceViewModel
import de.briritra.ardplayer.lib.ArdPlayerBaseViewModel
import de.briritra.ardplayer.lib.ArdPlayerEventHandler
import de.briritra.ardplayer.lib.PiPHandler
import de.briritra.ardplayer.lib.RecommendationHandler
import de.briritra.ardplayer.lib.compose.modifiers.onUpdateOf

const val TAG = "[Compose]"

/**
 * Each specific handler defaults to the background view model's own state and falls back to
 * playerEventHandler when that is null. Insets and hidden are not forwarded, so the inner overload
 * uses zero insets and keeps the view visible.
 */
@Composable
fun ArdPlayer(
    modifier: Modifier = Modifier.fillMaxSize(),
    backgroundViewModel: ArdPlayerBackgroundServiceViewModel,
    content: @Composable () -> Unit = { },
    // callbacks
    playerEventHandler: ArdPlayerEventHandler? = backgroundViewModel.playerEventHandler.stateValue(),
    callbackHandler: ARDPlayerCallbackHandler? = backgroundViewModel.callbackHandler.stateValue() ?: playerEventHandler,
    contentCallbackHandler: ARDPlayerContentCallbackHandler? = backgroundViewModel.contentCallbackHandler.stateValue() ?: playerEventHandler,
    contextHandler: ARDPlayerContextHandler? = backgroundViewModel.contextHandler.stateValue() ?: playerEventHandler,
    playlistHandler: ARDPlayerPlaylistHandler? = backgroundViewModel.playlistHandler.stateValue() ?: playerEventHandler,
    settingsHandler: ARDPlayerSettingsHandler? = backgroundViewModel.settingsHandler.stateValue() ?: playerEventHandler,
    // flags
    useChromecast: Boolean = remember { true },
    allowFullscreen: Boolean = remember { false },
    fullscreen: Boolean = remember { false },
    isPip: Boolean = remember { false },
) {
    // Re-read on each composition, so the player replaces content as soon as the view model
    // becomes non-null and content returns if it becomes null again.
    val viewModel = backgroundViewModel.viewModel.stateValue()
    if (viewModel != null) {
        ArdPlayer(
            modifier = modifier,
            viewModel = viewModel,
            playerEventHandler = playerEventHandler,
            callbackHandler = callbackHandler,
            contentCallbackHandler = contentCallbackHandler,
            contextHandler = contextHandler,
            playlistHandler = playlistHandler,
            settingsHandler = settingsHandler,
            useChromecast = useChromecast,
            allowFullscreen = allowFullscreen,
            fullscreen = fullscreen,
            isPip = isPip,
        )
    }
    else {
        content()
    }
}

/**
 * The player view is viewModel.playerInstance itself, so every handler and flag set here lands on
 * that one shared instance.
 */
@Suppress("DEPRECATION_ERROR")
@Composable
fun ArdPlayer(
    modifier: Modifier = Modifier.fillMaxSize(),
    viewModel: ArdPlayerBaseViewModel,
    insets: WindowInsets = WindowInsets(0, 0, 0, 0),
    hidden: Boolean = false,
    // callbacks
    playerEventHandler: ArdPlayerEventHandler? = viewModel.playerEventHandler.stateValue(),
    callbackHandler: ARDPlayerCallbackHandler? = viewModel.callbackHandler.stateValue() ?: playerEventHandler,
    contentCallbackHandler: ARDPlayerContentCallbackHandler? = viewModel.contentCallbackHandler.stateValue() ?: playerEventHandler,
    contextHandler: ARDPlayerContextHandler? = viewModel.contextHandler.stateValue() ?: playerEventHandler,
    playlistHandler: ARDPlayerPlaylistHandler? = viewModel.playlistHandler.stateValue() ?: playerEventHandler,
    settingsHandler: ARDPlayerSettingsHandler? = viewModel.settingsHandler.stateValue() ?: playerEventHandler,
    // flags
    useChromecast: Boolean = remember { true },
    allowFullscreen: Boolean = remember { false },
    fullscreen: Boolean = remember { false },
    isPip: Boolean = remember { false },
) {
    val context = LocalContext.current

    // Density and layout direction turn the insets into pixels; left and right swap meaning in
    // right-to-left layouts.
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // The insets are converted to pixels, so the modifier is rebuilt when they, density or layout
    // direction change. Left and right depend on the layout direction.
    val realInsets = remember(density, layoutDirection, insets) {
        // With the default WindowInsets(0, 0, 0, 0), applySafeInsets receives Insets.of(0, 0, 0,
        // 0).
        return@remember Modifier
            .onUpdateOf(insets) { insets ->
                viewModel.playerInstance.applySafeInsets(
                    Insets.of(
                        insets.getLeft(density, layoutDirection),
                        insets.getTop(density),
                        insets.getRight(density, layoutDirection),
                        insets.getBottom(density),
                    )
                )
            }
    }

    // wraps the given handler so that the bottom sheet is created from this view model
    val localContextHandler = remember(contextHandler, playerEventHandler) {
        // The contextHandler default already falls back to playerEventHandler, so this second
        // fallback matters only when a caller passes null explicitly.
        val delegate: ARDPlayerContextHandler? = contextHandler ?: playerEventHandler
        // The wrapper is built only when one of the remember keys changes, so its identity stays
        // stable as an effect key and handlers are not reassigned on every recomposition.
        mutableStateOf(object : ARDPlayerContextHandler {
            // Always answers with this composable's view model, whatever the delegate would
            // return.
            override fun createBottomSheet(): ArdPlayerBaseViewModel {
                return viewModel
            }

            // This and the next two properties use the delegate's value, and fall back to the
            // interface default both when there is no delegate and when the delegate returns null.
            override val pipHandler: PiPHandler? get() {
                return delegate?.pipHandler ?: super.pipHandler;
            }

            override val recommendationHandler: RecommendationHandler? get() {
                return delegate?.recommendationHandler ?: super.recommendationHandler;
            }

            override val pendingIntent: PendingIntent? get() {
                return delegate?.pendingIntent ?: super.pendingIntent;
            }

            // Goes to the delegate when one exists, otherwise to the interface default, never to
            // both.
            override fun onFullscreenChange(fullscreen: Boolean) {
                if (delegate != null) {
                    delegate.onFullscreenChange(fullscreen);
                }
                else {
                    super.onFullscreenChange(fullscreen);
                }
            }
        })
    }

    // Each keyed effect runs once on entry and again only when its flag changes, not on every
    // recomposition.
    LaunchedEffect(fullscreen) {
        viewModel.setFullscreen(fullscreen)
    }
    LaunchedEffect(allowFullscreen) {
        viewModel.playerInstance.setAllowFullscreen(allowFullscreen)
    }
    LaunchedEffect(isPip) {
        viewModel.setIsPip(isPip)
    }
    LaunchedEffect(useChromecast) {
        viewModel.useChromecast.value = useChromecast
    }
    // A change to any key, including the instance or the context, reassigns all handlers together.
    LaunchedEffect(
        viewModel.playerInstance,
        context,
        playerEventHandler,
        callbackHandler,
        contentCallbackHandler,
        localContextHandler.value,
        playlistHandler,
        settingsHandler,
    ) {
        with(viewModel.playerInstance) {
            activityContext = context;
            this.playerEventHandler = playerEventHandler;
            playerCallbackHandler = callbackHandler;
            playerContentCallbackHandler = contentCallbackHandler;
            // Gets the wrapper rather than the raw handler, so bottom sheets come from this view
            // model.
            playerContextHandler = localContextHandler.value;
            playerPlaylistHandler = playlistHandler;
            playerSettingsHandler = settingsHandler;
        }
    }

    // Back handling is registered only when a dispatcher owner is present. Tying the callback to
    // the lifecycle owner lets the dispatcher consider it only while that owner is at least
    // started.
    LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher?.also { dispatcher ->
        val owner = LocalLifecycleOwner.current
        DisposableEffect(owner, dispatcher) {
            dispatcher.addCallback(owner, viewModel.playerInstance.onBackPressedCallback)
            onDispose {
                // Removing on dispose keeps the callback from staying registered on an old
                // dispatcher when owner or dispatcher changes.
                viewModel.playerInstance.onBackPressedCallback.remove()
            }
        }
    }

    // keep the controls visible according to the accessibility state
    DisposableEffect(context){
        // Accessibility state drives the view model's forced control visibility; the observer is
        // removed when the context changes or the composable leaves.
        val stateObserver = AccessibilityUtils.AccessibilityStateCallback { forceControlsVisible ->
            viewModel.setForceControlsVisible(forceControlsVisible)
        }
        AccessibilityUtils.observeAccessibilityState(context, stateObserver)
        onDispose{
            AccessibilityUtils.removeObserver(stateObserver)
        }
    }

    // The factory returns the existing instance instead of creating a view, so the same View is
    // reused wherever the player is shown. The caller's modifier is applied after the insets
    // modifier.
    AndroidView(
        factory = {
            viewModel.playerInstance
        },
        modifier = realInsets.then(modifier),
        onRelease = {
            it.activityContext = null
            it.playerEventHandler = null;
            it.playerCallbackHandler = null;
            it.playerContentCallbackHandler = null;
            it.playerContextHandler = null;
            it.playerPlaylistHandler = null;
            it.playerSettingsHandler = null;
        },
        update = { view ->
            view.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
        }
    )

    // Composed next to the view with the same view model that the wrapper's createBottomSheet
    // returns.
    BottomSheetDialog(viewModel = viewModel)
}
