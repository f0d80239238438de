package com.crm.phonebridge

import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountCookiesTest {
    private val origin = AccountSession.ORIGIN.toHttpUrl()
    private val session = "0123456789abcdef".repeat(4)

    private fun cookie(value: String, attributes: String = "; Path=/; Secure; HttpOnly") =
        Cookie.parse(origin, "chatlogist_session_v2=$value$attributes")!!

    @Test
    fun onlyTheBridgeHostOverHttpsOnPort443IsTrusted() {
        val jar = AccountCookies()
        for (url in listOf("https://other.example/", "http://api.phone-sync.example/", "https://api.phone-sync.example:8443/")) {
            jar.saveFromResponse(url.toHttpUrl(), listOf(cookie(session)))
        }
        jar.saveFromResponse(origin, listOf(cookie(session, "; Path=/; Secure")))
        assertFalse(jar.hasSession())
        jar.saveFromResponse(origin, listOf(cookie(session)))
        assertTrue(jar.hasSession())
        assertTrue(jar.loadForRequest("https://api.phone-sync.example:8443/".toHttpUrl()).isEmpty())
        assertTrue(AccountCookies(jar.serialized()).hasSession())
    }

    @Test
    fun anExpiredCookieDeletesTheStoredOne() {
        val jar = AccountCookies()
        jar.saveFromResponse(origin, listOf(cookie(session)))
        jar.saveFromResponse(origin, listOf(cookie(session, "; Path=/; Secure; HttpOnly; Max-Age=0")))
        assertFalse(jar.hasSession())
        assertEquals(0, jar.serialized().length())
    }

    @Test
    fun onlyA64HexSessionCounts() {
        for (value in listOf(session.uppercase(), session.drop(1), session.replace('a', 'g'))) {
            assertFalse(value, AccountCookies().apply { saveFromResponse(origin, listOf(cookie(value))) }.hasSession())
        }
    }
}
