// Stand-in for the system's VPN setup behind android.net.VpnService.Builder (Robolectric has no shadow of it):
// records what the app asks for, and establish() hands out one end of a pipe whose other end tests write packets into.
package io.torvarex.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dns = mutableListOf<String>()
    val allowed = mutableListOf<String>()
    val disallowed = mutableListOf<String>()
    var sessionName: String? = null

    private fun note(action: () -> Unit): VpnService.Builder {
        action()
        last = this
        return real
    }

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int) = note { addresses += "$address/$prefixLength" }

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int) = note { routes += "$address/$prefixLength" }

    @Implementation
    protected fun addDnsServer(address: String) = note { dns += address }

    @Implementation
    protected fun addAllowedApplication(packageName: String) = note { allowed += packageName }

    @Implementation
    protected fun addDisallowedApplication(packageName: String) = note { disallowed += packageName }

    @Implementation
    protected fun setSession(name: String) = note { sessionName = name }

    /** The read end of a new pipe goes to the app; the write end is kept in [writeEnd]. */
    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        last = this
        val (read, write) = ParcelFileDescriptor.createPipe()
        writeEnd?.close()
        writeEnd = write
        return read
    }

    companion object {
        /** The builder the app used last. */
        var last: ShadowVpnBuilder? = null
            private set

        /** The pipe's write side from the last establish(): packets written here reach the app's engine. */
        var writeEnd: ParcelFileDescriptor? = null
            private set

        val lastAddresses: List<String> get() = last?.addresses.orEmpty()
        val lastAllowed: List<String> get() = last?.allowed.orEmpty()
        val lastDisallowed: List<String> get() = last?.disallowed.orEmpty()

        fun reset() {
            writeEnd?.close()
            writeEnd = null
            last = null
        }
    }
}
