package io.torvarex.mobile.account

/** The server's reason for a refusal, as far as this client tells them apart. */
enum class Refusal {
    OTHER, IN_REVIEW, RATE_LIMITED, UNKNOWN, EMAIL_UNVERIFIED, ACCOUNT_SUSPENDED,
    WORKSPACE_ARCHIVED, WORKSPACE_SUSPENDED, NOT_MEMBER,
}
