/*
 * Tests how a scanning client picks which group call to follow. shouldSwitch compares the current
 * activity (possibly null) with a candidate, and nextCall picks one from the running calls. Higher
 * urgency wins first, Emergency above ImminentPeril above Normal; then the selected group; then
 * the earlier place in the scan list, with groups off the list ranking last. A full tie keeps the
 * current call.
 */
package org.pellenia.mcx.core.scan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.pellenia.mcx.core.Urgency

class ScanRuleTest {
    private val scan = listOf("g2", "g3", "g1")

    @Test
    fun theCallToFollowIsChosenByUrgencyThenSelectionThenScanOrder() {
        val g1 = Activity("g1", Urgency.Normal)
        assertTrue(shouldSwitch(null, g1, "g9", scan))
        // Urgency beats selection: the selected g5 at ImminentPeril gives way to an Emergency on
        // g4.
        assertTrue(shouldSwitch(Activity("g5", Urgency.ImminentPeril), Activity("g4", Urgency.Emergency), "g5", scan))
        assertFalse(shouldSwitch(Activity("g1", Urgency.Emergency), Activity("g2", Urgency.ImminentPeril), "g2", scan))
        assertTrue(shouldSwitch(Activity("g2", Urgency.Normal), g1, "g1", scan))
        assertFalse(shouldSwitch(g1, Activity("g2", Urgency.Normal), "g1", scan))
        assertTrue(shouldSwitch(Activity("g3", Urgency.Normal), Activity("g2", Urgency.Normal), "g9", scan))
        // g8 is not on the scan list, so any group on it ranks higher at the same urgency.
        assertTrue(shouldSwitch(Activity("g8", Urgency.Normal), Activity("g3", Urgency.Normal), "g9", scan))
        // A tie keeps the current call.
        assertFalse(shouldSwitch(Activity("g8", Urgency.Normal), Activity("g7", Urgency.Normal), "g9", scan))
        assertFalse(shouldSwitch(g1, g1, "g1", scan))

        assertNull(nextCall(emptyList(), "g1", scan))
        val running = listOf(Activity("g7", Urgency.Normal), Activity("g3", Urgency.Normal), g1, Activity("g6", Urgency.Normal))
        assertEquals(g1, nextCall(running, "g1", scan))
        // With the selected g9 not running, g3 wins because it comes before g1 in the scan list
        // and g7 and g6 are not on it.
        assertEquals(Activity("g3", Urgency.Normal), nextCall(running, "g9", scan))
        // The added Emergency activity on g6 outranks the selected g1 at Normal.
        assertEquals(Activity("g6", Urgency.Emergency), nextCall(running + Activity("g6", Urgency.Emergency), "g1", scan))
    }
}
