package io.torvarex.mobile

// The reason a list failure is more than a network wobble. Each deserves a
// sentence and the right action, not the server's refusal pasted in.
enum class ListTrouble { UNREACHABLE, UNVERIFIED, SUSPENDED, SIGNED_OUT, OTHER }
