package de.briritra.ardplayer.lib

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Binds [ArdPlayerService] for as long as it lives. [viewModel] holds the view model on the
 * service's player while the service is connected, else null; its handler flows and bottom sheet
 * are this view model's own.
 */
class ArdPlayerBackgroundServiceViewModel private constructor(
    application: Application,
    private val handler: ArdPlayerViewModelHandlerImpl,
) : AndroidViewModel(application), ArdPlayerViewModelHandlerInterface by handler {

    constructor(application: Application) : this(application, ArdPlayerViewModelHandlerImpl())

    private val _viewModel = MutableStateFlow<ArdPlayerBaseViewModel?>(null)
    val viewModel: StateFlow<ArdPlayerBaseViewModel?> = _viewModel.asStateFlow()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = service as? ArdPlayerService.VideoServiceBinder ?: return
            _viewModel.value = ArdPlayerBaseViewModel(application, handler, binder.playerInstance)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            releaseViewModel()
        }
    }

    init {
        application.bindService(Intent(application, ArdPlayerService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    // The player belongs to the service; only the view model's media router is released here.
    private fun releaseViewModel() {
        _viewModel.value?.useChromecast?.value = false
        _viewModel.value = null
    }

    override fun onCleared() {
        releaseViewModel()
        getApplication<Application>().unbindService(connection)
    }
}
