/*
 * Turns telephony broadcasts into call events for BridgeService. onReceive drops everything unless
 * AccountSession.sharing allows it, resolves the SIM with getSimInfo, then either records an
 * outgoing call directly or maps a phone-state string to a state constant for handleStateChange.
 * The call id, number, SIM and start time live in companion fields, so they persist across
 * receiver instances in the same process. This lets the outgoing, ringing, off-hook and idle
 * events of one call share a single id. Each event is built as JSON and handed to BridgeService by
 * notifyService.
 */
package com.crm.phonebridge

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import org.json.JSONObject

class CallReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "CallReceiver"
        
        // Хранение данных текущего активного вызова
        private var activeCallId: String? = null
        private var activeNumber: String? = null
        private var callStartTime: Long = 0
        /**
         * Starts at IDLE, so a first IDLE broadcast counts as no change and sends nothing.
         */
        private var lastState: Int = TelephonyManager.CALL_STATE_IDLE
        private var activeSimSlot: Int = 1
        private var activeSimName: String = "SIM 1"

        /**
         * Returns false once IDLE has cleared activeCallId, whatever id is passed.
         */
        fun isCurrentCall(id: String): Boolean {
            return activeCallId == id
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // While sharing is off, nothing is sent and the companion state is not updated either.
        if (!AccountSession.sharing(context)) return
        val action = intent.action ?: return
        // The SIM is resolved before the action is checked, so it is read for both handled
        // actions.
        val simInfo = getSimInfo(context, intent)

        // 1. Захват исходящих
        if (action == Intent.ACTION_NEW_OUTGOING_CALL) {
            val outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER) ?: "unknown"
            activeNumber = outgoingNumber
            // The id is "out_" plus epoch milliseconds. lastState is left alone here, so the
            // OFFHOOK that follows still counts as a change from IDLE and reuses this id, number
            // and SIM.
            activeCallId = "out_${System.currentTimeMillis()}"
            activeSimSlot = simInfo.first
            activeSimName = simInfo.second
            
            Log.d(TAG, "Исходящий звонок на: $outgoingNumber через $activeSimName")
            
            val payload = JSONObject().apply {
                put("type", "CALL_OUTGOING")
                put("callId", activeCallId)
                put("number", outgoingNumber)
                put("simSlot", activeSimSlot)
                put("simName", activeSimName)
                put("timestamp", System.currentTimeMillis())
            }
            notifyService(context, payload)
            return
        }

        // 2. Захват состояния звонка
        if (action == TelephonyManager.ACTION_PHONE_STATE_CHANGED) {
            // A state broadcast without a state extra is ignored.
            val stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
            // From API 29 an app holding READ_CALL_LOG gets each state twice, in either order, and
            // only one copy holds EXTRA_INCOMING_NUMBER (empty for a hidden number); the other is
            // skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) &&
                PhoneData.granted(context, Manifest.permission.READ_CALL_LOG)) return
            // The broadcast number wins if non-empty; otherwise the number saved for the active
            // call is used, then "unknown". A hidden caller's empty extra therefore never becomes
            // the number.
            val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)?.ifEmpty { null } ?: activeNumber ?: "unknown"

            // Unknown state strings end handling without touching any stored state.
            val currentState = when (stateStr) {
                TelephonyManager.EXTRA_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
                TelephonyManager.EXTRA_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
                TelephonyManager.EXTRA_STATE_IDLE -> TelephonyManager.CALL_STATE_IDLE
                else -> return
            }

            // Обрабатываем смену состояния
            handleStateChange(context, currentState, number, simInfo)
        }
    }

    private fun handleStateChange(context: Context, newState: Int, number: String, simInfo: Pair<Int, String>) {
        // Duplicate broadcasts of the current state are skipped here.
        if (newState == lastState) return

        when (newState) {
            TelephonyManager.CALL_STATE_RINGING -> {
                // Входящий звонок звонит (телефон звонит)
                activeNumber = number
                // Ringing always starts a new "in_" id, replacing any id already held, including
                // while another call is off-hook.
                activeCallId = "in_${System.currentTimeMillis()}"
                activeSimSlot = simInfo.first
                activeSimName = simInfo.second
                Log.d(TAG, "📞 Входящий звонок от: $number на $activeSimName (CallID: $activeCallId)")
                
                val payload = JSONObject().apply {
                    put("type", "CALL_INCOMING")
                    put("callId", activeCallId)
                    put("number", number)
                    put("simSlot", activeSimSlot)
                    put("simName", activeSimName)
                    put("timestamp", System.currentTimeMillis())
                }
                notifyService(context, payload)
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                // Идет разговор (трубка снята или звонок принят)
                callStartTime = System.currentTimeMillis()
                // Outgoing and ringing calls already hold an "out_" or "in_" id and their SIM. Only a
                // call first seen at off-hook gets a "call_" id and its SIM here.
                if (activeCallId == null) {
                    // A "call_" id reuses the off-hook time, so its timestamp field and id carry
                    // the same milliseconds.
                    activeCallId = "call_$callStartTime"
                    activeSimSlot = simInfo.first
                    activeSimName = simInfo.second
                }
                Log.d(TAG, "🟢 Разговор начался: $number через $activeSimName (CallID: $activeCallId)")
                
                val payload = JSONObject().apply {
                    put("type", "CALL_STARTED")
                    put("callId", activeCallId)
                    // The number saved at outgoing or ringing time takes precedence over the one
                    // in this broadcast.
                    put("number", activeNumber ?: number)
                    put("simSlot", activeSimSlot)
                    put("simName", activeSimName)
                    put("timestamp", callStartTime)
                }
                notifyService(context, payload)
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                // Разговор закончен (трубка положена)
                val duration = if (callStartTime > 0) (System.currentTimeMillis() - callStartTime) / 1000 else 0L
                // Only off-hook decides this; an outgoing call goes off-hook when dialing, so it
                // is true even if nobody answers.
                val wasAnswered = callStartTime > 0
                
                Log.d(TAG, "⏹ Звонок завершен: $number на $activeSimName, Длительность: ${duration}с, Отвечен: $wasAnswered")
                
                val payload = JSONObject().apply {
                    put("type", "CALL_ENDED")
                    put("callId", activeCallId)
                    put("number", activeNumber ?: number)
                    put("simSlot", activeSimSlot)
                    put("simName", activeSimName)
                    put("duration", duration)
                    put("wasAnswered", wasAnswered)
                    put("timestamp", System.currentTimeMillis())
                }
                notifyService(context, payload)
                
                // Сброс данных вызова
                callStartTime = 0
                // Clearing the id lets the next call first seen at off-hook get a fresh "call_"
                // id. SIM slot and name are kept until the next call overwrites them.
                activeCallId = null
                activeNumber = null
            }
        }

        // Recorded after the branch so that the next broadcast of the same state is skipped.
        lastState = newState
    }

    private fun notifyService(context: Context, payload: JSONObject) {
        // The payload travels as a JSON string under "payload", with the action that BridgeService
        // can match on.
        val serviceIntent = Intent(context, BridgeService::class.java).apply {
            action = "com.crm.phonebridge.CALL_EVENT"
            putExtra("payload", payload.toString())
        }
        try {
            // From API 26 a foreground start is used, and the service is then expected to call
            // startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка отправки события в BridgeService: $e")
        }
    }

    private fun getSimInfo(context: Context, intent: Intent): Pair<Int, String> {
        // -1 marks both values as unknown.
        var simSlot = -1
        var subscriptionId = -1
        
        if (intent.hasExtra("subscription")) subscriptionId = intent.getIntExtra("subscription", -1)
        
        // The slot extras are checked in this order, and the first one present wins.
        if (intent.hasExtra("android.telephony.extra.SLOT_INDEX")) {
            simSlot = intent.getIntExtra("android.telephony.extra.SLOT_INDEX", -1)
        } else if (intent.hasExtra("simSlot")) {
            simSlot = intent.getIntExtra("simSlot", -1)
        } else if (intent.hasExtra("slot")) {
            simSlot = intent.getIntExtra("slot", -1)
        }

        try {
            // Without READ_PHONE_STATE the subscription list is not read and the result comes from
            // the extras alone.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
                val subList = subscriptionManager.activeSubscriptionInfoList
                if (!subList.isNullOrEmpty()) {
                    // Matches by subscription id or slot index. Failing that, it takes the list
                    // position equal to the slot if in range, else the first entry. With slot 1,
                    // no matching simSlotIndex and two entries, subList[1] is used.
                    val info = subList.find { it.subscriptionId == subscriptionId || (simSlot >= 0 && it.simSlotIndex == simSlot) }
                        ?: if (simSlot >= 0 && simSlot < subList.size) subList[simSlot] else subList[0]
                    
                    // Slot indexes are 0-based, so slot 0 becomes 1 and the name reads like "SIM 1
                    // (name)".
                    val slotIndex = info.simSlotIndex + 1
                    val displayName = info.displayName ?: info.carrierName ?: "SIM $slotIndex"
                    return Pair(slotIndex, "SIM $slotIndex ($displayName)")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Ошибка чтения SubscriptionManager в CallReceiver: $e")
        }

        // Used when the list is unavailable: slot 0 gives 1, and an unknown slot also gives 1.
        val finalSlot = if (simSlot >= 0) simSlot + 1 else 1
        return Pair(finalSlot, "SIM $finalSlot")
    }
}
