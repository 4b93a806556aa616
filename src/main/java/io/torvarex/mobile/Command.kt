/*
 * Two commands, START and STOP, carrying no data of their own.
 */
package io.torvarex.mobile

enum class Command { START, STOP }
