package com.crm.phonebridge

import android.os.Looper
import com.crm.phonebridge.stubs.CrmServer
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the paused main looper, while real time passes for the server calls, until [done] holds. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Lets one poll interval of the sign-in pass. */
fun nextPoll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))

/** Drops the in-memory session as a new process would; the next init reads the vault again. */
fun restartSession() {
    AccountSession.onChange = null
    AccountSession.cancel()
    AccountSession::class.java.getDeclaredField("vault").apply { isAccessible = true }.set(AccountSession, null)
}

/** Signs in through Telegram as the user would: the code goes to the bot, then polling ends it. */
fun signIn(server: CrmServer) {
    AccountSession.init(RuntimeEnvironment.getApplication())
    AccountSession.start("telegram")
    waitFor("the code") { AccountSession.code.isNotEmpty() }
    check(server.botReceives("telegram", AccountSession.message()))
    nextPoll()
    waitFor("sign-in") { AccountSession.signedIn() }
}

/** A Robolectric test against a fresh stand-in server, with the session as a new process has it. */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {
    protected val server = CrmServer(42, "Анна")
    protected val app = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        restartSession()
        server.start()
    }

    @After
    fun stopServer() = server.shutdown()
}
