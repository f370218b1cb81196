/*
 * Adapts callPerson into a (String) -> Unit, passing the given string through without checks or
 * trimming.
 */
package org.pellenia.mcx.ui

internal class CallPerson(private val receiver: McxViewModel) : (String) -> Unit {
    override fun invoke(person: String) {
        receiver.callPerson(person)
    }
}
