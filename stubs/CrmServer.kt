/*
 * Stand-in for the CRM server, which cannot be had here. It is not the real server: it does what
 * the app's AccountSession, BridgeConnection, BridgeService and LocalSmsSender send and expect,
 * written from their code. It serves HTTPS as api.phone-sync.example:443 on 127.0.0.1 (the JVM
 * maps that name through test-hosts) with a certificate from its own root, which it makes the
 * JVM's trust store: the messenger sign-in with its cookies, the messenger bots that receive the
 * user's code, /api/user/me, logout, and the phone bridge WebSocket.
 */
package com.crm.phonebridge.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

/** One CRM account ([userId], [userName]) that phones sign in to and bridge for. */
class CrmServer(private val userId: Long, private val userName: String) {
    private class Challenge(val provider: String, val token: String, val attempt: String, val expiresAt: Instant) {
        @Volatile var status = "pending"
    }

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private val phones = CopyOnWriteArrayList<WebSocket>()

    /** Each login step by its provider ("telegram_start", …) and each other path, in order. */
    val calls = CopyOnWriteArrayList<String>()

    /** Every message that a phone sent over the bridge. */
    val fromPhone = CopyOnWriteArrayList<JSONObject>()

    /** How long a new sign-in code stays valid. */
    var codeLifetime: Duration = Duration.ofMinutes(5)

    fun start() {
        server.useHttps(tls.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    fun shutdown() = server.shutdown()

    /** The [provider]'s bot receives [text] from a user; a pending, unexpired code in it is confirmed. */
    fun botReceives(provider: String, text: String): Boolean {
        val challenge = challenges.values.firstOrNull {
            it.provider == provider && it.status == "pending" && Instant.now() < it.expiresAt && text.contains(it.token)
        } ?: return false
        challenge.status = "confirmed"
        return true
    }

    /** Sends [command] to every connected phone. */
    fun command(command: JSONObject) = phones.forEach { it.send(command.toString()) }

    /** Ends every session; connected phones are closed with 4001. */
    fun expireSessions() {
        sessions.clear()
        phones.forEach { it.close(4001, "session expired") }
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val session = cookie(request, "chatlogist_session_v2")?.takeIf { it in sessions }
        if (path == "/api/auth/login" && request.method == "POST") return login(request)
        calls += path
        return when {
            path == "/api/user/me" && session != null -> json(JSONObject().put("id", userId).put("name", userName))
            path == "/api/auth/logout" && request.method == "POST" -> {
                session?.let(sessions::remove)
                json(JSONObject().put("ok", true))
            }
            path == "/bridge/api/mobile/ws" && session != null -> MockResponse().withWebSocketUpgrade(bridge)
            path == "/api/user/me" || path == "/bridge/api/mobile/ws" -> error(401, "Not signed in")
            else -> error(404, "Not found")
        }
    }

    private fun login(request: RecordedRequest): MockResponse {
        val body = JSONObject(request.body.readUtf8())
        val name = body.optString("provider")
        calls += name
        val provider = name.substringBefore('_')
        val step = name.substringAfter('_')
        if (provider !in setOf("telegram", "whatsapp")) return error(400, "Unknown provider")
        if (step == "start") {
            val attempt = hex(32)
            val challenge = Challenge(provider, "%06d".format(random.nextInt(1_000_000)), attempt, Instant.now().plus(codeLifetime))
            val id = hex(16)
            challenges[id] = challenge
            return json(JSONObject().put("challengeId", id).put("token", challenge.token).put("expiresAt", challenge.expiresAt.toString()))
                .addHeader("Set-Cookie", "chatlogist_auth_attempt=$attempt; Path=/; Secure; HttpOnly; Max-Age=${codeLifetime.seconds}")
        }
        // Only the browser that started a challenge, holding its attempt cookie, may go on with it.
        val challenge = challenges[body.optString("challengeId")]
            ?.takeIf { it.provider == provider && it.attempt == cookie(request, "chatlogist_auth_attempt") }
            ?: return error(404, "Sign-in attempt not found")
        if (challenge.status == "pending" && Instant.now() >= challenge.expiresAt) challenge.status = "expired"
        return when (step) {
            "poll" -> json(JSONObject().put("status", challenge.status))
            "exchange" -> {
                if (challenge.status != "confirmed") return error(409, "Sign-in is not confirmed")
                challenge.status = "consumed"
                val session = hex(32)
                sessions += session
                json(JSONObject().put("ok", true)).addHeader("Set-Cookie", "chatlogist_session_v2=$session; Path=/; Secure; HttpOnly")
            }
            "cancel" -> {
                if (challenge.status == "pending" || challenge.status == "confirmed") challenge.status = "cancelled"
                json(JSONObject().put("status", challenge.status))
            }
            else -> error(400, "Unknown step")
        }
    }

    private val bridge = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            phones += webSocket
            webSocket.send(JSONObject().put("type", "BRIDGE_READY").put("userId", userId).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            fromPhone += JSONObject(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            phones -= webSocket
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            phones -= webSocket
        }
    }

    private fun cookie(request: RecordedRequest, name: String): String? =
        request.headers.values("Cookie").flatMap { it.split(";") }.map { it.trim() }
            .firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    private fun hex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(status: Int, message: String) = json(JSONObject().put("error", message)).setResponseCode(status)

    companion object {
        private val tls: HandshakeCertificates by lazy {
            val root = HeldCertificate.Builder().certificateAuthority(0).build()
            val host = HeldCertificate.Builder().addSubjectAlternativeName("api.phone-sync.example").signedBy(root).build()
            val roots = File(System.getProperty("java.io.tmpdir"), "crm-stand-in-roots.p12")
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("root", root.certificate) }
            roots.outputStream().use { store.store(it, "changeit".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", roots.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            HandshakeCertificates.Builder().heldCertificate(host, root.certificate).build()
        }
    }
}
