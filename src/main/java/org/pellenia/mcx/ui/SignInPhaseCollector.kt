/*
 * Calls the view model's sign-in handler once each time the phase enters SignInRequired, comparing
 * every state with the last phase held in a shared holder.
 */
package org.pellenia.mcx.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import org.pellenia.mcx.android.McxUiState
import org.pellenia.mcx.android.ServicePhase

/** FlowCollector class for phase-transition detection. Detects the moment the phase *becomes* SignInRequired. */
class SignInPhaseCollector(
    private val last: Ref.ObjectRef<ServicePhase?>,
    private val model: McxViewModel,
) : FlowCollector<McxUiState> {
    override suspend fun emit(st: McxUiState) {
        if (st.phase == ServicePhase.SignInRequired && last.element != ServicePhase.SignInRequired) {
            model.onSignInRequired(st.status)
        }
        // This is recorded after the check so that the comparison always sees the previous phase.
        last.element = st.phase
    }
}
