package org.pellenia.mcx.android

/** Where the service stands: off, online, or waiting for the user to sign in. */
enum class ServicePhase { Stopped, Running, SignInRequired }
