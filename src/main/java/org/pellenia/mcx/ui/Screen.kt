/*
 * Closed set of app screens, so a when over Screen must cover every case; only ConfigError carries
 * data, its message.
 */
package org.pellenia.mcx.ui

sealed interface Screen {
    data class ConfigError(val message: String) : Screen
    data object Loading : Screen
    data object Setup : Screen
    data object Login : Screen
    data object Password : Screen
    data object Home : Screen
    data object PttButtons : Screen
    data object Messages : Screen
    data object Video : Screen
}
