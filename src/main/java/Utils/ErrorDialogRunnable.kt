/*
 * Shows the error for a failed response, chosen by its status code and by dataSize, and must run
 * on the main thread because it builds dialogs and views. With null or non-zero dataSize, a 401
 * opens a logout dialog and any other status shows an alert with the body's "message" field. With
 * dataSize zero, a 401 sets the empty state and opens the same logout dialog. Logging out clears
 * the stored user in the background, then opens LoginActivity and finishes this activity.
 */
package Utils

import Models.AppDatabase
import Models.UserInfoInterface
import android.app.Activity
import android.content.Intent
import androidx.room.Room
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import com.valnovia.app4DaycareParentApp.R
import com.valnovia.app4daycareparentapp.GlobalVariableClass
import com.valnovia.app4daycareparentapp.LoginActivity
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import org.jetbrains.anko.doAsync
import org.json.JSONException
import org.json.JSONObject

class ErrorDialogRunnable(
    private val dataSize: Int?,
    private val res: Response,
    private val prlEmptystate: ProgressConstraintLayout?,
    private val context: Activity) : Runnable {
    override fun run() {
        // Null is treated like a non-empty list: status 500 with dataSize 5 or null shows the
        // alert, while status 500 with dataSize 0 shows nothing.
        if (dataSize == null || dataSize != 0) {
            // Only 401 leads to logout; every other status here, including 2xx, falls through to
            // the message alert.
            if (res.statusCode == 401) {
                MaterialDialog(context)
                    .cornerRadius(literalDp = 10F)
                    .show {
                        title(R.string.anothorizedtitle)
                        message(text = context.getString(R.string.anothorizedmessage))
                        // This handler runs only when the R.string.logout button is tapped.
                        positiveButton(R.string.logout) { dialog ->
                            val uii: UserInfoInterface = Room.databaseBuilder(
                                context,
                                AppDatabase::class.java,
                                "user_info"
                            ).build()
                                .userDao()
                            // Room rejects main-thread queries by default, so the delete and
                            // clearGlobalUser run in the background and are not awaited before
                            // LoginActivity starts.
                            doAsync {
                                uii.delete(uii.user)
                                (this@ErrorDialogRunnable.context.application as GlobalVariableClass).clearGlobalUser()
                            }
                            val intent = Intent(context, LoginActivity::class.java)
                            context.startActivity(intent)
                            // The override comes right after startActivity so it applies to that
                            // launch; finish then removes this activity so Back cannot return to
                            // it.
                            this@ErrorDialogRunnable.context.overridePendingTransition(
                                R.anim.enter_right_to_left,
                                R.anim.exit_right_to_left
                            )
                            this@ErrorDialogRunnable.context.finish()
                        }
                    }
            } else {
                MaterialDialog(context)
                    .cornerRadius(literalDp = 10F)
                    .show {
                        title(R.string.alert)
                        // A body that is not a JSON object, or has no "message" key, shows empty
                        // text.
                        message(
                            text = try {
                                // A body of {"message":"Invalid date"} shows the text Invalid
                                // date.
                                JSONObject(
                                    res.body().toByteArray().toString(Charsets.UTF_8)
                                ).optString("message", "")
                            } catch (e: JSONException) {
                                ""
                            }
                        )
                        positiveButton(R.string.ok)
                    }
            }
        } else {
            // Nothing loaded yet: only an unauthorized response is reported, via the empty state and a logout dialog
            if (res.statusCode == 401) {
                // A null prlEmptystate skips the empty state, but the dialog below still appears.
                prlEmptystate?.showEmpty(
                    R.drawable.anothorized,
                    context.getString(R.string.anothorizedtitle),
                    context.getString(R.string.anothorizedmessage)
                )
                MaterialDialog(context)
                    .cornerRadius(literalDp = 10F)
                    .show {
                        title(R.string.anothorizedtitle)
                        message(text = context.getString(R.string.anothorizedmessage))
                        // Same logout steps as the branch above: background delete and clear,
                        // LoginActivity with the same transition, then finish.
                        positiveButton(R.string.logout) { dialog ->
                            val uii: UserInfoInterface = Room.databaseBuilder(
                                context,
                                AppDatabase::class.java,
                                "user_info"
                            ).build()
                                .userDao()
                            doAsync {
                                uii.delete(uii.user)
                                (this@ErrorDialogRunnable.context.application as GlobalVariableClass).clearGlobalUser()
                            }
                            val intent = Intent(context, LoginActivity::class.java)
                            context.startActivity(intent)
                            this@ErrorDialogRunnable.context.overridePendingTransition(
                                R.anim.enter_right_to_left,
                                R.anim.exit_right_to_left
                            )
                            this@ErrorDialogRunnable.context.finish()
                        }
                    }
            }
        }
    }
}
