package com.crm.phonebridge

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.View
import java.net.InetAddress
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

class BridgeServiceTest : StandInTest() {
    @Before
    fun signInFirst() = signIn(server)

    private fun events(type: String) = server.fromPhone.filter { it.optString("type").startsWith(type) }

    /** Turns sharing on from the screen and runs the service that it starts until the bridge is ready. */
    private fun startSharing(): ServiceController<BridgeService> {
        Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<View>(R.id.btnSaveAndStart).performClick()
        val service = Robolectric.buildService(BridgeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor("the history") { events("HISTORY").isNotEmpty() }
        return service
    }

    @Test
    fun sharingHandsTheHistoryToTheServerAndStops() {
        LocalHistory(app).use { it.add(JSONObject().put("type", "CALL_ENDED").put("callId", "in_1")) }
        val service = startSharing()
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertEquals("in_1", events("HISTORY").single().getJSONArray("events").getJSONObject(0).getString("callId"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnStop).performClick()
        assertEquals(BridgeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // A start while sharing is off stops the service at once.
        assertTrue(shadowOf(service.startCommand(0, 2).get()).isStoppedBySelf)
    }

    @Test
    fun callEventsReachTheServerAndTheHistory() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        val service = startSharing()
        // A call that rings on the first SIM, then one first seen at off-hook on the second.
        val states = listOf(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE)
        for ((state, slot) in states.map { it to 0 } + states.drop(1).map { it to 1 }) {
            // With READ_CALL_LOG each state comes twice, here the copy without the number first.
            for (number in listOf(null, "+79990001122")) {
                app.sendBroadcast(
                    Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("slot", slot)
                        .apply { number?.let { putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, it) } }
                )
            }
            shadowOf(Looper.getMainLooper()).idle()
            service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        }
        waitFor("the call events") { events("CALL_").size == 5 }
        val calls = events("CALL_")
        assertEquals(listOf("CALL_INCOMING", "CALL_STARTED", "CALL_ENDED", "CALL_STARTED", "CALL_ENDED"), calls.map { it.getString("type") })
        assertEquals(2, calls.map { it.getString("callId") }.toSet().size)
        assertEquals(listOf(1, 1, 1, 2, 2), calls.map { it.getInt("simSlot") })
        assertEquals(listOf("+79990001122"), calls.map { it.getString("number") }.distinct())
        val stored = LocalHistory(app).use { it.events() }
        assertEquals(calls.map { it.toString() }, (0 until stored.length()).map { stored.getJSONObject(it).toString() })
    }

    @Test
    fun anSmsCommandIsSentThroughTheNamedSimAndReported() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(
                SubscriptionInfoBuilder.newBuilder().setId(5).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo(),
            )
        )
        startSharing()
        val text = "Здравствуйте! ".repeat(20)
        server.command(JSONObject().put("type", "SEND_SMS").put("number", "+79990001122").put("text", text).put("simSlot", 2))
        val radio = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(7))
        waitFor("the SMS") { radio.lastSentMultipartTextMessageParams != null }
        val sent = radio.lastSentMultipartTextMessageParams
        assertEquals(text, sent.parts.joinToString(""))
        assertTrue(sent.parts.size > 1)
        sent.sentIntents.forEach { it.send(Activity.RESULT_OK) }
        waitFor("the status") { events("SMS_STATUS").isNotEmpty() }
        val status = events("SMS_STATUS").single()
        assertEquals("sent", status.getString("status"))
        assertEquals(2, status.getInt("simSlot"))
        assertEquals(status.toString(), LocalHistory(app).use { it.events().getJSONObject(0).toString() })
    }

    @Test
    fun aCloseWithoutAStatusCodeIsAnsweredAndRetried() {
        val raw = MockWebServer()
        raw.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(101)
                .setHeader("Connection", "Upgrade").setHeader("Upgrade", "websocket")
                .setHeader("Sec-WebSocket-Accept", "${request.getHeader("Sec-WebSocket-Key")}258EAFA5-E914-47DA-95CA-C5AB0DC85B11".encodeUtf8().sha1().base64())
                // A close frame with no status code.
                .setBody(Buffer().writeByte(0x88).writeByte(0))
        }
        raw.start(InetAddress.getByName("127.0.0.1"), 0)
        val states = mutableListOf<String>()
        val url = "http://127.0.0.1:${raw.port}/bridge/api/mobile/ws"
        BridgeConnection(OkHttpClient(), { Request.Builder().url(url).build() }, { 42 }, { _, text -> states += text }, {}, {}).start()
        waitFor("the close") { states.last() == "Связь прервалась. Подключаемся снова…" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("the retry") { raw.requestCount == 2 }
        raw.shutdown()
    }

    @Test
    fun permanentBridgeErrorsStopRetrying() {
        val states = mutableListOf<String>()
        fun connect(accountId: Long) = BridgeConnection(
            AccountSession.client(),
            { Request.Builder().url(AccountSession.ORIGIN + "/bridge/api/mobile/ws").build() },
            { accountId },
            { _, text -> states += text },
            {},
            {},
        ).apply { start() }
        fun upgrades() = server.calls.count { it == "/bridge/api/mobile/ws" }

        connect(7)
        waitFor("the account check") { states.last() == "Аккаунт телефона не совпадает с аккаунтом шлюза" }
        connect(42)
        waitFor("the bridge") { states.last() == "Сервер подключён" }
        server.expireSessions()
        waitFor("the close") { states.last() == "Сессия истекла. Войдите заново" }
        connect(42)
        waitFor("the refused upgrade") { upgrades() == 3 && states.last() == "Сессия истекла. Войдите заново" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, upgrades())
    }
}
