package io.torvarex.mobile.account

import android.content.Context

/** A string store; putting null removes the entry. */
interface KeyValues {
    fun get(key: String): String?
    fun put(key: String, value: String?)
}

/** [KeyValues] over the app's SharedPreferences. */
class PrefsKeyValues(ctx: Context, name: String = "account") : KeyValues {
    private val prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
    override fun get(key: String): String? = prefs.getString(key, null)
    override fun put(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }
}
