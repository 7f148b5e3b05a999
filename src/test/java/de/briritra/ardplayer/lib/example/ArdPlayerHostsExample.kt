/*
 * Builds each of the library's three player hosts under Robolectric and prints what each one
 * shows: the Compose player on a directly built view model, and the background-service form. That
 * form shows fallback content until the service binder is delivered through the main looper. The
 * third host is an ArdPlayerFragment configured from a bundle. The test asserts nothing, so its
 * value lies in the printed lines.
 */
package de.briritra.ardplayer.lib.example

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModelProvider
import de.briritra.ardplayer.lib.ArdPlayerBackgroundServiceViewModel
import de.briritra.ardplayer.lib.ArdPlayerService
import de.briritra.ardplayer.lib.ArdPlayerViewModel
import de.briritra.ardplayer.lib.compose.ArdPlayer
import de.briritra.ardplayer.lib.helper.ArdPlayerFragment
import de.briritra.ardplayer.lib.helper.ArdPlayerFragments
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.PlayerConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Example: the library's three hosts for an app without React Native, each printing what it shows.
 * Run under Robolectric: mvn -o test -pl stubs,app -Dtest=ArdPlayerHostsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ArdPlayerHostsExample {
    @Test
    fun run() {
        // 1. The Compose player on an ArdPlayerViewModel
        val compose = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The view model is built directly and passed in, not taken from a ViewModelProvider.
        val viewModel = ArdPlayerViewModel(compose.application)
        compose.setContent { ArdPlayer(viewModel = viewModel, useChromecast = false) }
        // Idling runs the composition, so the printed attachment state reflects the composed
        // player.
        shadowOf(Looper.getMainLooper()).idle()
        println("Compose: shows ${viewModel.playerInstance.javaClass.simpleName} (attached: ${viewModel.playerInstance.isAttachedToWindow})")

        // 2. The background-service form: fallback content until ArdPlayerService is bound
        // (here the test stands in for the system and hands over the service's binder)
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, ArdPlayerService::class.java)
        // Creates the service and calls onBind itself to get the binder the system would hand out.
        val binder = Robolectric.buildService(ArdPlayerService::class.java, intent).create().get().onBind(intent)
        // Robolectric then delivers this binder to any bindService call for the service's
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ArdPlayerService::class.java), binder)
        val background = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Scoped to the background activity, so this view model performs the bind.
        val backgroundViewModel = ViewModelProvider(background)[ArdPlayerBackgroundServiceViewModel::class.java]
        val fallback = TextView(background).apply { text = "loading" }
        background.setContent {
            ArdPlayer(backgroundViewModel = backgroundViewModel, content = { AndroidView({ fallback }) }, useChromecast = false)
        }
        // Printed before the main looper runs, so the connection has not been delivered and the
        // fallback is what is composed.
        println("Background service, before binding: shows fallback \"${fallback.text}\" (attached: ${fallback.isAttachedToWindow})")
        // Idling delivers the binding, after which viewModel holds the service's view model.
        shadowOf(Looper.getMainLooper()).idle()
        // Null-safe, because viewModel has no value until the binding arrives.
        val servicePlayer = backgroundViewModel.viewModel.value?.playerInstance
        println("Background service, bound: shows the service's player (attached: ${servicePlayer?.isAttachedToWindow})")

        // 3. The fragment from a bundle
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = ArdPlayerFragment().apply {
            // The bundle carries the decoded player config and media collection together with the
            // fullscreen flag.
            arguments = ArdPlayerFragments.configureBundle(
                pc = PlayerConfig.decodeFromString("""{"generic":{"isAutoplay":true},"pluginData":{}}"""),
                mc = MediaCollection.decodeFromString("""{"id":"2","streams":[{"kind":"main","media":[{"url":"https://example.org/a.mp4",
                    "mimeType":"video/mp4","audios":[{"kind":"standard","languageCode":"deu"}]}]}],"meta":{"title":"Clip","images":[{"kind":"preview","url":"https://example.org/a.jpg"}]}}"""),
                showFullscreen = true,
            )
        }
        // commitNow creates the fragment's view at once, so requireView works on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // The fragment's root is a ViewGroup whose first child is the player.
        val fragmentPlayer = (fragment.requireView() as ViewGroup).getChildAt(0) as de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer
        // The title comes from the media collection's meta, here "Clip".
        println("Fragment: shows ${fragmentPlayer.javaClass.simpleName} with media \"${fragmentPlayer.viewModelData.mc.value?.meta?.title}\"")
    }
}
