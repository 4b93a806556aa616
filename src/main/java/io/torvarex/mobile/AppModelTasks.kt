package io.torvarex.mobile

import android.os.Build
import io.torvarex.mobile.account.AccountUser
import io.torvarex.mobile.account.ChosenWorkspace
import io.torvarex.mobile.account.Outcome
import io.torvarex.mobile.account.Paired
import io.torvarex.mobile.apps.AppFacts
import io.torvarex.mobile.apps.Apps
import io.torvarex.mobile.apps.InstalledApp

// One-shot helper coroutines that AppModel wraps.

suspend fun AppModel.verifyKeyTask(key: String): Outcome<AccountUser> = api().verifyKey(key)

/**
 * A native failure comes back as a failed Result instead of being thrown.
 */
suspend fun generateCaPemResult(): Result<String> = runCatching { Native.generateCaPem() }

suspend fun AppModel.pairDevice(key: String, ws: ChosenWorkspace): Outcome<Paired> {
    // Pairing sends the stored device id with the hardware model name.
    return api().pair(key, ws.id, store.deviceId(), Build.MODEL)
}

/** Read one installed app's facts; null if reading fails. */
suspend fun AppModel.readAppFacts(app: InstalledApp): AppFacts? = runCatching {
    // Any exception while reading becomes null, so one unreadable app can be skipped without
    // failing the whole list.
    Apps.read(ctx, app.pkg, app.label)
}.getOrNull()

/** Every installed app the Apps helper lists. */
suspend fun AppModel.installedApps(): List<InstalledApp> = Apps.installed(ctx)

/** Read one app's facts by package id; null if reading fails. */
suspend fun AppModel.loadFactsFor(pkg: String, label: String): AppFacts? = runCatching {
    Apps.read(ctx, pkg, label)
}.getOrNull()

/** One app's display name. */
suspend fun AppModel.appLabel(pkg: String): String = Apps.label(ctx, pkg)
