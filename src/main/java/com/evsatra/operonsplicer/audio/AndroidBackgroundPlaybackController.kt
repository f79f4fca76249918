/*
 * Keeps audio running in the background through a foreground service whose notification carries a
 * stop action. setActive stores the controller's callback in a companion field shared with the
 * service, then starts or stops the service through the Context. When the user taps stop, the
 * service gets its own ACTION_STOP intent as a new start command, calls that callback and stops
 * itself. Any exception thrown while starting or stopping is caught and reported as a false
 * result.
 */
package com.evsatra.operonsplicer.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder
import com.evsatra.operonsplicer.R

/**
 * Keeps playback going while the app is in the background through a media playback foreground
 * service. setActive returns whether the requested state was asked of Android.
 */
class AndroidBackgroundPlaybackController(
    private val context: Context,
    private val onStopRequested: () -> Unit,
) : BackgroundPlaybackController {
    override fun setActive(active: Boolean): Boolean {
        val intent = Intent(context, BackgroundPlaybackService::class.java)
        // Any exception thrown by the start or stop call, such as a refused foreground start,
        // turns into false instead of crashing.
        return runCatching {
            if (active) {
                // The listener is stored before the start, so it is already in place when a stop
                // intent can first arrive.
                BackgroundPlaybackService.stopListener = onStopRequested
                context.startForegroundService(intent)
            } else {
                context.stopService(intent)
            }
        }.isSuccess
    }
}

/** Posts the playback notification, whose stop action ends playback through the listener. */
class BackgroundPlaybackService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action comes back to this same service as a start command. This branch posts no
        // notification; it only calls the listener and ends the service.
        if (intent?.action == ACTION_STOP) {
            stopListener?.invoke()
            stopSelf()
            return START_NOT_STICKY
        }
        // Creating a channel whose id already exists keeps that channel, so this can run on every
        // start.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.background_playback_channel), NotificationManager.IMPORTANCE_LOW).apply {
                description = getString(R.string.background_playback_channel_description)
            },
        )
        // Request code 0 with the same explicit intent yields one reusable stop intent.
        // FLAG_IMMUTABLE is mandatory for PendingIntents on recent Android releases.
        val stop = PendingIntent.getService(
            this, 0, Intent(this, BackgroundPlaybackService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.background_playback_title))
            .setContentText(getString(R.string.background_playback_text))
            .setOngoing(true)
            .addAction(Notification.Action.Builder(Icon.createWithResource(this, R.mipmap.ic_launcher), getString(R.string.stop_playback), stop).build())
            .build()
        // From API 29 the three-argument overload exists and names the media playback service
        // type. Older releases only take the id and the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it, and it
        // holds no playback of its own to resume.
        return START_NOT_STICKY
    }

    companion object {
        const val CHANNEL_ID = "background_playback"
        const val NOTIFICATION_ID = 1
        const val ACTION_STOP = "com.evsatra.operonsplicer.action.STOP_PLAYBACK"

        /** Set by the controller; the notification's stop action calls it on the main thread. */
        @Volatile
        var stopListener: (() -> Unit)? = null
    }
}
