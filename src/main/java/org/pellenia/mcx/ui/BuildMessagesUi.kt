package org.pellenia.mcx.ui

import org.pellenia.mcx.android.McxUiState
import org.pellenia.mcx.android.Provisioning

/**
 * Builds the Messages view-model via `HomeMapper.messages` from the service state, the
 * provisioned groups and contacts (empty when there is no provisioning) and the focus.
 */
fun buildMessagesUi(st: McxUiState, prov: Provisioning?, focus: String?): MessagesUi =
    HomeMapper.messages(
        st,
        prov?.groups ?: emptyList(),
        prov?.contacts ?: emptyList(),
        focus,
    )
