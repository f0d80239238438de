package com.crm.phonebridge

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat

/** One active SIM: its subscription id and its 1-based slot, as CallReceiver reports slots. */
data class SimCard(val subscription: Int, val slot: Int)

object PhoneData {
    fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** The active SIMs; none while READ_PHONE_STATE is not granted. */
    fun sims(context: Context): List<SimCard> {
        if (!granted(context, Manifest.permission.READ_PHONE_STATE)) return emptyList()
        val manager = context.getSystemService(SubscriptionManager::class.java)
        return manager.activeSubscriptionInfoList.orEmpty().map { SimCard(it.subscriptionId, it.simSlotIndex + 1) }
    }
}
