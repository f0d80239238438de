/*
 * Keeps one OkHttp WebSocket to a bridge server open while started, and treats it as usable only
 * after the server sends a BRIDGE_READY message whose userId matches the local account. Every
 * listener callback is re-posted to the handler and dropped unless its socket and generation are
 * still current. Each failure or close goes through invalidate() and may schedule a reconnect with
 * growing delays.
 */
package com.crm.phonebridge

import android.os.Handler
import android.os.Looper
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** Maintains one authenticated bridge connection and hides WebSocket/handshake details. */
class BridgeConnection(
    private val factory: WebSocket.Factory,
    private val request: () -> Request?,
    private val accountId: () -> Long,
    private val onState: (Boolean, String) -> Unit,
    private val onReady: () -> Unit,
    private val onCommand: (String) -> Unit,
    private val handler: Handler = Handler(Looper.getMainLooper()),
) {
    @Volatile private var socket: WebSocket? = null
    @Volatile private var ready = false
    private var running = false
    /**
     * Bumped by every invalidate(); each connect() captures it, so late events and timeouts from a
     * replaced socket are ignored.
     */
    private var generation = 0
    /**
     * Doubles after each scheduled retry up to 30 s (2, 4, 8, 16, 30 s) and returns to 2 s after a
     * completed handshake.
     */
    private var retryDelay = 2_000L
    private var handshake: Runnable? = null
    private val retry = Runnable { connect() }

    fun start() {
        if (running) return
        running = true
        connect()
    }

    fun stop() {
        running = false
        invalidate()
    }

    /**
     * Returns false before the handshake completes or with no socket; otherwise it returns
     * OkHttp's result, which is false once the socket is closing or its outgoing queue is full.
     */
    fun send(payload: String): Boolean {
        val current = socket ?: return false
        return ready && current.send(payload)
    }

    private fun invalidate() {
        generation++
        ready = false
        handler.removeCallbacks(retry)
        handshake?.let { handler.removeCallbacks(it) }
        handshake = null
        // The field is cleared before cancel(), so callbacks caused by the cancel fail the socket
        // identity check.
        val previous = socket
        socket = null
        previous?.cancel()
    }

    private fun fail(message: String, retryable: Boolean) {
        invalidate()
        onState(false, message)
        // After a failure that is not retried, running stays true, so start() returns early and
        // only stop() followed by start() reconnects.
        if (running && retryable) {
            handler.postDelayed(retry, retryDelay)
            retryDelay = (retryDelay * 2).coerceAtMost(30_000L)
        }
    }

    private fun connect() {
        if (!running) return
        invalidate()
        // A null request is reported as an expired session and is not retried.
        val outgoing = request() ?: return fail("Сессия истекла. Войдите заново", false)
        val own = generation
        onState(false, "Подключение к серверу…")
        socket = factory.newWebSocket(outgoing, object : WebSocketListener() {
            // Runs the action on the handler only while this socket is still the active one.
            private fun current(ws: WebSocket, action: () -> Unit) {
                handler.post {
                    if (running && own == generation && socket === ws) action()
                }
            }
            override fun onOpen(webSocket: WebSocket, response: Response) = current(webSocket) {
                // If no BRIDGE_READY arrives within 12 s of opening, the attempt fails and is
                // retried.
                val task = Runnable { if (running && own == generation && !ready) fail("Сервер не подтвердил подключение. Повторяем…", true) }
                handler.postDelayed(task, 12_000L)
                handshake = task
            }
            override fun onMessage(webSocket: WebSocket, text: String) = current(webSocket) {
                val message = try { JSONObject(text) } catch (e: Exception) { return@current }
                // Text that is not valid JSON is dropped, and commands that arrive before the
                // handshake are discarded.
                if (message.optString("type") == "BRIDGE_READY") {
                    // optLong gives 0 for a missing userId, and that never matches a valid
                    // positive account, so the failure is permanent.
                    if (message.optLong("userId") != accountId() || accountId() <= 0) {
                        fail("Аккаунт телефона не совпадает с аккаунтом шлюза", false)
                    } else if (!ready) {
                        handshake?.let { handler.removeCallbacks(it) }
                        handshake = null
                        ready = true
                        retryDelay = 2_000L
                        onState(true, "Сервер подключён")
                        onReady()
                    }
                } else if (ready) onCommand(text)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = current(webSocket) {
                // A 401 or 403 status or the OWNER_NOT_CONFIGURED header stops retries; other
                // failures, including network errors without a response, are retried.
                val permanent = response?.code in listOf(401, 403) || response?.header("X-Bridge-Error") == "OWNER_NOT_CONFIGURED"
                fail(when {
                    response?.code == 401 -> "Сессия истекла. Войдите заново"
                    response?.code == 403 -> "Этот аккаунт не подключён к шлюзу"
                    response?.header("X-Bridge-Error") == "OWNER_NOT_CONFIGURED" -> "На сервере требуется настройка аккаунта"
                    response?.code in listOf(502, 503, 504) -> "Проверка аккаунта временно недоступна. Повторяем…"
                    else -> "Нет связи с сервером. Повторяем…"
                }, !permanent)
            }
            // Echoing the close completes the closing handshake. A close without a status code is
            // reported as 1005, which may not be sent, so it is answered with 1000.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = current(webSocket) { webSocket.close(if (code == 1005) 1000 else code, reason) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = current(webSocket) {
                fail(when (code) {
                    4001 -> "Сессия истекла. Войдите заново"
                    4003 -> "Этот аккаунт не подключён к шлюзу"
                    1009 -> "История слишком велика для передачи. Требуется обновление шлюза"
                    1013 -> "Проверка аккаунта временно недоступна. Повторяем…"
                    4000 -> "К шлюзу подключён другой телефон. Подключите передачу заново при необходимости"
                    else -> "Связь прервалась. Подключаемся снова…"
                }, code !in listOf(4000, 4001, 4003, 1009))
            }
        })
    }
}
