/*
 * Click handler that asks the actions to open this thread by id.
 */
package org.pellenia.mcx.ui

internal class ThreadListOpenAction(private val actions: MessagesActions, private val thread: ThreadItem) : () -> Unit {
    override fun invoke() {
        actions.onOpen(thread.id)
    }
}
