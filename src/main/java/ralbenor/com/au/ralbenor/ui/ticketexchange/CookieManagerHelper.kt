/*
 * Resets the process-wide WebView cookie store and then seeds it with an auth token cookie and a
 * consent cookie on the same fixed list of ten domains. The order inside updateCookies is clear,
 * flush, write token cookies, flush, write consent cookies, flush. Because every call starts by
 * wiping the store, the cookies left afterwards depend only on that call's arguments.
 */
package ralbenor.com.au.ralbenor.ui.ticketexchange

import android.net.Uri
import android.webkit.CookieManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Holds no state of its own; all state lives in the CookieManager singleton.
 */
object CookieManagerHelper {

    /**
     * Clears all cookies, then sets cookies on each listed domain.
     *
     * - [signInToken]: when present, sets `X-Auth-Token` on every domain
     * - [isGdprConsentRequired] + [gdprAccepted]: sets the Evidon consent cookie
     *   when both are true
     */
    fun updateCookies(signInToken: String?, isGdprConsentRequired: Boolean?, gdprAccepted: Boolean) {
        // Removes cookies for every domain, not just the listed ones, so a call with a null token
        // leaves no earlier auth cookie behind. For example, (null, false, false) ends with an
        // empty store.
        CookieManager.getInstance().removeSessionCookies(null)
        CookieManager.getInstance().removeAllCookies(null)
        // Flushing writes the cleared store to persistent storage before any new cookies are
        // added.
        CookieManager.getInstance().flush()
        // The token is URI-encoded so characters such as spaces, ';' or '=' can't split the cookie
        // string; "a b" is stored as "a%20b".
        signInToken?.let {
            CookieManager.getInstance().setCookie(".stage-au.example", "X-Auth-Token=" + Uri.encode(it))
            CookieManager.getInstance().setCookie(".stage-mobi.example", "X-Auth-Token=" + Uri.encode(it))
            CookieManager.getInstance().setCookie(".stage-net.example", "X-Auth-Token=" + Uri.encode(it))
            CookieManager.getInstance().setCookie(".stage-uk.example", "X-Auth-Token=" + Uri.encode(it))
            CookieManager.getInstance().setCookie(".stage-nz.example", "X-Auth-Token=" + Uri.encode(it))
            CookieManager.getInstance().setCookie(".stage-hk.example", "X-Auth-Token=" + Uri.encode(it))
            CookieManager.getInstance().setCookie(".stage-sg.example", "X-Auth-Token=" + Uri.encode(it))
            CookieManager.getInstance().setCookie(".stage-my.example", "X-Auth-Token=" + Uri.encode(it))
            CookieManager.getInstance().setCookie(".stage-ph.example", "X-Auth-Token=" + Uri.encode(it))
            CookieManager.getInstance().setCookie(
                ".stage-hall.example",
                "X-Auth-Token=" + Uri.encode(it)
            )
            // Persists the token cookies before the consent branch runs.
            CookieManager.getInstance().flush()
        }

        // The consent flag is nullable, and the "== true" check treats null like false. So (token,
        // null, true) sets only the token cookies.
        if (isGdprConsentRequired == true && gdprAccepted) {
            // UTC time to the second, with 'T' and 'Z' written literally, in Latin digits whatever
            // the device's locale.
            val currentTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date())
            // Builds a JSON object holding the UTC timestamp and consent_type 1. It is written raw
            // after the cookie name, without URI encoding.
            val cookieValue = "{\"consent_date\":\"$currentTime\",\"consent_type\":1}"
            CookieManager.getInstance().setCookie(
                ".stage-au.example",
                "_evidon_consent_cookie=$cookieValue"
            )
            CookieManager.getInstance().setCookie(
                ".stage-mobi.example",
                "_evidon_consent_cookie=$cookieValue"
            )
            CookieManager.getInstance().setCookie(
                ".stage-net.example",
                "_evidon_consent_cookie=$cookieValue"
            )
            CookieManager.getInstance().setCookie(
                ".stage-uk.example",
                "_evidon_consent_cookie=$cookieValue"
            )
            CookieManager.getInstance().setCookie(
                ".stage-nz.example",
                "_evidon_consent_cookie=$cookieValue"
            )
            CookieManager.getInstance().setCookie(
                ".stage-hk.example",
                "_evidon_consent_cookie=$cookieValue"
            )
            CookieManager.getInstance().setCookie(
                ".stage-sg.example",
                "_evidon_consent_cookie=$cookieValue"
            )
            CookieManager.getInstance().setCookie(
                ".stage-my.example",
                "_evidon_consent_cookie=$cookieValue"
            )
            CookieManager.getInstance().setCookie(
                ".stage-ph.example",
                "_evidon_consent_cookie=$cookieValue"
            )
            CookieManager.getInstance().setCookie(
                ".stage-hall.example",
                "_evidon_consent_cookie=$cookieValue"
            )
            // Persists the consent cookies written just above.
            CookieManager.getInstance().flush()
        }
    }
}
