/*
 * Receives Dexter's permission-request errors and only writes them to the app log through Logger.
 */
package de.melvivik.profilePictureCopier.ui

import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequestErrorListener

import de.melvivik.profilePictureCopier.util.logger.Logger

/**
 * Logs the errors of Dexter's permission requests.
 */
object PermissionErrorListener : PermissionRequestErrorListener {
    override fun onError(error: DexterError) {
        Logger.log("permission request failed: $error")
    }
}
