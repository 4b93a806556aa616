package io.torvarex.mobile

import io.torvarex.mobile.account.Problem
import io.torvarex.mobile.account.Refusal

// Turns the account module's Problem into the Notice shown on screen. The
// wording lives here, in one place.

// The server's stated refusal reason, or OTHER when there is none.
fun reasonOf(p: Problem): Refusal = (p as? Problem.Refused)?.reason ?: Refusal.OTHER

fun signInNotice(p: Problem, host: String): Notice = when {
    // Unreachable is checked first. reasonOf yields OTHER for anything not Refused, so only
    // refusals can match the next two branches.
    p is Problem.Unreachable -> Notice(
        Level.DANGER, "Can't reach $host.", "Check the phone's connection and try again.",
    )
    reasonOf(p) == Refusal.IN_REVIEW -> Notice(
        Level.WARN,
        "Your enterprise request is in review.",
        "We'll be in touch at your registered email once it's approved.",
    )
    reasonOf(p) == Refusal.RATE_LIMITED -> Notice(
        Level.WARN, "Too many sign-in attempts.", "Wait a few minutes, then try again.",
    )
    else -> signInOther(p)
}

/**
 * Any problem without its own wording here shows its own text unchanged.
 */
private fun signInOther(p: Problem): Notice = when (p) {
    Problem.WrongPassword -> Notice(
        Level.DANGER, "Could not sign in.",
        "The username or email and password don't match.",
    )
    // The account has no password, so the sentence points at the browser
    // sign-in instead.
    Problem.UseGoogle -> Notice(
        Level.INFO, "This account signs in with Google.",
        "It has no password. Use Sign in with browser below, and pick Google on the page that opens.",
    )
    else -> Notice(Level.DANGER, "Could not sign in.", p.text)
}

// Wording for failures while starting the browser sign-in.
fun deviceStartNotice(p: Problem, host: String): Notice = when (p) {
    is Problem.Unreachable -> Notice(
        Level.DANGER, "Couldn't start the sign-in.",
        "$host didn't answer. Check the phone's connection and try again.",
    )
    else -> Notice(Level.DANGER, "Couldn't start the sign-in.", p.text)
}

// The conditions that make a failed LIST more than a network wobble. Each is a
// different thing to tell the person, and each points at somewhere to go.
fun listTrouble(p: Problem): ListTrouble = when {
    // Checked in this order. A problem matching none, including a Refused with some other reason,
    // becomes OTHER.
    p is Problem.Unreachable -> ListTrouble.UNREACHABLE
    p == Problem.SignedOut -> ListTrouble.SIGNED_OUT
    reasonOf(p) == Refusal.EMAIL_UNVERIFIED -> ListTrouble.UNVERIFIED
    reasonOf(p) == Refusal.ACCOUNT_SUSPENDED -> ListTrouble.SUSPENDED
    else -> ListTrouble.OTHER
}

/**
 * The when covers every ListTrouble without an else, so a new value will not compile until it gets
 * wording here.
 */
fun listNotice(p: Problem, host: String): Notice = when (listTrouble(p)) {
    ListTrouble.UNREACHABLE -> Notice(
        Level.DANGER, "Couldn't load your workspaces.",
        "$host didn't answer. Check the phone's connection.",
    )
    ListTrouble.UNVERIFIED -> Notice(
        Level.WARN, "Verify your email address first.",
        "Open the link in the email we sent when you signed up, or ask for a new " +
            "one in the dashboard. Then try again.",
    )
    ListTrouble.SUSPENDED -> Notice(
        Level.DANGER, "This account is suspended.",
        "Until it is lifted, this phone cannot pair with a workspace. The " +
            "dashboard shows the reason and how to appeal.",
    )
    ListTrouble.SIGNED_OUT -> Notice(
        Level.WARN, "You have been signed out.", "This phone's key no longer works. Sign in again.",
    )
    ListTrouble.OTHER -> Notice(Level.DANGER, "Couldn't load your workspaces.", p.text)
}

// What to tell the person when PAIRING one of those workspaces fails.
fun pairNotice(p: Problem, host: String): Notice = when {
    // Workspace refusals come first, so they win over the account-level cases below.
    reasonOf(p) == Refusal.WORKSPACE_ARCHIVED -> Notice(
        Level.DANGER, "This workspace is archived.", "Restore it in the dashboard, or pick another workspace.",
    )
    reasonOf(p) == Refusal.WORKSPACE_SUSPENDED -> Notice(
        Level.DANGER,
        "This workspace is suspended.",
        "The organization that owns it is suspended. Pick another workspace, or ask its admin.",
    )
    reasonOf(p) == Refusal.NOT_MEMBER -> Notice(
        Level.DANGER,
        "You're not a member of this workspace any more.",
        "Someone removed you, or it was deleted. Pick another one.",
    )

    // Not this problem at all; the list-screen wording names the way out.
    listTrouble(p) == ListTrouble.UNVERIFIED -> listNotice(p, host)
    listTrouble(p) == ListTrouble.SUSPENDED -> listNotice(p, host)
    p == Problem.SignedOut -> listNotice(p, host)

    // Kept after the list cases and not sent to listNotice, so the title speaks of pairing rather
    // than loading workspaces.
    p is Problem.Unreachable -> Notice(
        Level.DANGER, "Couldn't pair this phone.",
        "$host didn't answer. Check the phone's connection and try again.",
    )
    // Unknown refusals still carry the server's own sentence.
    else -> Notice(Level.DANGER, "Couldn't pair this phone.", p.text)
}
