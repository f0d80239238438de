package com.crm.phonebridge

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.util.UUID

object LocalSmsSender {
    fun send(context: Context, number: String, text: String, sim: SimCard, changed: (String) -> Unit) {
        // Requires an optional leading plus with 3 to 15 digits, and non-blank text of at most
        // 4000 characters, or throws IllegalArgumentException before anything is sent.
        require(number.matches(Regex("\\+?[0-9]{3,15}")) && text.isNotBlank() && text.length <= 4000)
        check(PhoneData.granted(context, Manifest.permission.SEND_SMS))
        val ctx = context.applicationContext
        val sims = PhoneData.sims(ctx)
        // The given SIM must match a currently listed card by both subscription and slot.
        check(sims.any { it.subscription == sim.subscription && it.slot == sim.slot })
        val manager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ctx.getSystemService(SmsManager::class.java).createForSubscriptionId(sim.subscription)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getSmsManagerForSubscriptionId(sim.subscription)
        }
        val parts = manager.divideMessage(text)
        val id = UUID.randomUUID().toString()
        // A fresh UUID makes the broadcast action unique to this send, so parallel sends never
        // count each other's confirmations; the same id is reported as commandId.
        val action = ctx.packageName + ".LOCAL_SMS." + id
        val main = Handler(Looper.getMainLooper())
        var done = false
        val received = mutableSetOf<Int>()
        lateinit var receiver: BroadcastReceiver

        fun finish(status: String) {
            // Only the first outcome counts: all parts sent, a failure, the timeout or a thrown
            // send; later calls return here.
            if (done) return
            done = true
            try {
                ctx.unregisterReceiver(receiver)
            } catch (e: Exception) {
            }
            val event = JSONObject()
                .put("type", "SMS_STATUS")
                .put("commandId", id)
                .put("number", number)
                .put("text", text)
                .put("simSlot", sim.slot)
                .put("status", status)
                .put("timestamp", System.currentTimeMillis())
            // The event is always stored locally, but it goes to the bridge service only while
            // account sharing is on.
            LocalHistory(ctx).use { it.add(event) }
            if (AccountSession.sharing(ctx)) BridgeService.instance?.sendPayload(event)
            changed(status)
        }

        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != action || done) return
                if (resultCode != Activity.RESULT_OK) return finish("failed")
                // Indices go into a set, so a repeated confirmation counts once; a three-part
                // message needs 0, 1 and 2 before "sent".
                received += intent.getIntExtra("part", -1)
                if (received.size == parts.size) finish("sent")
            }
        }
        // Registered before sending so no confirmation arrives unheard.
        ContextCompat.registerReceiver(ctx, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Reports "unknown" if not all parts are confirmed within two minutes
        main.postDelayed({ finish("unknown") }, 120000)
        try {
            // Each part's request code is its index, keeping the PendingIntents distinct so each
            // carries its own "part" extra.
            val sent = parts.indices.mapTo(ArrayList()) { index ->
                PendingIntent.getBroadcast(
                    ctx,
                    index,
                    Intent(action).setPackage(ctx.packageName).putExtra("part", index),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
            // No delivery intents are passed, so the status reflects sending only, not delivery.
            manager.sendMultipartTextMessage(number, null, parts, sent, null)
        } catch (e: Exception) {
            finish("failed")
        }
    }
}
