/*
 * Password change form: current, new and repeated password go to onSubmit, which checks them.
 * Back, by arrow or system key, calls onBack. busy disables the form and shows a spinner.
 */
package org.pellenia.mcx.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun PasswordScreen(
    state: PasswordUi,
    onSubmit: (current: String, new: String, repeat: String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BackHandler(onBack = onBack)
    val current = rememberSaveable { mutableStateOf("") }
    val new = rememberSaveable { mutableStateOf("") }
    val repeat = rememberSaveable { mutableStateOf("") }
    Column(
        modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeader("Change password", onBack)
        PasswordField(current, "Current password", state.busy)
        PasswordField(new, "New password (at least 8 characters)", state.busy)
        PasswordField(repeat, "Repeat the new password", state.busy)
        state.error?.let { ErrorBanner(it) }
        if (state.busy) CircularProgressIndicator()
        Button(
            onClick = { onSubmit(current.value, new.value, repeat.value) },
            Modifier.fillMaxWidth(),
            enabled = !state.busy,
        ) { Text("Save the new password") }
    }
}

/** A password field over [value]; the sign-in form uses it too. */
@Composable
internal fun PasswordField(value: MutableState<String>, label: String, busy: Boolean) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}
