package com.crm.phonebridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import okhttp3.Request
import org.json.JSONObject

/**
 * Foreground service that keeps the bridge connection while sharing is on, reports call events
 * and runs the server's SMS commands.
 */
class BridgeService : Service() {
    companion object {
        private const val TAG = "BridgeService"
        private const val CHANNEL = "bridge"
        var instance: BridgeService? = null
    }

    private lateinit var connection: BridgeConnection

    override fun onCreate() {
        super.onCreate()
        AccountSession.init(this)
        instance = this
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        connection = BridgeConnection(
            factory = AccountSession.client(),
            request = {
                if (AccountSession.signedIn()) Request.Builder().url(AccountSession.ORIGIN + "/bridge/api/mobile/ws").build() else null
            },
            accountId = { AccountSession.profile.optLong("id") },
            onState = { _, text -> getSystemService(NotificationManager::class.java).notify(1, notification(text)) },
            onReady = {
                val events = LocalHistory(this).use { it.events() }
                sendPayload(JSONObject().put("type", "HISTORY").put("events", events))
            },
            onCommand = ::runCommand,
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started with startForegroundService must call startForeground, even to stop.
        startForeground(1, notification("Подключение к серверу…"))
        if (!AccountSession.sharing(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        connection.start()
        if (intent?.action == "com.crm.phonebridge.CALL_EVENT") {
            intent.getStringExtra("payload")?.let { payload ->
                val event = JSONObject(payload)
                LocalHistory(this).use { it.add(event) }
                sendPayload(event)
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        connection.stop()
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    fun sendPayload(event: JSONObject) {
        connection.send(event.toString())
    }

    private fun runCommand(text: String) {
        val command = JSONObject(text)
        if (command.optString("type") != "SEND_SMS") return
        val slot = command.optInt("simSlot", 1)
        try {
            val sim = PhoneData.sims(this).first { it.slot == slot }
            LocalSmsSender.send(this, command.getString("number"), command.getString("text"), sim) { status ->
                Log.d(TAG, "SMS ${command.getString("number")}: $status")
            }
        } catch (e: Exception) {
            Log.w(TAG, "SMS command refused: $e")
        }
    }

    private fun notification(text: String): Notification = Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_chatlogist)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(text)
        .setOngoing(true)
        .build()
}
