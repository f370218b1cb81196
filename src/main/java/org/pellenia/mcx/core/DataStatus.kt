/*
 * Lists the delivery and read states a data-service chat line can report.
 */
package org.pellenia.mcx.core

enum class DataStatus { Sending, Sent, Failed, Undelivered,
    Delivered,
    /// Downloaded: the file body was fetched.
    Downloaded,
    Read,
    Received,
    Seen }
