package io.torvarex.mobile

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvarex.mobile.account.AccountApi
import io.torvarex.mobile.account.AccountStore
import io.torvarex.mobile.account.ChosenWorkspace
import io.torvarex.mobile.account.ClientInfo
import io.torvarex.mobile.account.HttpTransport
import io.torvarex.mobile.account.KeystoreSealer
import io.torvarex.mobile.account.Outcome
import io.torvarex.mobile.account.PrefsKeyValues
import io.torvarex.mobile.account.Problem
import io.torvarex.mobile.account.SignedIn
import io.torvarex.mobile.account.Workspace
import io.torvarex.mobile.apps.AppFacts
import io.torvarex.mobile.apps.InstalledApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URI
import java.security.KeyStore
import java.security.cert.CertificateFactory

/** The app's state and every action the screens take; MainActivity carries out its [effects]. */
class AppModel(app: Application) : AndroidViewModel(app) {
    val ctx: Context = app
    val store = AccountStore(PrefsKeyValues(app), KeystoreSealer())
    val prefs = Prefs(app)
    val clientInfo = ClientInfo(hostname = Build.MODEL, os = "Android ${Build.VERSION.RELEASE}", version = BuildConfig.VERSION_NAME)

    // ── shell ──
    var origin by mutableStateOf(store.origin() ?: BuildConfig.DEFAULT_ORIGIN); private set
    var pairing by mutableStateOf(prefs.pairing); private set
    var workspace by mutableStateOf(store.workspace()); private set
    var fromAccount by mutableStateOf(store.pairedFromAccount); private set
    var user by mutableStateOf(store.user()); private set
    var sessionName by mutableStateOf(prefs.sessionName ?: Build.MODEL); private set
    var route by mutableStateOf(
        when {
            pairing != null -> Route.MAIN
            store.key() != null -> Route.WORKSPACES
            else -> Route.SIGN_IN
        },
    )
    var push by mutableStateOf<Push?>(null)
    var tab by mutableStateOf("home")
    var overlay by mutableStateOf<Overlay?>(null)
    var toast by mutableStateOf<Toast?>(null); private set
    private val effectChannel = Channel<Effect>(Channel.BUFFERED)
    val effects = effectChannel.receiveAsFlow()
    private var appearanceState by mutableStateOf(prefs.appearance)
    var appearance: String
        get() = appearanceState
        set(v) { appearanceState = v; prefs.appearance = v }

    fun api() = AccountApi(origin, HttpTransport())

    /** The host the account calls go to, for the notices. */
    private val host get() = displayHost(origin)
    val pairingHost: String get() = displayHost(pairing?.apiUrl ?: origin)
    val destination: String get() = workspace?.takeIf { fromAccount }?.name ?: "the dashboard session"

    // ── account ──
    var siUser by mutableStateOf("")
    var siPass by mutableStateOf("")
    var siShow by mutableStateOf(false)
    var siEmpty by mutableStateOf(false); private set
    var siBusy by mutableStateOf(false); private set
    var signInNotice by mutableStateOf<Notice?>(null); private set
    var deviceCode by mutableStateOf(""); private set
    var deviceStatus by mutableStateOf(DeviceStatus.OPENING); private set
    var deviceNotice by mutableStateOf<Notice?>(null); private set
    private var deviceJob: Job? = null
    private var approvalUrl = ""
    var listStatus by mutableStateOf(ListStatus.LOADING); private set
    var workspaces by mutableStateOf<List<Workspace>>(emptyList()); private set
    var listNotice by mutableStateOf<Notice?>(null); private set
    var listTrouble by mutableStateOf<ListTrouble?>(null); private set
    var wsSel by mutableStateOf<Workspace?>(null)
    var wsBusy by mutableStateOf(false); private set
    var pairNotice by mutableStateOf<Notice?>(null); private set
    /** The workspaces screen has a pairing to go back to. */
    val wsBack: Boolean get() = pairing != null

    // ── capture ──
    var phase by mutableStateOf(Phase.IDLE); private set
    var stats by mutableStateOf<Stats?>(null); private set
    var diag by mutableStateOf<Diag?>(null); private set
    var recent by mutableStateOf<List<RecentRequest>>(emptyList()); private set
    private val watch = StartWatch()
    private var preflightOk = false
    var scopeMode by mutableStateOf(ScopePrefs.load(app).first); private set
    var scopeSet by mutableStateOf(ScopePrefs.load(app).second); private set
    val scopeApps: List<String> get() = scopeSet.toList()
    val scope: Scope get() = Scope(scopeMode, scopeApps)
    var scopeQuery by mutableStateOf("")
    private var fullState by mutableStateOf(FullCapturePrefs.allowed(app))
    var fullCapture: Boolean
        get() = fullState
        set(v) { fullState = v; FullCapturePrefs.set(ctx, v); restartCapture() }
    var cert by mutableStateOf(CertInfo(false, null, 0, false)); private set

    // ── patch ──
    var apps by mutableStateOf<List<InstalledApp>?>(null); private set
    val facts = mutableStateMapOf<String, AppFacts>()
    private val factsLoading = mutableSetOf<String>()
    var patchedApps by mutableStateOf<Set<String>>(emptySet()); private set
    val patch = Patch(app, { pairing }, { generateCaPemResult().getOrNull().also { refreshCert() } })

    init {
        refreshCert()
        if (route == Route.WORKSPACES) loadWorkspaces()
    }

    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    private fun effect(e: Effect) { effectChannel.trySend(e) }

    fun say(text: String, icon: Int) {
        val t = Toast(text, icon)
        toast = t
        viewModelScope.launch { delay(3500); if (toast === t) toast = null }
    }

    /** The foreground loop: the capture's phase, counters, requests and advice. */
    suspend fun poll() {
        while (true) {
            refreshCapture()
            delay(1000)
        }
    }

    private fun refreshCapture() {
        val before = phase
        phase = watch.phase(CaptureService.running, SystemClock.elapsedRealtime())
        if (before == Phase.STARTING && phase == Phase.IDLE && watch.failed) say("The capture didn't start.", R.drawable.ic_warning)
        if (phase == Phase.CAPTURING) {
            stats = runCatching { Stats.parse(Native.captureStats()) }.getOrNull()
            recent = runCatching { RecentRequest.parse(Native.recentRequests()) }.getOrDefault(recent)
        }
        val installed = apps.orEmpty()
        diag = diagnose(
            running = phase == Phase.CAPTURING,
            s = stats,
            patchedInScope = installed.any { inScope(it.pkg) && patch.isPatched(it.pkg) },
            flutterInScope = installed.any { inScope(it.pkg) && facts[it.pkg]?.flutter == true },
            patching = patch.available,
            renewable = fromAccount && workspace != null && store.key() != null,
            host = pairingHost,
        )
    }

    /** A stored key is checked on each return to the app; a dead one signs the phone out. */
    fun onResumed() {
        refreshCert()
        val key = store.key() ?: return
        viewModelScope.launch {
            val out = io { verifyKeyTask(key) }
            if (out is Outcome.Failed && out.problem == Problem.SignedOut) forgetAccount()
        }
    }

    fun changeOrigin(value: String): Boolean {
        if (!BuildConfig.ORIGIN_EDITABLE) return false
        val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return false
        val h = uri.host ?: return false
        val ok = uri.scheme == "https" || (uri.scheme == "http" && BuildConfig.LOCAL_HTTP && PRIVATE.matches(h))
        if (ok) { origin = value.trim().trimEnd('/'); store.saveOrigin(origin) }
        return ok
    }

    fun openUrl(url: String) = effect(Effect.OpenUrl(url))

    /** The paired session in the dashboard, else the account's workspaces. */
    fun openDashboard() = openUrl(pairing?.let { "${it.apiUrl}/home/workflows/${it.workflowId}" } ?: "$origin/home/workspaces")

    fun notificationSettings() = effect(Effect.NotificationSettings)

    fun goTab(key: String) { tab = key; push = null }

    /** System back, in the order Root's handler takes it. */
    fun back() {
        val job = patch.job.value
        when {
            overlay == Overlay.Disclosure -> declineDisclosure()
            overlay != null -> overlay = null
            job != null -> if (!job.running) patch.dismiss()
            push != null -> push = null
            route == Route.DEVICE -> cancelBrowserSignIn()
            route == Route.WORKSPACES && wsBack -> route = Route.MAIN
            route == Route.MAIN && tab != "home" -> tab = "home"
        }
    }

    fun labelOf(pkg: String): String = apps?.firstOrNull { it.pkg == pkg }?.label ?: facts[pkg]?.label ?: pkg

    // ── sign in ──

    fun signIn() {
        if (siBusy) return
        signInNotice = null
        siEmpty = siUser.isBlank() || siPass.isEmpty()
        if (siEmpty) return
        siBusy = true
        viewModelScope.launch {
            val out = io { api().login(siUser.trim(), siPass, "Torvarex Mobile on ${Build.MODEL}") }
            siBusy = false
            when (out) {
                is Outcome.Ok -> signedIn(out.value, "password")
                is Outcome.Failed -> signInNotice = signInNotice(out.problem, host)
            }
        }
    }

    fun browserSignIn() {
        deviceJob?.cancel()
        deviceNotice = null
        deviceCode = ""
        approvalUrl = ""
        deviceStatus = DeviceStatus.OPENING
        route = Route.DEVICE
        deviceJob = viewModelScope.launch {
            val login = when (val start = io { startBrowserLogin() }) {
                is Outcome.Failed -> {
                    deviceStatus = DeviceStatus.ERROR
                    deviceNotice = deviceStartNotice(start.problem, host)
                    return@launch
                }
                is Outcome.Ok -> start.value
            }
            deviceCode = login.deviceCode
            approvalUrl = login.approvalUrl
            deviceStatus = DeviceStatus.WAITING
            openUrl(login.approvalUrl)
            when (val out = io { awaitBrowserApproval(login) }) {
                is Outcome.Ok -> signedIn(out.value, "browser")
                is Outcome.Failed -> when (out.problem) {
                    Problem.Declined -> deviceStatus = DeviceStatus.DENIED
                    Problem.Expired -> deviceStatus = DeviceStatus.EXPIRED
                    else -> {
                        deviceStatus = DeviceStatus.ERROR
                        deviceNotice = Notice(Level.DANGER, "Couldn't sign in.", out.problem.text)
                    }
                }
            }
        }
    }

    fun reopenApproval() { if (approvalUrl.isNotEmpty()) openUrl(approvalUrl) }

    fun cancelBrowserSignIn() {
        deviceJob?.cancel()
        route = Route.SIGN_IN
    }

    private fun signedIn(s: SignedIn, via: String) {
        store.saveSignIn(s)
        store.signedInWith = via
        user = store.user()
        siPass = ""
        signInNotice = null
        siEmpty = false
        route = Route.WORKSPACES
        loadWorkspaces()
    }

    // ── workspaces and pairing ──

    fun loadWorkspaces() {
        val key = store.key() ?: return forgetAccount()
        listStatus = ListStatus.LOADING
        viewModelScope.launch {
            when (val out = io { api().workspaces(key) }) {
                is Outcome.Ok -> {
                    workspaces = out.value
                    if (out.value.size == 1) wsSel = out.value[0]
                    listStatus = if (out.value.isEmpty()) ListStatus.EMPTY else ListStatus.READY
                }
                is Outcome.Failed -> {
                    listTrouble = listTrouble(out.problem)
                    listNotice = listNotice(out.problem, host)
                    listStatus = ListStatus.ERROR
                }
            }
        }
    }

    fun pairSelected() {
        val ws = wsSel ?: return
        pairWith(ChosenWorkspace(ws.id, ws.name, ws.ownerKind))
    }

    /** Pairs with [ws] from the account; the notice tells a failure. */
    private fun pairWith(ws: ChosenWorkspace, then: () -> Unit = {}) {
        val key = store.key() ?: return forgetAccount()
        wsBusy = true
        pairNotice = null
        viewModelScope.launch {
            val out = io { pairDevice(key, ws) }
            wsBusy = false
            when (out) {
                is Outcome.Ok -> {
                    val p = out.value
                    keep(p.pairing, ChosenWorkspace(p.workspaceId, p.workspaceName.ifEmpty { ws.name }, ws.kind, ws.org), p.sessionName.ifEmpty { null })
                    route = Route.MAIN
                    then()
                }
                is Outcome.Failed -> {
                    pairNotice = pairNotice(out.problem, host)
                    if (route == Route.MAIN) say(pairNotice!!.title, R.drawable.ic_warning)
                }
            }
        }
    }

    /** Keeps a pairing across restarts; [ws] is null for a scanned code. */
    private fun keep(p: Pairing?, ws: ChosenWorkspace?, session: String?) {
        prefs.pairing = p
        prefs.sessionName = session
        store.saveWorkspace(ws)
        store.pairedFromAccount = ws != null
        pairing = p
        workspace = ws
        fromAccount = ws != null
        sessionName = session ?: Build.MODEL
    }

    fun scan() = effect(Effect.Scan)

    fun scanned(text: String) {
        overlay = Pairing.parse(text)?.let { Overlay.PairConfirm(it) } ?: Overlay.PairInvalid
    }

    fun confirmPairing(p: Pairing) {
        overlay = null
        keep(p, null, null)
        route = Route.MAIN
        tab = "home"
        restartCapture()
    }

    fun signOut() {
        overlay = null
        val key = store.key()
        viewModelScope.launch {
            if (key != null) io { api().logout(key) }
            forgetAccount()
        }
    }

    /** Forgets the account, and the pairing that came from it. */
    private fun forgetAccount() {
        if (fromAccount) { stop(); keep(null, null, null); push = null; tab = "home" }
        store.signOut()
        wsSel = null
        pairNotice = null
        user = null
        siPass = ""
        route = if (pairing != null) Route.MAIN else Route.SIGN_IN
    }

    fun unpair() {
        overlay = null
        stop()
        keep(null, null, null)
        pairNotice = null
        push = null
        tab = "home"
        route = if (store.key() != null) Route.WORKSPACES else Route.SIGN_IN
        if (route == Route.WORKSPACES) loadWorkspaces()
    }

    // ── capture ──

    private fun inScope(pkg: String): Boolean = when (scope.effectiveMode) {
        Scope.ONLY -> pkg in scopeSet
        Scope.EXCEPT -> pkg !in scopeSet
        else -> true
    }

    /** Patched apps in scope that trust another certificate than this phone's. */
    private fun olderCertApps(): List<String> =
        patch.olderCert(apps.orEmpty().map { it.pkg }.filter(::inScope), cert.fingerprint)

    /** Takes the next gate before a capture, or starts it. */
    fun start() {
        if (pairing == null) return
        val older = olderCertApps()
        val consent = VpnService.prepare(ctx)
        val step = nextStartStep(
            disclosed = prefs.disclosed,
            preflightWarnings = older.isNotEmpty(),
            preflightAcknowledged = preflightOk,
            notificationsToAsk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !prefs.notificationsAsked &&
                ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED,
            vpnConsentNeeded = consent != null,
        )
        when (step) {
            StartStep.DISCLOSE -> overlay = Overlay.Disclosure
            StartStep.PREFLIGHT -> overlay = Overlay.Preflight(older.map(::labelOf))
            StartStep.NOTIFICATIONS -> effect(Effect.AskNotifications)
            StartStep.VPN -> effect(Effect.AskVpn(consent!!))
            StartStep.START -> launchCapture()
        }
    }

    private fun launchCapture() {
        preflightOk = false
        viewModelScope.launch {
            // The CA is made here when there is none, so every capture has one.
            io { generateCaPemResult() }
            refreshCert()
            watch.asked(SystemClock.elapsedRealtime())
            phase = Phase.STARTING
            ctx.startForegroundService(Intent(ctx, CaptureService::class.java).setAction(CaptureService.START))
        }
    }

    /** A running capture takes a new token, scope or setting through a fresh start of the service. */
    private fun restartCapture() { if (phase != Phase.IDLE) launchCapture() }

    fun stop() {
        if (phase == Phase.IDLE && !CaptureService.running) return
        watch.stopped()
        phase = Phase.IDLE
        ctx.startService(Intent(ctx, CaptureService::class.java))
    }

    fun acceptDisclosure() { prefs.disclosed = true; overlay = null; start() }
    fun declineDisclosure() { overlay = null }
    fun startAnyway() { preflightOk = true; overlay = null; start() }
    fun notificationsAnswered() { prefs.notificationsAsked = true; start() }

    fun vpnAnswered(ok: Boolean) {
        if (ok) launchCapture() else say("Capture needs Android's VPN connection.", R.drawable.ic_info)
    }

    fun act(a: DiagAction) = when (a) {
        DiagAction.OPEN_DASHBOARD -> openDashboard()
        DiagAction.SCAN_NEW_CODE -> scan()
        // A new token reaches the engine through a fresh start of the service.
        DiagAction.PAIR_AGAIN -> workspace?.let { ws -> pairWith(ws, ::restartCapture) } ?: Unit
    }

    fun chooseScopeMode(mode: String) { scopeMode = mode; ScopePrefs.save(ctx, mode, scopeSet); restartCapture() }

    fun toggleScopeApp(pkg: String) {
        scopeSet = if (pkg in scopeSet) scopeSet - pkg else scopeSet + pkg
        ScopePrefs.save(ctx, scopeMode, scopeSet)
        restartCapture()
    }

    /** Opens the scope sheet with the apps in scope first, the rest by name. */
    fun openScope() {
        apps = apps?.sortedWith(ScopeAppsComparator(this).thenBy(String.CASE_INSENSITIVE_ORDER) { it.label })
        overlay = Overlay.Scope
    }

    fun allowFull() { fullCapture = true; overlay = null }

    // ── certificate ──

    private val caFile get() = File(ctx.filesDir, "ca.pem")

    private fun refreshCert() {
        val pem = caPemForSaving()
        cert = CertInfo(pem != null, pem?.let(::caFingerprint), if (pem != null) caFile.lastModified() else 0, pem != null && inAndroid(pem))
    }

    /** Whether Android's user certificate store holds [pem]. */
    private fun inAndroid(pem: String): Boolean = runCatching {
        val ours = CertificateFactory.getInstance("X.509").generateCertificate(pem.byteInputStream())
        val store = KeyStore.getInstance("AndroidCAStore").apply { load(null) }
        store.aliases().toList().any { it.startsWith("user:") && store.getCertificate(it) == ours }
    }.getOrDefault(false)

    fun saveCa() = effect(Effect.SaveCa("torvarex-mobile-ca.pem"))

    fun caPemForSaving(): String? = caFile.takeIf { it.exists() }?.readText()

    fun certSaved(ok: Boolean) =
        if (ok) say("Certificate saved.", R.drawable.ic_check_circle) else say("Couldn't save the certificate.", R.drawable.ic_warning)

    fun resetCertificate() {
        val wasTrusted = cert.inAndroid
        caFile.delete()
        File(ctx.filesDir, "ca.key").delete()
        refreshCert()
        overlay = if (wasTrusted) Overlay.RemoveOldCert else null
        if (!wasTrusted) say("Certificate reset. A new one is made on the next capture.", R.drawable.ic_check_circle)
    }

    fun securitySettings() { overlay = null; effect(Effect.SecuritySettings) }

    // ── apps and patching ──

    fun loadApps() {
        if (apps != null) return
        viewModelScope.launch {
            apps = io { installedApps() }
            refreshPatchStates()
        }
    }

    fun loadFacts(pkg: String) {
        if (pkg in facts || !factsLoading.add(pkg)) return
        viewModelScope.launch {
            io { loadFactsFor(pkg, appLabel(pkg)) }?.let { facts[pkg] = it }
            factsLoading -= pkg
        }
    }

    fun refreshPatchStates() {
        patchedApps = apps.orEmpty().map { it.pkg }.filter(patch::isPatched).toSet()
    }

    fun patchApp(pkg: String) {
        patch.start(pkg, labelOf(pkg), viewModelScope)
        viewModelScope.launch { patch.job.first { it?.running != true }; refreshPatchStates() }
    }

    fun exportPatched() {
        val job = patch.job.value ?: return
        effect(Effect.ExportApk("${job.pkg}-patched.apk"))
    }

    private companion object {
        val PRIVATE = Regex("""localhost|127\.\d+\.\d+\.\d+|10\.\d+\.\d+\.\d+|192\.168\.\d+\.\d+|172\.(1[6-9]|2\d|3[01])\.\d+\.\d+""")
    }
}
