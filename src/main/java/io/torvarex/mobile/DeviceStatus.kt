/*
 * Plain enum of five statuses, OPENING through ERROR, with no fields.
 */
package io.torvarex.mobile

enum class DeviceStatus { OPENING, WAITING, DENIED, EXPIRED, ERROR }
