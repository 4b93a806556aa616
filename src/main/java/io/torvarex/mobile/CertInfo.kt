/*
 * Plain value holder for certificate facts; only the fingerprint may be null.
 */
package io.torvarex.mobile

data class CertInfo(
    val exists: Boolean,
    val fingerprint: String?,
    val madeAt: Long,
    val inAndroid: Boolean,
)
