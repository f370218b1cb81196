/*
 * Sign-in form: username and password go to onSignIn; while a renewal is asked for, a Cancel
 * button returns through onCancelRenewal. busy disables the form and shows a spinner.
 */
package org.pellenia.mcx.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LoginScreen(
    state: LoginUi,
    onSignIn: (username: String, password: String) -> Unit,
    onChangeServer: () -> Unit,
    modifier: Modifier = Modifier,
    onCancelRenewal: () -> Unit = {},
) {
    // Keyed on the stored username, so a name the view model fills in replaces the field.
    var username by rememberSaveable(state.username) { mutableStateOf(state.username) }
    val password = rememberSaveable { mutableStateOf("") }
    Column(
        modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            Modifier.widthIn(max = 460.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandHeader(
                if (state.renewal) "Your session ends soon: sign in again to stay connected"
                else "Sign in to $PRODUCT_NAME",
            )
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
                label = { Text("Username") },
                singleLine = true,
            )
            PasswordField(password, "Password", state.busy)
            state.error?.let { ErrorBanner(it) }
            if (state.busy) CircularProgressIndicator()
            Button(
                onClick = { onSignIn(username, password.value) },
                Modifier.fillMaxWidth().height(52.dp),
                enabled = !state.busy,
            ) { Text("Sign in") }
            if (state.renewal) {
                TextButton(onClick = onCancelRenewal, enabled = !state.busy) { Text("Cancel") }
            }
            TextButton(onClick = onChangeServer, enabled = !state.busy) { Text("Use another server") }
        }
    }
}
