/*
 * Integer codes for the kind of content a single payload carries.
 */
package org.pellenia.mcx.core.mcdata

/** McData content kinds. */
object Content {
    const val TEXT = 1
    const val BINARY = 2
    const val HYPERLINKS = 3
    const val FILE_URL = 4
    const val LOCATION = 5
}
