/*
 * Renders CompanionCardLegalScreen from the legal text in config.json and reads back the Compose
 * text nodes and link annotations; it also checks which cookies CookieManagerHelper.updateCookies
 * writes across a list of stage domains. The screen test collects every Text node in tree order,
 * so its assertions depend on the order the screen emits text. The cookie test first sets and then
 * clears cookies, then sets them again under a Persian default locale.
 */
package ralbenor.com.au.ralbenor.ui.purchase.compose.screen

import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.LinkAnnotation
import com.google.gson.Gson
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ralbenor.com.au.ralbenor.models.ConfigResponse
import ralbenor.com.au.ralbenor.start.AppDriver
import ralbenor.com.au.ralbenor.ui.ticketexchange.CookieManagerHelper
import stubs.backend.Backend

/** Without Conscrypt, so that the backend stand-in's TLS still works for the test classes run after this one. */
@RunWith(RobolectricTestRunner::class)
class LegalScreenAndCookiesTest {

    /**
     * Pre-order walk: each node comes before its children, so the flattened list follows the
     * on-screen reading order the assertions expect.
     */
    private fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { tree(it) }

    @Test
    fun theLegalScreenShowsTheConfigsTextWithItsLinks() {
        val config = Gson().fromJson(Backend.data("config.json"), ConfigResponse::class.java)
        val clicked = mutableListOf<String>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CompanionCardLegalScreen(config.accessibleTicketLegalInformation, {}) { clicked += it } }
        AppDriver.waitUntil { true }

        // Only Compose host views are RootForTest, and the unmerged tree keeps each Text node
        // separate instead of merging it into its clickable parent.
        val texts = AppDriver.allViews(activity.window.decorView).filterIsInstance<RootForTest>()
            .flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
        // An empty detail keeps its number: the third detail is "3.".
        assertEquals(listOf("Accessible tickets", "Who can apply", "1. ", "Holders of a valid Companion Card.", "3. ",
            "One companion per card holder.", "Questions", "Ask us at https://gateway.example/help."),
            texts.map { it.text }.filter { !it.startsWith("Companion cards") })
        // Every link is clicked in text order; the cast would throw if the screen ever emitted a
        // Url annotation instead of a Clickable one.
        texts.flatMap { it.getLinkAnnotations(0, it.length) }.forEach { (it.item as LinkAnnotation.Clickable).linkInteractionListener!!.onClick(it.item) }
        assertEquals(listOf("https://gateway.example/legal/companion-card", "https://gateway.example/help"), clicked)
    }

    @Test
    fun updateCookiesSetsTheTokenAndConsentOnEachDomainAndClearsThemWithout() {
        val domains = listOf("au", "mobi", "net", "uk", "nz", "hk", "sg", "my", "ph", "hall").map { ".stage-$it.example" }
        // The token contains a space and a semicolon, so the check on each domain proves that the
        // value is percent-encoded: "a b;c" becomes "a%20b%3Bc".
        CookieManagerHelper.updateCookies("a b;c", true, true)
        domains.forEach { domain ->
            val cookies = CookieManager.getInstance().getCookie(domain)
            assertTrue(cookies, "X-Auth-Token=a%20b%3Bc" in cookies && "_evidon_consent_cookie={\"consent_date\":" in cookies)
        }
        CookieManagerHelper.updateCookies(null, true, false)
        // With a null token and consent off, every cookie on every domain is gone, and
        // CookieManager then gives null for the whole cookie string.
        domains.forEach { assertNull(CookieManager.getInstance().getCookie(it)) }

        // The consent date is written in Latin digits on a device whose locale uses others.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("fa"))
        try {
            CookieManagerHelper.updateCookies(null, true, true)
        } finally {
            // The default locale is restored in finally so that later tests in the same JVM don't
            // format with Persian digits.
            Locale.setDefault(locale)
        }
        // Kotlin's \d matches only ASCII 0-9 by default, so this fails if any Persian digit
        // reached the date. It also requires a UTC "Z" suffix.
        assertTrue(Regex("consent_date\":\"\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z\"")
            .containsMatchIn(CookieManager.getInstance().getCookie(domains.first())))
    }
}
