package org.pellenia.mcx.core.scan

import org.pellenia.mcx.core.Urgency

/** A group with an active call at the given urgency. */
data class Activity(val group: String, val urgency: Urgency)
