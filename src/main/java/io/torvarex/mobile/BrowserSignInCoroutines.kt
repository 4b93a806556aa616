package io.torvarex.mobile

import android.os.SystemClock
import io.torvarex.mobile.account.DeviceLogin
import io.torvarex.mobile.account.Outcome
import io.torvarex.mobile.account.SignedIn
import io.torvarex.mobile.account.awaitApproval
import kotlinx.coroutines.delay

// Browser sign-in coroutine wrappers around the approval flow.
// These supply the polling call, the delay and the monotonic clock that the
// approval flow uses.

/** Wait until the browser approves [login], polling the account API. */
suspend fun AppModel.awaitBrowserApproval(login: DeviceLogin): Outcome<SignedIn> {
    val api = api()
    // Elapsed-realtime is monotonic and keeps counting during sleep, so a wall-clock change cannot
    // shorten or stretch the wait. Cancelling the caller also ends the delay and stops polling.
    return awaitApproval(
        login,
        api::pollDeviceLogin,
        { delay(it) },
        { SystemClock.elapsedRealtime() },
    )
}

/** A fresh browser sign-in link bound to this device. */
suspend fun AppModel.startBrowserLogin(): Outcome<DeviceLogin> {
    return api().startDeviceLogin(clientInfo)
}
