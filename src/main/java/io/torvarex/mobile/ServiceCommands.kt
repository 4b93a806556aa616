package io.torvarex.mobile

/** Maps an intent action to the command the service should carry out; anything but start means stop. */
fun commandFor(action: String?): Command = if (action == CaptureService.START) Command.START else Command.STOP
