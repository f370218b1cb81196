/*
 * A null value cancels any burst in progress and transmits nothing until a non-null burst arrives.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.flow.collectLatest

// Transmits every burst from [McxClient.VideoCall.sending]. A new burst
// cancels the transmission of the previous one (collectLatest).
internal suspend fun McxClient.sendVideoBursts(call: McxClient.VideoCall) {
    call.sending.collectLatest { burst ->
        if (burst != null) transmit(call, burst)
    }
}
