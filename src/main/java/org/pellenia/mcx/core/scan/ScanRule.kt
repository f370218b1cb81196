/*
 * Ranks active group calls to decide which call to follow. better orders two calls by urgency,
 * then by whether the group is the selected one, then by position in the scan list. shouldSwitch
 * and nextCall both apply it.
 */
package org.pellenia.mcx.core.scan

import org.pellenia.mcx.core.Urgency

/**
 * True if [a] is preferred over [b]: higher urgency wins; at equal urgency the selected group
 * wins, then the group earlier among the scan groups.
 */
fun better(a: Activity, b: Activity, selected: String, scan: List<String>): Boolean {
    // Higher urgency always wins.
    if (a.urgency != b.urgency) return a.urgency > b.urgency
    val aSel = a.group == selected
    val bSel = b.group == selected
    if (aSel != bSel) return aSel
    // Groups missing from scan rank after all listed groups. Two missing groups tie, so neither is
    // better.
    return scan.indexOf(a.group).let { if (it < 0) Int.MAX_VALUE else it } < scan.indexOf(b.group)
        .let {
        if (it < 0) Int.MAX_VALUE else it
    }
}

/**
 * With no current call, any incoming call is taken. On a tie better returns false, so the current
 * call stays.
 */
fun shouldSwitch(current: Activity?, incoming: Activity, selected: String, scan: List<String>):
        Boolean = current == null || better(incoming, current, selected, scan)

/**
 * The running call to follow, or null if there is none.
 */
fun nextCall(running: List<Activity>, selected: String, scan: List<String>): Activity? =
    running.fold<Activity, Activity?>(null) { best, it ->
        if (best == null || better(it, best, selected, scan)) it else best
    }
