package io.torvarex.mobile.account

import java.security.GeneralSecurityException
import java.util.Base64

/**
 * Device-local account storage: the sealed account key, the signed-in user and
 * the chosen workspace, the install's `device_id`, and the free-form `origin`
 * payload.
 *
 * The key is stored only as a blob sealed by [Sealer], so any string store
 * behind [KeyValues] works.
 */
class AccountStore(private val values: KeyValues, private val sealer: Sealer) {

    /** The account key this install signs in with, or `null` when signed out / unreadable. */
    fun key(): String? {
        val sealed = values.get(KEY) ?: return null
        return try {
            // Malformed Base64 throws IllegalArgumentException here, while a blob that decodes but
            // can't be opened throws GeneralSecurityException; both clear the stored key.
            val bytes = sealer.open(Base64.getDecoder().decode(sealed))
            String(bytes, Charsets.UTF_8)
        } catch (_: GeneralSecurityException) {
            // The stored blob can't be opened; drop it so the user signs in again.
            values.put(KEY, null)
            null
        } catch (_: IllegalArgumentException) {
            values.put(KEY, null)
            null
        }
    }

    /** Persists a successful sign-in: the sealed key plus the user it resolved to. */
    fun saveSignIn(signedIn: SignedIn) {
        val sealed = sealer.seal(signedIn.key.toByteArray(Charsets.UTF_8))
        // Encoded as Base64 because KeyValues holds only strings; key() reverses this as Base64,
        // then open, then UTF-8.
        values.put(KEY, Base64.getEncoder().encodeToString(sealed))
        values.put(USERNAME, signedIn.user.username)
        values.put(EMAIL, signedIn.user.email)
    }

    /**
     * A stored username alone marks a user; a missing email reads back as "".
     */
    fun user(): StoredUser? {
        val name = values.get(USERNAME) ?: return null
        return StoredUser(username = name, email = values.get(EMAIL).orEmpty())
    }

    fun workspace(): ChosenWorkspace? {
        // The workspace id marks a stored workspace; a missing name, kind or org reads back as "".
        val id = values.get(WORKSPACE_ID) ?: return null
        return ChosenWorkspace(
            id = id,
            name = values.get(WORKSPACE_NAME).orEmpty(),
            kind = values.get(WORKSPACE_KIND).orEmpty(),
            org = values.get(WORKSPACE_ORG).orEmpty(),
        )
    }

    fun saveWorkspace(workspace: ChosenWorkspace?) {
        // Passing null clears all four entries.
        values.put(WORKSPACE_ID, workspace?.id)
        values.put(WORKSPACE_NAME, workspace?.name)
        // An empty kind or org is removed rather than stored, and workspace() maps the absent
        // entry back to "", so the round trip is unchanged.
        values.put(WORKSPACE_KIND, workspace?.kind?.ifEmpty { null })
        values.put(WORKSPACE_ORG, workspace?.org?.ifEmpty { null })
    }

    /** The credential this install signed in with, or `null` when never recorded. */
    var signedInWith: String?
        get() = values.get(VIA)
        set(value) {
            values.put(VIA, value)
        }

    /** Whether this install is currently paired from an account. */
    var pairedFromAccount: Boolean
        get() = values.get(FROM_ACCOUNT) == "1"
        set(value) {
            // False removes the entry instead of writing "0"; the getter treats any value but "1"
            // as false.
            values.put(FROM_ACCOUNT, if (value) "1" else null)
        }

    /** The free-form `origin` payload (null when unset). */
    fun origin(): String? = values.get(ORIGIN)

    fun saveOrigin(origin: String) {
        values.put(ORIGIN, origin)
    }

    /**
     * This install's stable, client-generated `device_id`, created on first use
     * and reused thereafter. A stored id that fails validation is replaced.
     */
    fun deviceId(): String {
        val existing = values.get(DEVICE_ID)
        // An invalid stored id is overwritten, so later calls return the new one.
        if (existing != null && DeviceIds.isValid(existing)) return existing
        val fresh = DeviceIds.fresh()
        values.put(DEVICE_ID, fresh)
        return fresh
    }

    /**
     * Forgets this install's credential, user, workspace and paired-from-account
     * state. The `device_id` and `origin` are kept.
     */
    fun signOut() {
        listOf(KEY, USERNAME, EMAIL, WORKSPACE_ID, WORKSPACE_NAME, WORKSPACE_KIND, WORKSPACE_ORG, FROM_ACCOUNT, VIA).forEach {
            values.put(it, null)
        }
    }

    private companion object {
        const val KEY = "account_key_sealed"
        const val USERNAME = "username"
        const val EMAIL = "email"
        const val WORKSPACE_ID = "workspace_id"
        const val WORKSPACE_NAME = "workspace_name"
        const val WORKSPACE_KIND = "workspace_kind"
        const val WORKSPACE_ORG = "workspace_org"
        const val FROM_ACCOUNT = "paired_from_account"
        const val ORIGIN = "origin"
        const val VIA = "signed_in_with"
        const val DEVICE_ID = "device_id"
    }
}
