package io.torvarex.mobile

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import io.torvarex.mobile.account.*
import io.torvarex.mobile.account.Refusal.*
import io.torvarex.stubs.ServerStandIn
import io.torvarex.stubs.StandInKeyStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var server: ServerStandIn? = null

    @After fun end() { runCatching { server?.stop() } }

    private fun launch(): ActivityScenario<MainActivity> = launchMain()
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun fill(i: Int, text: String) = compose.onAllNodes(hasSetTextAction())[i].run {
        performTextClearance(); if (text.isNotEmpty()) performTextInput(text)
    }
    private fun signIn(pass: String, user: String = "ada") { fill(0, user); fill(1, pass); click("Sign in") }
    private fun pick(ws: String) { compose.onNodeWithText(ws).performScrollTo().performClick(); click("Pair this phone") }

    /** Opens the page the app sent to the browser and submits its [button] form. */
    private fun answer(button: String) {
        var url: String? = null
        waitFor { url = shadowOf(app).nextStartedActivity?.dataString; url != null }
        val form = Regex("<form method=\"post\" action=\"([^\"]*)\">(.*?)</form>")
            .findAll(URL(url).readText()).first { ">$button<" in it.value }
        val body = Regex("name=\"([^\"]*)\" value=\"([^\"]*)\"").findAll(form.groupValues[2])
            .joinToString("&") { "${it.groupValues[1]}=${it.groupValues[2]}" }
        val c = URL(URL(url), form.groupValues[1]).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { it.write(body.toByteArray()) }
        assertEquals(200, c.responseCode)
    }

    @Test fun rightPasswordLandsOnListAndNewActivitySkipsSignIn() {
        server = standIn()
        launch().use { signIn("right-password"); compose.waitForText("Ada's workspace") }
        launch().use { compose.waitForText("Ada's workspace"); assertFalse(compose.shows("Sign in to")) }
    }

    @Test fun signInFailuresShowTheirNotice() {
        val s = standIn().also { server = it }
        launch().use {
            signIn("wrong"); compose.waitForText("password don't match")
            s.stop()
            fill(1, ""); click("Sign in")
            Thread.sleep(500); compose.waitForIdle()
            assertFalse(compose.shows("don't match") || compose.shows("Can't reach"))
            signIn("right-password"); compose.waitForText("Can't reach ${s.origin.substringAfter("//")}.")
        }
    }

    @Test fun browserSignInFollowsTheApprovalPage() {
        server = standIn()
        launch().use { sc ->
            signIn("wrong"); compose.waitForText("password don't match")
            click("Sign in with browser"); answer("Deny"); compose.waitForText("Sign-in was declined.")
            click("Start again"); answer("Approve"); compose.waitForText("Ada's workspace")
            model(sc).signOut(); compose.waitForText("Sign in to Torvarex")
            assertFalse(compose.shows("don't match"))
            // While the next page is still opening, the last one isn't opened again.
            model(sc).run { browserSignIn(); reopenApproval() }
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    @Test fun pairedWorkspaceShowsAndSignOutRevokesTheKey() {
        val s = standIn().also { server = it }
        launch().use { sc ->
            signIn("right-password"); compose.waitForText("Ada's workspace")
            click("Pair this phone"); compose.waitForText("Paired with")
            assertTrue(compose.shows("Ada's workspace"))
            val key = AccountStore(PrefsKeyValues(app), KeystoreSealer()).key()!!
            click("Settings"); compose.onNodeWithText("Sign out").performScrollTo().performClick()
            compose.onAllNodesWithText("Sign out").onLast().performClick()
            compose.waitForText("Sign in to Torvarex")
            assertFalse(s.keyWorks(key))
            // The next account starts with nothing chosen and no old notice, and lands on Home.
            s.addUser("bob", "bob@example.com", "bob-pass")
            s.addWorkspace("bob", "ws_2", "Bob's workspace"); s.addWorkspace("bob", "ws_3", "Bob's team", archived = true)
            signIn("bob-pass", "bob"); compose.waitForText("Bob's team")
            compose.onNodeWithText("Pair this phone").assertIsNotEnabled()
            pick("Bob's team"); compose.waitForText("This workspace is archived.")
            model(sc).signOut(); compose.waitForText("Sign in to Torvarex")
            signIn("bob-pass", "bob"); compose.waitForText("Bob's team")
            assertFalse(compose.shows("archived"))
            pick("Bob's workspace"); compose.waitForText("Paired with")
        }
    }

    private fun api(status: Int, reply: String) = AccountApi("http://h", object : Transport {
        override fun post(url: String, body: String) = Transport.Reply(status, reply)
    })
    private fun problem(o: Outcome<*>) = (o as Outcome.Failed).problem
    private fun reason(o: Outcome<*>) = (problem(o) as Problem.Refused).reason

    @Test fun accountApiMapsStatuses() {
        fun login(s: Int, r: String = "{}") = api(s, r).login("a", "p", "k")
        fun pair(r: String) = reason(api(403, r).pair("k", "w", "d", "n"))
        assertEquals(Problem.WrongPassword, problem(login(401)))
        assertEquals(Problem.UseGoogle, problem(login(409, """{"data":{"use_google":true}}""")))
        assertEquals(listOf(OTHER, IN_REVIEW, RATE_LIMITED),
            listOf(login(409), login(403, """{"data":{"pending":true}}"""), login(429)).map(::reason))
        assertTrue(problem(login(200, "<html>")) is Problem.Broken)
        assertEquals("Bad: x required", problem(login(422, """{"message":"Bad","errors":["x required"]}""")).text)
        assertEquals("Bad x", problem(login(400, """{"message":"Bad x","errors":["x"]}""")).text)
        assertEquals(listOf(WORKSPACE_ARCHIVED, WORKSPACE_SUSPENDED, NOT_MEMBER, ACCOUNT_SUSPENDED, OTHER), listOf(
            pair("""{"data":{"archived":true}}"""), pair("""{"data":{"workspace_suspended":false}}"""),
            pair("""{"message":"Not a Member"}"""), pair("""{"message":"not a member","data":{"suspended":1}}"""), pair("{}")))
        val ws = api(200, """{"data":{"workspaces":[{"id":"a"},3,{"name":"b"},null]}}""").workspaces("k")
        assertEquals(listOf("a"), (ws as Outcome.Ok).value.map { it.id })
    }

    @Test fun accountStoreDropsUnreadableKeyAndKeepsDeviceOnSignOut() {
        StandInKeyStore.install()
        val kv = PrefsKeyValues(app, "t")
        val s = AccountStore(kv, KeystoreSealer())
        s.saveOrigin("https://o")
        val id = s.deviceId()
        s.saveSignIn(SignedIn("k1", AccountUser("u", "ada", "e", "", true)))
        assertEquals("k1", s.key())
        s.signOut()
        assertEquals(listOf(null, null, id, "https://o"), listOf(s.key(), s.user(), s.deviceId(), s.origin()))
        for (bad in listOf("%%", "A".repeat(56))) {
            kv.put("account_key_sealed", bad)
            assertNull(s.key())
            assertNull(kv.get("account_key_sealed"))
        }
    }

    @Test fun awaitApprovalRules(): Unit = runBlocking {
        var t = 0L
        val slept = mutableListOf<Long>()
        val polls = ArrayDeque(listOf<Outcome<Poll>>(Outcome.Failed(Problem.Unreachable("h")), Outcome.Ok(Poll.Waiting)))
        suspend fun wait(interval: Int) =
            awaitApproval(DeviceLogin("c", "u", interval, 60), { polls.removeFirst() }, { slept += it; t += it }, { t })
        assertEquals(Outcome.Failed(Problem.Expired), wait(60))
        assertEquals(listOf(30_000L, 30_000L), slept)
        slept.clear()
        polls += Outcome.Ok(Poll.Denied)
        assertEquals(Outcome.Failed(Problem.Declined), wait(0))
        assertEquals(listOf(1000L), slept)
    }

    @Test fun noticesPickTheirBranch() {
        fun r(reason: Refusal) = Problem.Refused(403, "said", reason)
        val u = Problem.Unreachable("x")
        assertEquals(listOf("Can't reach h.", "Your enterprise request is in review.", "Too many sign-in attempts.", "Could not sign in."),
            listOf(u, r(IN_REVIEW), r(RATE_LIMITED), r(OTHER)).map { signInNotice(it, "h").title })
        assertEquals("said", signInNotice(r(OTHER), "h").body)
        assertEquals(Level.INFO, signInNotice(Problem.UseGoogle, "h").level)
        assertEquals(listOf(true, false), listOf(u, r(OTHER)).map { deviceStartNotice(it, "h").body.startsWith("h didn't") })
        assertEquals(listOf(ListTrouble.UNREACHABLE, ListTrouble.SIGNED_OUT, ListTrouble.UNVERIFIED, ListTrouble.SUSPENDED, ListTrouble.OTHER),
            listOf(u, Problem.SignedOut, r(EMAIL_UNVERIFIED), r(ACCOUNT_SUSPENDED), r(NOT_MEMBER)).map(::listTrouble))
        assertEquals(listOf("This workspace is archived.", "This workspace is suspended.", "You're not a member of this workspace any more.",
            "Verify your email address first.", "This account is suspended.", "You have been signed out.", "Couldn't pair this phone."),
            listOf(r(WORKSPACE_ARCHIVED), r(WORKSPACE_SUSPENDED), r(NOT_MEMBER), r(EMAIL_UNVERIFIED), r(ACCOUNT_SUSPENDED), Problem.SignedOut, u)
                .map { pairNotice(it, "h").title })
        assertEquals(listOf(true, false), listOf(u, r(OTHER)).map { pairNotice(it, "h").body.startsWith("h didn't") })
    }
}
