package com.evnemex.async_tasks

/**
 * An export target the app may not write to (no SD-card access granted).
 */
class NoFilePermissionsException : Exception()
