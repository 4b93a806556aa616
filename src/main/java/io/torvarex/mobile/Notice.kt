package io.torvarex.mobile

// What to tell the person, and how to tell it: a severity, a title and a
// sentence saying what happened and what to do next.
data class Notice(val level: Level, val title: String, val body: String)
