package org.pellenia.mcx.android

/** The IdMS refused the renewal. */
class IdmsRenewalRefused(message: String) : IdmsException(message)
