/*
 * Supplies wall-clock milliseconds as a function value that can serve as the client's clock.
 */
package org.pellenia.mcx.core

/** The wall clock in milliseconds. */
internal object CurrentTimeMillis : () -> Long {
  override fun invoke(): Long = System.currentTimeMillis()
}
