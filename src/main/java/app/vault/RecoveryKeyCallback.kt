package app.vault

/**
 * Told when a new vault recovery key has been made and its server part stored
 * (createVaultRecoveryKeyAndSend).
 */
fun interface RecoveryKeyCallback {
    fun onSuccess()
}
