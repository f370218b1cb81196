package org.pellenia.mcx.ui

/**
 * The handlers the home screen needs, bundled into one object.
 */
class HomeActions(
    val onLeave: () -> Unit,
    val onPtt: (Boolean) -> Unit,
    val onGoOnline: () -> Unit,
    val onGoOffline: () -> Unit,
    val onSignOut: () -> Unit,
    val onRenew: () -> Unit,
    val onChangePassword: () -> Unit,
    val onBroadcastPtt: (Boolean) -> Unit = {},
    val onSos: () -> Unit = {},
    val onCallPerson: (String) -> Unit = {},
    val onListen: (String, Boolean) -> Unit = { _, _ -> },
    val onSelect: (String) -> Unit = {},
    val onSwitch: (String) -> Unit = {},
    val onLeaveGroup: (String) -> Unit = {},
    val onDismissCrash: () -> Unit = {},
    val onEndEmergency: (String) -> Unit = {},
    val onHideAlert: (String, String) -> Unit = { _, _ -> },
    val onMessages: () -> Unit = {},
    val onVideo: () -> Unit = {},
    val onPttButtons: () -> Unit = {},
    val onAllowBackground: () -> Unit = {},
    val onAllowFullScreen: () -> Unit = {},
)
