package com.evnemex.async_tasks

/**
 * An export to the SD card while no SD card is mounted.
 */
class NoSdCardMountedException : Exception()
