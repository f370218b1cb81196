package org.pellenia.mcx.ui

object ThreadListItemsDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
