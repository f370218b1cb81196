/*
 * Adapts cancelEmergency into a (String) -> Unit, handing the string straight to the view model.
 */
package org.pellenia.mcx.ui

internal class CancelEmergency(private val receiver: McxViewModel) : (String) -> Unit {
    override fun invoke(groupUri: String) {
        receiver.cancelEmergency(groupUri)
    }
}
