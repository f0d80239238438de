package com.crm.phonebridge

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest : StandInTest() {
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.status() = findViewById<TextView>(R.id.tvStatus).text.toString()

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun MainActivity.startTelegramSignIn() {
        click(R.id.btnTelegram)
        waitFor("the code") { AccountSession.code.isNotEmpty() }
        assertTrue(status().contains(AccountSession.code))
    }

    @Test
    fun signsInThroughTelegram() {
        val activity = launch()
        activity.startTelegramSignIn()
        activity.click(R.id.btnOpenMessenger)
        val messenger = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, messenger.action)
        assertEquals("t.me", messenger.data!!.host)
        assertTrue(server.botReceives("telegram", messenger.data!!.getQueryParameter("text")!!))
        nextPoll()
        waitFor("sign-in") { activity.status().startsWith("Вход выполнен: Анна") }
        assertEquals(42, SessionVault(app).read().getJSONObject("profile").getLong("id"))
        assertEquals(listOf("telegram_start", "telegram_poll", "telegram_exchange", "/api/user/me"), server.calls)
    }

    @Test
    fun aWrongCodeLeavesTheSignInPendingUntilItExpires() {
        server.codeLifetime = Duration.ofSeconds(2)
        val activity = launch()
        activity.startTelegramSignIn()
        assertFalse(server.botReceives("telegram", "Код: 12345"))
        nextPoll()
        waitFor("a poll") { "telegram_poll" in server.calls }
        Thread.sleep(2000)
        waitFor("the expiry") { activity.status().contains("Время ожидания истекло. Начните вход заново.") }
        waitFor("the cancel") { "telegram_cancel" in server.calls }
        assertFalse(AccountSession.signedIn())
    }

    @Test
    fun cancelTellsTheServerAndClearsTheCode() {
        val activity = launch()
        activity.startTelegramSignIn()
        val code = AccountSession.code
        activity.click(R.id.btnCancel)
        assertFalse(activity.status().contains(code))
        waitFor("the cancel") { "telegram_cancel" in server.calls }
    }

    @Test
    fun theSessionSurvivesARestart() {
        signIn(server)
        restartSession()
        assertTrue(launch().status().startsWith("Вход выполнен: Анна"))
        assertTrue(AccountSession.signedIn())
    }

    @Test
    fun signOutWipesSessionHistoryAndSharing() {
        signIn(server)
        val activity = launch()
        activity.click(R.id.btnSaveAndStart)
        assertTrue(AccountSession.sharing(app))
        LocalHistory(app).use { it.add(JSONObject().put("type", "CALL_ENDED")) }
        activity.click(R.id.btnLogout)
        assertEquals(BridgeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(0, SessionVault(app).read().length())
        LocalHistory(app).use { assertEquals(0, it.events().length()) }
        assertFalse(AccountSession.sharing(app))
        waitFor("the server logout") { "/api/auth/logout" in server.calls }
        assertEquals("Вход не выполнен\nПередача выключена", activity.status())
    }

    @Test
    fun aFailedServerLogoutIsReported() {
        signIn(server)
        val activity = launch()
        server.shutdown()
        activity.click(R.id.btnLogout)
        waitFor("the error") { activity.status().contains("Серверный выход не подтверждён") }
        assertFalse(AccountSession.signedIn())
    }

    @Test
    fun shortcutsOpenPermissionsAndSettings() {
        val activity = launch()
        activity.click(R.id.btnGrantPermissions)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.SEND_SMS)))
        for ((button, action) in listOf(
            R.id.btnBatteryOpt to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            R.id.btnOverlayOpt to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            R.id.btnNotificationAccess to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
        )) {
            activity.click(button)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(action, intent.action)
            assertTrue(intent.dataString == "package:com.crm.phonebridge" || intent.getStringExtra(Settings.EXTRA_APP_PACKAGE) == "com.crm.phonebridge")
        }
    }

    @Test
    fun theStatusShowsALineIcon() {
        val activity = launch()
        assertEquals("Вход не выполнен\nПередача выключена", activity.status())
        val icon = (activity.findViewById<View>(R.id.tvStatus).parent as ViewGroup).getChildAt(0) as LineIcon
        val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        icon.layout(0, 0, 48, 48)
        icon.draw(Canvas(bitmap))
        assertTrue((0 until 48 * 48).any { Color.alpha(bitmap.getPixel(it % 48, it / 48)) > 0 })
    }
}
