package Utils

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog
import com.valnovia.app4DaycareParentApp.R
import com.vlonjatg.progressactivity.ProgressConstraintLayout

class NoConnectionDialogRunnable2(
    private val dataSize: Int?,
    private val prlEmptystate: ProgressConstraintLayout?,
    private val context: Activity) : Runnable {
    override fun run() {
        // Same rule as NoConnectionDialogRunnable: zero shows the no-internet empty state, and
        // null or non-zero shows a dialog. A null prlEmptystate shows nothing.
        if (dataSize == null || dataSize != 0) {
            MaterialDialog(context)
                .cornerRadius(literalDp = 10F)
                .show {
                    title(R.string.alert)
                    message(R.string.unableToConnect)
                    positiveButton(R.string.ok)
                }
        } else {
            prlEmptystate?.showEmpty(
                R.drawable.no_internet_connection,
                context.getString(R.string.noConnection),
                context.getString(R.string.unableToConnect)
            )
        }
    }
}
