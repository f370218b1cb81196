package org.pellenia.mcx.core

/** Registration state with the dispatcher. */
enum class Registration { Unregistered, Registering, Registered, Failed }
