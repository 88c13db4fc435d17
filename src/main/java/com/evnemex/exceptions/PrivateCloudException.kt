package com.evnemex.exceptions

/**
 * A private-cloud transfer that cannot go on (a file still downloading, a cancelled download).
 */
open class PrivateCloudException(message: String) : Exception(message)
