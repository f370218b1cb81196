/*
 * Adapts switchTo into a (String) -> Unit that forwards each value unchanged to the view model.
 */
package org.pellenia.mcx.ui

internal class SwitchTo(private val receiver: McxViewModel) : (String) -> Unit {
    override fun invoke(groupUri: String) {
        receiver.switchTo(groupUri)
    }
}
