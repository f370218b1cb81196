/*
 * Integer codes for requested dispositions, disposition indications and download indications. Each
 * group numbers from 1 on its own, so WANT_DELIVERY and WANT_DOWNLOAD_COMPLETE share the value 1,
 * and a code is read by its group.
 */
package org.pellenia.mcx.core.mcdata

/** McData disposition codes. */
object Disposition {
    // disposition requested
    const val WANT_DELIVERY = 1
    const val WANT_READ = 2
    const val WANT_DOWNLOAD_COMPLETE = 1
    const val WANT_DELIVERY_AND_READ = 3

    // disposition indication
    const val UNDELIVERED = 1
    const val DELIVERED = 2
    const val READ = 3
    const val DELIVERED_AND_READ = 4
    const val PREVENTED = 5

    // download indication
    const val DOWNLOAD_ACCEPTED = 1
    const val DOWNLOAD_REJECTED = 2
    const val DOWNLOAD_COMPLETED = 3
    const val DOWNLOAD_DEFERRED = 4
}
