/*
 * Runs the sign-in flow through a messenger and keeps the signed-in session that the UI reads.
 * `start` asks the server for a challenge code, then polls every few seconds until the user
 * confirms the code in Telegram or WhatsApp. It then exchanges the challenge and fetches the user,
 * and saves the cookies and profile in the vault. Every field change is followed by `onChange`.
 * `init` must run before `start` or `logout`, because both use the lateinit vault and context. The
 * `generation` counter lets a running attempt tell whether it still owns the shared fields.
 */
package com.crm.phonebridge

import android.content.Context
import android.content.Intent
import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object AccountSession {
  const val ORIGIN = "https://api.phone-sync.example"
  const val WHATSAPP_NUMBER = "70000000000"
  const val TELEGRAM_BOT = "relayhubbot"

  /**
   * SupervisorJob keeps one failed launch from cancelling the scope. Main.immediate makes every
   * state mutation run on the main thread, while `request` hops to IO.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private lateinit var vault: SessionVault
  private var attempt: Job? = null
  /**
   * `start` and `cancel` both increment this. An attempt captures its value and touches shared
   * fields only while the two still match.
   */
  private var generation = 0
  private lateinit var context: Context

  var cookies = AccountCookies(); private set
  var profile = JSONObject(); private set
  var provider = ""; private set
  var code = ""; private set
  var expiresAt = 0L; private set
  var busy = false; private set
  var error = ""; private set
  var notice = ""; private set
  var onChange: (() -> Unit)? = null

  val loginOpen: Boolean
    get() = provider.isNotEmpty()

  fun init(ctx: Context) {
    // Repeat calls do nothing, so `sharing` can call this freely.
    if (::vault.isInitialized) return
    context = ctx.applicationContext
    vault = SessionVault(context)
    val stored = vault.read()
    cookies = AccountCookies(stored.optJSONArray("cookies") ?: JSONArray())
    profile = stored.optJSONObject("profile") ?: JSONObject()
  }

  /**
   * Both a session cookie and a positive stored user id are required.
   */
  fun signedIn() = cookies.hasSession() && profile.optLong("id") > 0

  fun client(jar: AccountCookies = cookies): OkHttpClient = OkHttpClient.Builder()
    .cookieJar(jar)
    .followRedirects(false)
    .followSslRedirects(false)
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .callTimeout(25, TimeUnit.SECONDS)
    .build()

  suspend fun request(
    path: String,
    body: JSONObject? = null,
    jar: AccountCookies = cookies
  ): JSONObject = withContext(Dispatchers.IO) {
    // Any other path throws IllegalArgumentException before a network call is made.
    require(path.startsWith("/api/") || path.startsWith("/bridge/api/mobile/"))
    val request = Request.Builder().url(ORIGIN + path)
      .header("Cache-Control", "no-store")
      .header("Accept", "application/json")
    if (body != null) request.post(body.toString().toRequestBody("application/json".toMediaType()))
    client(jar).newCall(request.build()).execute().use { response ->
      val json = try {
        JSONObject(response.body?.string().orEmpty())
      } catch (_: Exception) {
        // A body that is not JSON keeps an error status and maps anything else to 502. For
        // example, a 200 HTML page gives 502 and a 503 HTML page stays 503.
        val status = if (response.code >= 400) response.code else 502
        throw ApiProblem(status, "Сервер вернул неожиданный ответ (HTTP ${response.code}). Повторите вход через минуту.")
      }
      if (!response.isSuccessful) {
        throw ApiProblem(response.code, json.optString("error", "Сервер недоступен (${response.code})"))
      }
      json
    }
  }

  fun start(selected: String) {
    // Unknown providers and calls made while an attempt is running are ignored.
    if (selected !in listOf("telegram", "whatsapp") || busy) return
    val attemptGeneration = ++generation
    // Each attempt gets its own cookie jar, so the live session stays untouched until sign-in
    // succeeds.
    val store = AccountCookies()
    provider = selected
    busy = true
    error = ""
    notice = ""
    code = ""
    onChange?.invoke()
    attempt = scope.launch {
      var challengeId = ""
      var success = false
      try {
        val start = request(
          "/api/auth/login",
          JSONObject().put("provider", "${selected}_start"),
          store
        )
        challengeId = start.optString("challengeId")
        val token = start.optString("token")
        val serverExpiry = start.optString("expiresAt")
        if (challengeId.isBlank() || token.isBlank() || serverExpiry.isBlank()) {
          throw ApiProblem(502, "Сервер не выдал код подтверждения. Повторите вход.")
        }
        // Cancellation is checked before shared fields are written.
        ensureActive()
        expiresAt = Instant.parse(start.getString("expiresAt")).toEpochMilli()
        val bridgeCookies = store.loadForRequest(ORIGIN.toHttpUrl())
        // The server must have set this attempt cookie in the jar, or the later calls could not be
        // matched to the challenge.
        if (bridgeCookies.none { it.name == "chatlogist_auth_attempt" }) {
          throw ApiProblem(502, "Сервер не сохранил попытку входа. Повторите вход через минуту.")
        }
        code = start.getString("token")
        onChange?.invoke()

        // Poll until the user confirms the code in the messenger or it expires.
        while (true) {
          // Expiry is checked before the delay, so one final poll may land up to 2.5 s after
          // `expiresAt`.
          if (System.currentTimeMillis() >= expiresAt) {
            throw ApiProblem(408, "Время ожидания истекло. Начните вход заново.")
          }
          delay(2500)
          val poll = try {
            request(
              "/api/auth/login",
              JSONObject()
                .put("provider", "${selected}_poll")
                .put("challengeId", challengeId),
              store
            )
          } catch (failure: ApiProblem) {
            // Rate limiting and server errors wait an extra 5 s, giving 7.5 s between polls. Other
            // API errors end the attempt.
            if (failure.status == 429 || failure.status >= 500) {
              setNotice("Сервер временно недоступен. Повторяем проверку…")
              delay(5000)
              continue
            }
            throw failure
          } catch (_: IOException) {
            setNotice("Связь прервалась. Пробуем подключиться снова…")
            // Network errors retry after only the normal 2.5 s delay.
            continue
          }
          ensureActive()
          setNotice("")
          when (poll.optString("status")) {
            "pending" -> continue
            "unavailable", "expired", "consumed", "cancelled" ->
              throw ApiProblem(401, "Код больше не действует. Начните вход заново.")
            "confirmed" -> break
            else -> throw ApiProblem(502, "Сервер не подтвердил состояние входа. Попробуйте ещё раз.")
          }
        }
        // The response body is ignored. The exchange is expected to set session cookies in
        // `store`, which the check below verifies.
        request(
          "/api/auth/login",
          JSONObject().put("provider", "${selected}_exchange").put("challengeId", challengeId),
          store
        )
        ensureActive()

        val user = request("/api/user/me", null, store)
        ensureActive()
        // A failed check throws IllegalStateException. That is not an ApiProblem, so it surfaces
        // as the generic connection message.
        check(store.hasSession() && user.optLong("id") > 0)
        // If `cancel` or a newer `start` ran in the meantime, this attempt quits without writing
        // the vault.
        if (generation != attemptGeneration) throw CancellationException()
        vault.write(
          JSONObject()
            .put("cookies", store.serialized())
            .put(
              "profile",
              JSONObject()
                .put("id", user.getLong("id"))
                .put("name", user.optString("name", "Пользователь Relayhub"))
                .put("provider", selected)
            )
        )
        cookies = store
        // The profile is re-read from the vault so memory matches exactly what was stored.
        profile = vault.read().getJSONObject("profile")
        success = true
      } catch (_: CancellationException) {
      } catch (failure: Exception) {
        // A stale attempt reports nothing, because `cancel` has already reset the fields.
        if (generation == attemptGeneration) {
          error = if (failure is ApiProblem) failure.message ?: "Ошибка входа" else
            "Нет связи с Relayhub. Проверьте интернет и повторите вход."
          busy = false
          onChange?.invoke()
        }
      } finally {
        // Tell the server to drop an unfinished challenge.
        if (!success && challengeId.isNotEmpty()) {
          // NonCancellable lets the cancel request still run after `cancel()` has cancelled this
          // job.
          withContext(NonCancellable) {
            try {
              request(
                "/api/auth/login",
                JSONObject().put("provider", "${selected}_cancel").put("challengeId", challengeId),
                store
              )
            } catch (_: Exception) {
            }
          }
        }
        if (generation == attemptGeneration) {
          busy = false
          notice = ""
          // On failure, the code and provider are kept, so `loginOpen` stays true and the error is
          // shown alongside them.
          if (success) {
            code = ""
            provider = ""
          }
          onChange?.invoke()
        }
      }
    }
  }

  /**
   * Skipping unchanged values avoids a redraw on every poll.
   */
  private fun setNotice(value: String) {
    if (notice != value) {
      notice = value
      onChange?.invoke()
    }
  }

  fun cancel() {
    // Bumping the generation before cancelling makes the attempt's finally block leave the freshly
    // reset fields alone.
    generation++
    attempt?.cancel()
    busy = false
    provider = ""
    code = ""
    error = ""
    notice = ""
    onChange?.invoke()
  }

  fun message(): String = "Подтверждаю вход в Relayhub.\nКод: $code"

  fun messengerUrl(): String {
    // This may only be called once a code has been issued. Any provider other than telegram gets a
    // WhatsApp link.
    check(code.isNotEmpty())
    val text = URLEncoder.encode(message(), "UTF-8")
    return if (provider == "telegram") "https://t.me/$TELEGRAM_BOT?text=$text" else
      "https://wa.me/$WHATSAPP_NUMBER?text=$text"
  }

  fun logout() {
    cancel()
    // The old jar is captured before it is replaced, so the server logout still sends the old
    // session cookies.
    val oldCookies = cookies
    context.getSharedPreferences("ChatlogistPreferences", Context.MODE_PRIVATE)
      .edit()
      .putBoolean("sharing", false)
      .apply()
    context.stopService(Intent(context, BridgeService::class.java))
    vault.clear()
    cookies = AccountCookies()
    profile = JSONObject()
    LocalHistory(context).clear()
    onChange?.invoke()
    // Local state is already cleared; a failed server logout only reports an error.
    scope.launch {
      try {
        request("/api/auth/logout", JSONObject(), oldCookies)
      } catch (_: Exception) {
        error = "На телефоне выполнен выход. Серверный выход не подтверждён: проверьте активные сессии в основном приложении."
        onChange?.invoke()
      }
    }
  }

  fun sharing(ctx: Context): Boolean {
    // Calling `init` here lets code that never went through the sign-in screen check sharing
    // safely.
    init(ctx)
    return signedIn() && ctx.getSharedPreferences("ChatlogistPreferences", Context.MODE_PRIVATE)
      .getBoolean("sharing", false)
  }
}
