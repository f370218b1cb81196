/*
 * Persists three values per MCPTT ID in one private SharedPreferences file: the affiliated group,
 * the set of muted group URIs and the selected group. Each value sits under its own prefixed key,
 * so the three never collide for the same ID. Every write goes through apply, so it is queued to
 * disk and seen at once by later reads in the same process. muted returns a copy of the stored
 * set.
 */
package org.pellenia.mcx.android

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers, per MCPTT ID, the affiliated group (`group:<id> → group URI`), the locally
 * muted groups and the selected group.
 */
class Affiliations(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The group affiliated to [mcpttId], or null if none is remembered (absent). */
    fun group(mcpttId: String): String? = prefs.getString(key(mcpttId), null)

    fun affiliate(mcpttId: String, groupUri: String) {
        prefs.edit().putString(key(mcpttId), groupUri).apply()
    }

    fun deaffiliate(mcpttId: String) {
        // Removes only the group key; the muted set and the selected group for the same ID are
        // kept.
        prefs.edit().remove(key(mcpttId)).apply()
    }

    /** The group URIs that are locally muted for [mcpttId]. */
    fun muted(mcpttId: String): Set<String> =
        prefs.getStringSet(mutedKey(mcpttId), emptySet())?.toSet() ?: emptySet()

    /** Replace the muted-group set for [mcpttId]. */
    fun setMuted(mcpttId: String, groups: Set<String>) {
        // An empty set is stored as an empty set, not removed; muted then returns it empty, the
        // same as for an ID that was never muted.
        prefs.edit().putStringSet(mutedKey(mcpttId), groups).apply()
    }

    /** The user's remembered selected group for [mcpttId], or null if none. */
    fun selected(mcpttId: String): String? = prefs.getString(selectedKey(mcpttId), null)

    /** Set the user's selected group for [mcpttId]. */
    fun setSelected(mcpttId: String, groupUri: String) {
        prefs.edit().putString(selectedKey(mcpttId), groupUri).apply()
    }

    private fun key(mcpttId: String) = "group:$mcpttId"

    private fun mutedKey(mcpttId: String) = "muted:$mcpttId"

    private fun selectedKey(mcpttId: String) = "selected:$mcpttId"

    private companion object {
        const val PREFS = "pellenia-mcx-affiliations"
    }
}
