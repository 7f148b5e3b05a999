/*
 * Hosts an ExoArdPlayer view inside a FrameLayout and configures it from three flags (cast button,
 * fullscreen button, sticky audio layout) and from a JSON-encoded PlayerConfig and
 * MediaCollection. The flags are first read from XML attributes in onInflate, then overridden by
 * saved state or arguments through loadFromBundle. setArguments writes the resolved flags back
 * into the bundle and triggers applyArguments. applyArguments runs once per argument set, and only
 * once a player view exists; it attaches the sticky audio behaviour before pushing the decoded
 * config to the player. onStart repeats the behaviour setup on every start.
 */
package de.briritra.ardplayer.lib.helper

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import de.briritra.ardplayer.lib.ArdPlayerStickyAudioBehaviour
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.R
import de.briritra.ardplayer.lib.compose.ArdPlayerColors
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.PlayerConfig
import java.lang.ref.WeakReference
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

sealed class ArdPlayerFragments : Fragment() {
  companion object {

    const val TAG = "[FRAGMENT_BASE]"
    const val EXTRA_PC = "ARDPF_E_PC"
    const val EXTRA_MC = "ARDPF_E_MC"
    const val EXTRA_SHOW_FULLSCREEN = "ARDPF_SHOW_FULLSCREEN"
    const val EXTRA_SHOW_CAST = "ARDPF_SHOW_CAST"
    const val EXTRA_AUDIO_LAYOUT_STICKY = "ARDPF_AUDIO_STICKY_LAYOUT"

    /**
     * Every key is written, and an absent pc or mc becomes an empty string. applyArguments treats
     * a blank value as no config, so passing only one of pc or mc means no config is applied at
     * all.
     */
    fun configureBundle(
        bundle: Bundle = Bundle(),
        pc: PlayerConfig? = null,
        mc: MediaCollection? = null,
        showFullscreen: Boolean = false,
        showCast: Boolean = false,
        stickyAudioPlayer: Boolean = false
    ): Bundle {
      return bundle.apply {
        putString(EXTRA_PC, if (pc != null) Json.encodeToString(PlayerConfig.serializer(), pc) else "")
        putString(EXTRA_MC, if (mc != null) Json.encodeToString(MediaCollection.serializer(), mc) else "")
        putBoolean(EXTRA_SHOW_FULLSCREEN, showFullscreen)
        putBoolean(EXTRA_SHOW_CAST, showCast)
        putBoolean(EXTRA_AUDIO_LAYOUT_STICKY, stickyAudioPlayer)
      }
    }

    /**
     * Only keys whose argument is non-null are overwritten, so unlike configureBundle this never
     * clears a stored pc or mc.
     */
    fun updateBundle(
        bundle: Bundle,
        pc: PlayerConfig? = null,
        mc: MediaCollection? = null,
        showFullscreen: Boolean? = null,
        showCast: Boolean? = null,
        stickyAudioPlayer: Boolean? = null
    ): Bundle {
      return bundle.apply {
        if (pc != null) {
          putString(EXTRA_PC, Json.encodeToString(PlayerConfig.serializer(), pc))
        }
        if (mc != null) {
          putString(EXTRA_MC, Json.encodeToString(MediaCollection.serializer(), mc))
        }
        showFullscreen?.let {
          putBoolean(EXTRA_SHOW_FULLSCREEN, showFullscreen)
        }
        showCast?.let {
          putBoolean(EXTRA_SHOW_CAST, showCast)
        }
        stickyAudioPlayer?.let {
          putBoolean(EXTRA_AUDIO_LAYOUT_STICKY, stickyAudioPlayer)
        }
      }
    }
  }

  protected var playerView: ExoArdPlayer? = null
  protected var viewContainer: FrameLayout? = null
  protected var activityContext: WeakReference<Context>? = null
  protected var started: Boolean = false

  protected abstract var allowFullscreen: Boolean
  protected open var useCastImpl: Boolean = false

  protected var useStickyAudioLayout: Boolean = false

  /**
   * Guards applyArguments against running twice for the same arguments; setArguments resets it so
   * new arguments are applied again.
   */
  private var argumentsApplied: Boolean = false

  override fun onStart() {
    super.onStart()

    (activityContext?.get() ?: requireContext()).let {
      setBehavior(it)
    }
        started = true
  }

  override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
    super.onInflate(context, attrs, savedInstanceState)
    Log.v(TAG, "onInflate ")

    // Each attribute defaults to the field's current value, so an attribute missing from the XML
    // leaves the existing default untouched.
    context.obtainStyledAttributes(attrs, R.styleable.ArdPlayerFragment).apply {
      useCastImpl = getBoolean(R.styleable.ArdPlayerFragment_showCastButton, useCastImpl)
      allowFullscreen = getBoolean(R.styleable.ArdPlayerFragment_showFullscreenButton, allowFullscreen)
      useStickyAudioLayout = getBoolean(R.styleable.ArdPlayerFragment_stickyAudioLayout, useStickyAudioLayout)
    }.recycle()
    loadFromBundle(savedInstanceState)
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    Log.v(TAG, "onCreateView - instance $playerView")
    // The container is reused when the view is recreated. playerView is added only when the
    // container is first built, so a player assigned after that is not added here.
    return viewContainer ?:
    FrameLayout(inflater.context).apply {
      playerView?.also { addView(it) }
      viewContainer = this
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    Log.v(TAG, "onCreate")
    super.onCreate(savedInstanceState)
    loadFromBundle(savedInstanceState)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    persistToBundle(outState)
  }

  private fun persistToBundle(outBundle: Bundle?) {
    outBundle?.putBoolean(EXTRA_SHOW_CAST, useCastImpl)
    outBundle?.putBoolean(EXTRA_SHOW_FULLSCREEN, allowFullscreen)
    outBundle?.putBoolean(EXTRA_AUDIO_LAYOUT_STICKY, useStickyAudioLayout)
  }

  private fun loadFromBundle(args: Bundle?) {
    // The current value is used as the default for a missing key, and the elvis covers a null
    // bundle; either way the field keeps its value.
    useCastImpl = args?.getBoolean(EXTRA_SHOW_CAST, useCastImpl) ?: useCastImpl
    allowFullscreen = args?.getBoolean(EXTRA_SHOW_FULLSCREEN, allowFullscreen) ?: allowFullscreen
    useStickyAudioLayout = args?.getBoolean(EXTRA_AUDIO_LAYOUT_STICKY, useStickyAudioLayout)
      ?: useStickyAudioLayout
  }

  override fun setArguments(args: Bundle?) {
    argumentsApplied = false
    loadFromBundle(args)
    // Writes the merged flags into the caller's bundle. For example, args without EXTRA_SHOW_CAST
    // gain that key holding the current useCastImpl, so the stored arguments carry fully resolved
    // values.
    persistToBundle(args)
    try {
      super.setArguments(args)
    } catch (e: IllegalStateException) {
      // arguments can no longer be replaced, so merge into the existing ones
      val arguments = super.getArguments() ?: Bundle()
      arguments.putAll(args)
    }

    Log.v(TAG, "got args $useCastImpl, $allowFullscreen, $useStickyAudioLayout ($args)")

    applyArguments()
  }

  protected fun setBehavior(ctx: Context) {
    Log.v(TAG, "setBehaviour (audio: $useStickyAudioLayout)")
    if (useStickyAudioLayout) {
      val parent = viewContainer?.parent
      (if (parent is FragmentContainerView) parent.layoutParams else viewContainer?.layoutParams).let {
        if (it is CoordinatorLayout.LayoutParams) {
          when {
            it.behavior is ArdPlayerStickyAudioBehaviour<*> -> {
              // Re-registers only when the player is not already driven by this behaviour, so the
              // slide callback is not attached again on every start.
              if (playerView?.layoutController != it.behavior) {
                Log.v(TAG, "re-register existing behaviour")
                playerView?.also { player ->
                  (it.behavior as ArdPlayerStickyAudioBehaviour<*>).apply {
                    setSlideCallback(player)
                    player.layoutController = this
                  }
                }
              } else
                Log.v(TAG, "behaviour already registered")
            }

            else -> {
              Log.v(TAG, "create new behaviour")
              ArdPlayerStickyAudioBehaviour<View>(ctx, null).apply {
                playerView?.also { player ->
                  setSlideCallback(player)
                  player.layoutController = this
                }
              }.also { newBehaviour ->
                it.behavior = newBehaviour
                // A newly created behaviour is paired with match-parent sizing on both axes.
                it.width = ViewGroup.LayoutParams.MATCH_PARENT
                it.height = ViewGroup.LayoutParams.MATCH_PARENT
              }
            }
          }

          viewContainer?.setBackgroundColor(ArdPlayerColors.DarkColorPrimaryDark.getFrom(ctx))
        } else
          Log.e(
              TAG, "Could not set sticky audio behaviour for non-coordinatorlayout parent view $it"
          )
      }
    } else {
      // With the sticky layout off, any previously attached controller is detached from the
      // player.
      playerView?.layoutController = null
    }
  }

  protected fun applyArguments() {
    if (argumentsApplied) {
      return
    }
    // Without a player the flag stays false, so a later call can still apply these arguments once
    // the view exists.
    playerView?.also { player ->
      argumentsApplied = true

      (activityContext?.get() ?: requireContext()).also {
        setBehavior(it)
      }

      arguments?.also { args ->
        val pc = args.getString(EXTRA_PC, "")
        val mc = args.getString(EXTRA_MC, "")
        // Both strings must be non-blank; getString with a default returns "" for a missing key.
        // The flag is already set at this point, so blank config is not retried until setArguments
        // runs again.
        if (pc!!.isBlank() || mc!!.isBlank())
          return

        // Nullable serializers are used, so a stored JSON null decodes to null and is passed to
        // setConfig as such.
        player.setConfig(
            Json.decodeFromString(PlayerConfig.serializer().nullable, pc),
            Json.decodeFromString(MediaCollection.serializer().nullable, mc)
        )
      }
    }
  }
}
