package io.torvarex.mobile

import android.content.Context

/** The app's own kept settings. */
class Prefs(ctx: Context) {
    private val p = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)

    var notificationsAsked: Boolean
        get() = p.getBoolean("notifications_asked", false)
        set(v) = p.edit().putBoolean("notifications_asked", v).apply()

    /** The capture disclosure was accepted. */
    var disclosed: Boolean
        get() = p.getBoolean("disclosed", false)
        set(v) = p.edit().putBoolean("disclosed", v).apply()

    /** "phone", "dark" or "light". */
    var appearance: String
        get() = p.getString("appearance", "phone") ?: "phone"
        set(v) = p.edit().putString("appearance", v).apply()

    /** The kept pairing, stored as its pairing code. */
    var pairing: Pairing?
        get() = p.getString("pairing", null)?.let(Pairing::parse)
        set(v) = p.edit().putString("pairing", v?.code()).apply()

    /** The name the paired session shows in the dashboard. */
    var sessionName: String?
        get() = p.getString("session_name", null)
        set(v) = p.edit().putString("session_name", v).apply()
}
