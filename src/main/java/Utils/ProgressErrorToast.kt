/*
 * Any type other than -1, such as 0 or 1, gives the short duration.
 */
package Utils

import android.content.Context
import android.widget.Toast

/**
 * Shows a message as a toast; type -1 marks an error, which stays longer.
 */
object ProgressErrorToast {
    fun showToast(context: Context, message: String, type: Int) {
        Toast.makeText(context, message, if (type == -1) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }
}
