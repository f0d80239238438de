/*
 * Keeps at most one cookie for each of two session cookie names for the bridge origin, and lets
 * them be saved to and restored from a JSON array of cookie strings. Incoming cookies pass the
 * trusted-host check and a name, httpOnly, path and origin filter, then are stored as rebuilt
 * copies. Reads and writes of the list lock on the instance.
 */
package com.crm.phonebridge

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray

class AccountCookies(serialized: JSONArray = JSONArray()) : CookieJar {
    private val cookies = mutableListOf<Cookie>()

    init {
        for (index in 0 until serialized.length()) {
            // Restored strings go through saveFromResponse so they face the same filters;
            // unparseable entries are skipped.
            Cookie.parse(AccountSession.ORIGIN.toHttpUrl(), serialized.getString(index))?.let { parsed ->
                saveFromResponse(AccountSession.ORIGIN.toHttpUrl(), listOf(parsed))
            }
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, list: List<Cookie>) {
        if (!trusted(url)) return
        list.filter {
            it.name in setOf("chatlogist_session_v2", "chatlogist_auth_attempt") &&
                it.httpOnly &&
                it.path == "/" &&
                it.matches(AccountSession.ORIGIN.toHttpUrl())
        }.forEach { cookie ->
            this.cookies.removeAll { it.name == cookie.name }
            // The same-named cookie was already removed, so an expired incoming cookie clears the
            // stored one instead of being kept.
            if (cookie.expiresAt > System.currentTimeMillis()) {
                this.cookies += Cookie.Builder()
                    .name(cookie.name)
                    .value(cookie.value)
                    .hostOnlyDomain(url.host)
                    .path("/")
                    .secure()
                    .httpOnly()
                    .expiresAt(cookie.expiresAt)
                    .build()
            }
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        if (!trusted(url)) emptyList() else cookies.filter {
            // Expired cookies stay in the list and are only filtered out here.
            it.expiresAt > System.currentTimeMillis() && it.matches(url)
        }

    @Synchronized
    fun serialized(): JSONArray = JSONArray(cookies.map { it.toString() })

    fun hasSession(): Boolean = loadForRequest(AccountSession.ORIGIN.toHttpUrl()).any {
        // Requires a value of exactly 64 lowercase hex characters.
        it.name == "chatlogist_session_v2" && it.value.matches(Regex("[a-f0-9]{64}"))
    }

    // Only the bridge host over HTTPS on the default port may send or receive cookies.
    private fun trusted(url: HttpUrl): Boolean =
        url.isHttps && url.host == "api.phone-sync.example" && url.port == 443
}
