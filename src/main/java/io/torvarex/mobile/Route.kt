package io.torvarex.mobile

/** The screen the app shows; MAIN holds the tabs. */
enum class Route { SIGN_IN, DEVICE, WORKSPACES, MAIN }
