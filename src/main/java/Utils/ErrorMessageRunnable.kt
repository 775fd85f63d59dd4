/*
 * Shows an alert with a caller-supplied message and an OK button; call run on the main thread.
 */
package Utils

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import com.valnovia.app4DaycareParentApp.R
import kotlin.jvm.internal.Ref

class ErrorMessageRunnable(
    private val message: Ref.ObjectRef<String>,
    private val res: Response,
    private val context: Activity) : Runnable {
    override fun run() {
        MaterialDialog(context)
            .cornerRadius(literalDp = 10F)
            .show {
                title(R.string.alert)
                // element is read when run executes, so the value set last before then is shown.
                message(text = message.element)
                positiveButton(R.string.ok)
            }
    }
}
