/*
 * Severity for a Diag; diagnose uses only OK, WARN and INFO.
 */
package io.torvarex.mobile

enum class Level { OK, WARN, DANGER, INFO }
