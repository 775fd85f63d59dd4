/*
 * Shows a fixed alert with R.string.internalServerError and an OK button, independent of any
 * response; call run on the main thread.
 */
package Utils

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog
import com.valnovia.app4DaycareParentApp.R

class ServerErrorDialogRunnable(
    private val context: Activity) : Runnable {
    override fun run() {
        MaterialDialog(context)
            .cornerRadius(literalDp = 10F)
            .show {
                title(R.string.alert)
                message(R.string.internalServerError)
                positiveButton(R.string.ok)
            }
    }
}
