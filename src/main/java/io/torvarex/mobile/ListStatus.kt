package io.torvarex.mobile

// The list screen's states. EMPTY is success with nothing on the list; ERROR
// is a failed load.
enum class ListStatus { LOADING, READY, ERROR, EMPTY }
