package Utils

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog
import com.valnovia.app4DaycareParentApp.R
import com.vlonjatg.progressactivity.ProgressConstraintLayout

class NoConnectionDialogRunnable(
    private val dataSize: Int?,
    private val prlEmptystate: ProgressConstraintLayout?,
    private val context: Activity) : Runnable {
    override fun run() {
        // With a size of zero, the empty-state layout replaces the content. Null or any other size
        // shows a dialog and leaves the layout as it is. A null prlEmptystate shows nothing.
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
