/*
 * Starts a talk for each burst the call emits; collectLatest cancels the running talk on any new
 * value, so null only stops it.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal suspend fun CoroutineScope.startMediaTalk(client: McxClient, call: McxClient.Call) {
    call.talk.collectLatest { burst ->
        if (burst != null) client.talk(call, burst)
    }
}
