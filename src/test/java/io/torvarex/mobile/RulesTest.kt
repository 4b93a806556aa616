package io.torvarex.mobile

import io.torvarex.mobile.account.DeviceIds
import io.torvarex.mobile.ui.licenceTexts
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class RulesTest {
    private fun st(ev: Long = 0, sent: Long = 0, rej: Long = 0, fail: Long = 0, ca: Long = 0, quic: Long = 0, flows: Long = 0) =
        Stats(flows, 0, ca, 0, ev, sent, rej, fail, quic, "", "")

    @Test
    fun startGatesInOrder() {
        fun step(d: Boolean, w: Boolean, a: Boolean, n: Boolean, v: Boolean) = nextStartStep(d, w, a, n, v)
        assertEquals(StartStep.DISCLOSE, step(false, true, false, true, true))
        assertEquals(StartStep.PREFLIGHT, step(true, true, false, true, true))
        assertEquals(StartStep.NOTIFICATIONS, step(true, true, true, true, true))
        assertEquals(StartStep.NOTIFICATIONS, step(true, false, false, true, true))
        assertEquals(StartStep.VPN, step(true, false, false, false, true))
        assertEquals(StartStep.START, step(true, true, true, false, false))
    }

    @Test
    fun statusLineAndNumbers() {
        val one = Scope(Scope.ONLY, listOf("a"))
        assertEquals("Not capturing. Scope: only 1 app.", capLine(Phase.IDLE, one, null, "D"))
        assertEquals("Android is bringing the tunnel up.", capLine(Phase.STARTING, one, null, "D"))
        assertEquals("0 requests sent to D. Scope: the whole phone.", capLine(Phase.CAPTURING, Scope(Scope.ALL, emptyList()), null, "D"))
        assertEquals("1 request sent to D. Scope: only 1 app.", capLine(Phase.CAPTURING, one, st(ev = 3, sent = 1), "D"))
        assertEquals("1,234 requests captured, 0 sent. Scope: only 1 app.", capLine(Phase.CAPTURING, one, st(ev = 1234, fail = 2), "D"))
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try { assertEquals("1,234,567", fmt(1234567)) } finally { Locale.setDefault(locale) }
        assertEquals(listOf("just now", "2s ago", "59s ago", "1m ago", "59m ago", "1h ago"), listOf<Long>(1, 2, 59, 60, 3599, 3600).map(::ago))
    }

    @Test
    fun codeEndsSplit() {
        assertNull(codeEnds("a".repeat(24)))
        val plain = "abcdefghijklmnopqrstuvwxyz"
        assertEquals("abcdefghijkl" to "stuvwxyz", codeEnds(plain))
        assertEquals("ab_cdefghij" to "stuvwxyz", codeEnds("ab_cdefghijklmnopqrstuvwxyz"))
        assertEquals("abcdefgh_ijk", codeEnds("abcdefgh_ijklmnopqrstuvwxyz")!!.first)
        assertEquals("_abcdefghijk", codeEnds("_abcdefghijklmnopqrstuvwxyz")!!.first)
    }

    @Test
    fun fingerprintAndHost() {
        assertEquals(listOf("ABCD EF01 2345 6789", "ABCD E"), fingerprintLines("abcdef0123456789abcde"))
        assertEquals("a.example", displayHost("https://a.example/x"))
        assertEquals("127.0.0.1:8080", displayHost("http://127.0.0.1:8080"))
        assertEquals("not a url", displayHost("not a url"))
        assertEquals("plain", displayHost("plain"))
    }

    @Test
    fun diagnosisPriority() {
        fun d(s: Stats?, flutter: Boolean = false, patched: Boolean = false, patching: Boolean = true, renewable: Boolean = false, running: Boolean = true) =
            diagnose(running, s, patched, flutter, patching, renewable, "h.example")
        assertNull(d(st(ev = 1, sent = 1), running = false))
        assertNull(d(null))
        assertEquals(DiagAction.OPEN_DASHBOARD, d(st(ev = 1, sent = 1, rej = 1, fail = 1, ca = 1))!!.action)
        assertEquals(DiagAction.PAIR_AGAIN, d(st(ev = 1, rej = 1, fail = 1), renewable = true)!!.action)
        assertEquals(DiagAction.SCAN_NEW_CODE, d(st(ev = 1, rej = 1))!!.action)
        d(st(ev = 1, fail = 1, ca = 1))!!.run { assertEquals("Captured requests, but the server can't be reached.", title); assertTrue(body.startsWith("h.example ")) }
        assertTrue(d(st(ca = 1), flutter = true, patched = true)!!.body.contains("Patch this app again"))
        d(st(ca = 1), flutter = true, patching = false)!!.run { assertEquals("A Flutter app is refusing the certificate.", title); assertTrue(body.contains("can't be read on this build")) }
        assertEquals("This app is patched and still refusing.", d(st(ca = 1), patched = true)!!.title)
        d(st(ca = 1, quic = 1), patched = true, patching = false)!!.run { assertEquals("Apps are refusing the certificate.", title); assertTrue(body.contains("Only apps that trust user")) }
        assertTrue(d(st(ca = 1))!!.body.contains("Patch the app from the Patch tab"))
        d(st(quic = 1, flows = 2))!!.run { assertEquals(Level.WARN, level); assertTrue(body.startsWith("1 QUIC flow dropped.")) }
        d(st(flows = 2))!!.run { assertEquals(Level.INFO, level); assertEquals("Seeing traffic, no requests yet.", title) }
        d(st(ev = 1, quic = 3, flows = 2))!!.run { assertEquals("Capturing. Some HTTP/3 was dropped.", title); assertTrue(body.startsWith("3 QUIC flows blocked")) }
        assertEquals("No traffic captured yet.", d(st(ev = 1))!!.title)
    }

    @Test
    fun scopeTexts() {
        val label = { p: String -> p.uppercase() }
        for (mode in listOf(Scope.ONLY, Scope.EXCEPT)) {
            val none = Scope(mode, emptyList())
            assertEquals("Whole phone", none.title())
            assertEquals("Every app except Torvarex Mobile itself", none.sub(label))
            assertTrue(none.disclosure(label).startsWith("Scope is the whole phone"))
            assertEquals("the whole phone", none.inline())
        }
        assertEquals("Whole phone", Scope(Scope.ALL, listOf("a")).title())
        val one = Scope(Scope.ONLY, listOf("a"))
        assertEquals("Only 1 app" to "A", one.title() to one.sub(label))
        assertEquals("Only A is in scope. Every other app works as normal, untouched.", one.disclosure(label))
        assertEquals("Only A and B are in scope. Every other app works as normal, untouched.", Scope(Scope.ONLY, listOf("a", "b")).disclosure(label))
        val three = Scope(Scope.EXCEPT, listOf("c", "a", "b"))
        assertEquals("All except 3 apps" to "Left alone: C, A, B", three.title() to three.sub(label))
        assertEquals("Every app is in scope except C, A and B, which are left alone.", three.disclosure(label))
        assertEquals("all except 3 apps", three.inline())
    }

    @Test
    fun statsParse() {
        assertEquals(st(), Stats.parse("{\"flows\":\"many\"}"))
        assertEquals(
            Stats(1, 2, 3, 4, 5, 6, 7, 8, 9, "e", "r"),
            Stats.parse("""{"flows":1,"tls_flows":2,"ca_rejected":3,"flow_errors":4,"events":5,"ingest_sent":6,"ingest_rejected":7,"ingest_failed":8,"quic_dropped":9,"last_event":"e","last_error":"r"}"""),
        )
        assertThrows(JSONException::class.java) { Stats.parse("not json") }
        assertTrue(st(ev = 1, rej = 1).notSent)
        assertFalse(st(ev = 1, sent = 1, fail = 1).notSent)
        assertFalse(st(rej = 1).notSent)
    }

    @Test
    fun startWatchAndTeardown() {
        val w = StartWatch(1000)
        w.asked(100)
        assertEquals(Phase.STARTING, w.phase(false, 1100))
        assertEquals(Phase.IDLE, w.phase(false, 1101)); assertTrue(w.failed)
        assertEquals(Phase.IDLE, w.phase(false, 1200)); assertTrue(w.failed)
        w.asked(2000); assertFalse(w.failed)
        assertEquals(Phase.CAPTURING, w.phase(true, 99999))
        assertEquals(Phase.IDLE, w.phase(false, 99999)); assertFalse(w.failed)

        val ran = mutableListOf<String>()
        lateinit var t: Teardown
        var inner: List<String>? = null
        t = Teardown(listOf(
            "a" to { ran += "a"; error("a") },
            "b" to { ran += "b"; inner = t.run() },
            "c" to { ran += "c"; error("c") },
        ))
        assertEquals(listOf("a", "c"), t.run())
        assertEquals(emptyList<String>(), inner)
        assertEquals(emptyList<String>(), t.run())
        assertEquals(listOf("a", "b", "c"), ran)
    }

    @Test
    fun idsLicencesAndPairingCodes() {
        assertTrue(DeviceIds.isValid(DeviceIds.fresh()))
        assertTrue(DeviceIds.isValid("a".repeat(8)) && DeviceIds.isValid("a".repeat(128)))
        for (bad in listOf("a".repeat(7), "a".repeat(129), "abcd..efgh", "abcd/efgh")) assertFalse(bad, DeviceIds.isValid(bad))

        assertEquals(listOf("MIT" to R.raw.mit, "Apache License 2.0" to R.raw.apache_2_0), licenceTexts("x", "MIT OR Apache-2.0"))
        assertEquals(listOf("Notices" to R.raw.notices), licenceTexts("Full notices", "MIT"))
        assertEquals(emptyList<Pair<String, Int>>(), licenceTexts("DejaVu fonts", "Bitstream Vera Fonts License"))

        val p = Pairing("https://h.example:8443", "wf_1", "tok")
        assertEquals(p, Pairing.parse(p.code()))
        assertEquals(p, Pairing.parse(Pairing("https://h.example:8443/", "wf_1", "tok").code()))
        for (bad in listOf("hello", "torvarex-pair:{",
                Pairing("ftp://h", "w", "t").code(), Pairing("https://h", "", "t").code(), Pairing("https://h", "w", "").code()))
            assertNull(bad, Pairing.parse(bad))
    }
}
