/*
 * Wraps leaveGroup as a (String) -> Unit, passing the value through without checking it first.
 */
package org.pellenia.mcx.ui

internal class LeaveGroup(private val receiver: McxViewModel) : (String) -> Unit {
    override fun invoke(groupUri: String) {
        receiver.leaveGroup(groupUri)
    }
}
