/*
 * Signs a user in from the login screen and hands them on to the home screen. Tapping the button
 * or the keyboard's done key runs performLogin, which checks both fields and then calls loginUser.
 * loginUser posts the credentials with the stored push token and returns a promise, which the
 * response callback resolves with the JSON body or rejects with the failed response. On success
 * the version and account type are checked, and a parent account is saved to the local Room table,
 * copied into fields on the application object, and the activity finishes. The isShowDialog flag,
 * read from the launching intent, replaces every login attempt with an update prompt.
 */
package com.valnovia.app4daycareparentapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.room.Room
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import java.util.Locale
import kotlinx.android.synthetic.main.activity_login.*
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    /**
     * DAO for the local user table, assigned in onCreate, so performLogin depends on onCreate
     * having run first.
     */
    private lateinit var db: Models.UserInfoInterface
    /**
     * When true, every login attempt shows the update prompt instead of contacting the server.
     */
    private var isShowDialog = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        isShowDialog = intent.getBooleanExtra("isShowDialog", false)

        // Builds the Room database named user_info on each onCreate; the DAO taken from it is the
        // only handle this activity keeps.
        val appDb = Room.databaseBuilder(applicationContext, Models.AppDatabase::class.java, "user_info").build()
        db = appDb.userDao()
        // Taps on the background, the logo or the card dismiss the keyboard and drop focus from
        // both fields.
        loginMainLayout.setOnClickListener {
            clearFocus()
        }
        loginLogoImage.setOnClickListener {
            clearFocus()
        }
        loginFieldsCardView.setOnClickListener {
            clearFocus()
        }
        loginButton.setOnClickListener {
            performLogin()
        }
        contactSupport.setOnClickListener {
            // The current time in milliseconds gives each support email a distinct subject line.
            Utils.LogFileClass(this).sendEmail(
                subject = getString(R.string.app_name) + ": Log-" + System.currentTimeMillis()
            )
        }
        // Focus is cleared for any editor action, but only the done action starts a login;
        // returning true marks it handled, and false leaves other actions to the default handling.
        password.editText?.setOnEditorActionListener { _, actionId, _ ->
            clearFocus()
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    performLogin()
                    return@setOnEditorActionListener true
                }
                else -> return@setOnEditorActionListener false
            }
        }
        newUser.setOnClickListener {
            startActivity(Intent(this, RegisterUser::class.java))
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.exit_right_to_left)
        }
        forgetPassword.setOnClickListener {
            startActivity(Intent(this, ForgetPasswordActivity::class.java))
            overridePendingTransition(R.anim.enter_right_to_left, R.anim.exit_right_to_left)
        }
        Utils.UtilsClass.requestPermissions(
            this, arrayOf(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        )
        // Prompts at once on a flagged launch, not only when the user tries to log in.
        if (isShowDialog)
            showUpdateDialog()
    }

    private fun performLogin() {
        // This check comes first, so a flagged launch never sends credentials.
        if (isShowDialog) {
            showUpdateDialog()
            return
        }
        // Each field needs at least one character, and whitespace counts, so a single space passes
        // this check.
        if (username.editText!!.text.isNotEmpty() && password.editText!!.text.isNotEmpty()) {
            // The spinner shown here is hidden again on every outcome: the update dialog, the
            // parent path, the non-parent dialog, or a failure.
            pb_indicator.visibility = View.VISIBLE
            loginUser().success { result ->
                // Unsupported API versions require an app update
                if (BuildConfig.apiVersionMap.indexOf((result.optString("mobile_version", ""))) == -1) {
                    showUpdateDialog()
                } else {
                    when {
                        // Lowercasing with Locale.ROOT lets "Parent" or "PARENT" match whatever
                        // the device language; a missing data object or type gives null or "" and
                        // falls to the else branch.
                        result.optJSONObject("data")?.optString("type", "")
                            ?.lowercase(Locale.ROOT) == "parent" -> {
                            // Missing fields default to 0 or an empty string, and if the data
                            // object is absent every data-derived argument is null; the last
                            // argument is always an empty string.
                            val userInfo = Models.UserInfoModel(
                                result.optJSONObject("data")?.optInt("id", 0),
                                result.optJSONObject("data")?.optString("name", ""),
                                result.optJSONObject("data")?.optString("username", ""),
                                result.optJSONObject("data")?.optString("email", ""),
                                result.optJSONObject("data")?.optString("mobile", ""),
                                result.optJSONObject("data")?.optString("language", ""),
                                result.optJSONObject("data")?.optString("image", ""),
                                result.optJSONObject("data")?.optString("last_ip", ""),
                                result.optJSONObject("data")?.optString("last_logged_in_at", ""),
                                result.optJSONObject("data")?.optString("push_token", ""),
                                result.optJSONObject("data")?.optString("created_at", ""),
                                result.optJSONObject("data")?.optString("job_title", ""),
                                result.optString("token", ""),
                                result.optString("tenant", ""),
                                ""
                            )
                            // Any stored record matching this one is removed before the insert, so
                            // the table holds the newly returned session data.
                            db.delete(userInfo)
                            db.insertUser(userInfo)
                            (application as GlobalVariableClass).userToken =
                                userInfo.userToken
                            (application as GlobalVariableClass).dayCareCode =
                                userInfo.daycareCode
                            (application as GlobalVariableClass).userImage =
                                userInfo.userImage
                            (application as GlobalVariableClass).userName =
                                userInfo.userName
                            (application as GlobalVariableClass).userJobTitle =
                                userInfo.userJobTitle
                            (application as GlobalVariableClass).userEmail =
                                userInfo.userEmail
                            (application as GlobalVariableClass).userKey =
                                userInfo.userKey
                            (application as GlobalVariableClass).userMobile =
                                userInfo.userMobile

                            // UI changes are posted to the main thread because the promise
                            // callback is not assumed to run there.
                            runOnUiThread {
                                pb_indicator.visibility = View.GONE
                            }
                            val intent =
                                Intent(this@LoginActivity, HomeScreen::class.java)
                            // The type and id extras are forwarded only when type is present and
                            // non-empty; for example, a launch with type set and no id passes type
                            // and a null id.
                            if (this.intent.getStringExtra("type") != null && this.intent.getStringExtra(
                                    "type"
                                )?.isNotEmpty()!!
                            ) {
                                intent.putExtra("id", this.intent.getStringExtra("id"))
                                intent.putExtra("type", this.intent.getStringExtra("type"))
                            }
                            startActivity(intent)
                            overridePendingTransition(R.anim.enter_right_to_left, R.anim.exit_right_to_left)
                            // Finishing removes the login screen from the back stack, so pressing
                            // back on the home screen does not return here.
                            finish()
                        }
                        else -> {
                            // Non-parent accounts are not logged in: nothing is saved, and the
                            // dialog offers a store page for a different app.
                            runOnUiThread {
                                pb_indicator.visibility = View.GONE
                                MaterialDialog(this).show {
                                    cornerRadius(10f)
                                    title(R.string.alert)
                                    message(R.string.parenAppErrorMessage)
                                    positiveButton(R.string.installApp) {
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(
                                                    "https://play.google.com/store/apps/details?id=com.valnovia.app4DaycareTeacherApp&hl=en"
                                                )
                                            )
                                        )
                                    }
                                    negativeButton(R.string.cancel) {
                                        // Cancel only closes the dialog and leaves the user on the
                                        // login screen.
                                        it.cancel()
                                    }
                                }
                            }
                        }
                    }
                }
            }.fail { response ->
                runOnUiThread {
                    pb_indicator.visibility = View.GONE
                    // The failed response is handed to showErrorDialog from a background task
                    // started after the spinner is hidden.
                    doAsync {
                        Utils.UtilsClass.showErrorDialog(response, this@LoginActivity)
                    }
                }
            }
        } else {
            // With an empty field no request is made; only this prompt appears.
            MaterialDialog(this).show {
                cornerRadius(10f)
                title(R.string.alert)
                message(R.string.fillRequiredFields)
                positiveButton(R.string.ok)
            }
        }
    }

    private fun loginUser(): Promise<JSONObject, Response> {
        // The deferred is settled inside the HTTP callback, while the caller receives its promise
        // before the request completes.
        val deferred = deferred<JSONObject, Response>()
        val url = "https://login.service.example/api/auth/login"
        val postParams = java.util.ArrayList<Pair<String, Any?>>()
        postParams.add("username" to username.editText?.text.toString())
        postParams.add("password" to password.editText?.text.toString())
        // The push token comes from shared preferences under TOKEN and defaults to an empty
        // string, so the non-null assertion holds when no token was ever saved.
        postParams.add("push_token" to getSharedPreferences("myPreferences", MODE_PRIVATE).getString("TOKEN", "")!!)
        // Copy of the request data with the password masked, used for logging
        val logParams = java.util.ArrayList<Pair<String, Any?>>()
        // For example, username=a, password=b, push_token=t becomes username=a, password=***,
        // push_token=t; the real password goes only into the request.
        postParams.forEach { logParams.add(if (it.first == "password") it.first to "***" else it) }
        url.httpPost(postParams)
            .responseJson { _, response, result ->
                try {
                    // The Fuel result is destructured into the parsed body and the error, and the
                    // error decides which branch runs.
                    val (data, error) = result
                    if (error == null) {
                        // The promise is resolved before the success log is written.
                        deferred.resolve(data!!.obj())
                        Utils.UtilsClass.writeLogs(
                            this@LoginActivity,
                            url,
                            "LoginActivity",
                            response
                        )
                    } else {
                        // Failure logging receives the masked parameters and a true flag, while
                        // the success log gets neither.
                        doAsync {
                            Utils.UtilsClass.writeLogs(
                                this@LoginActivity,
                                url,
                                "LoginActivity",
                                response,
                                true,
                                logParams
                            )
                            // Rejected only once the log has read the error body: two threads
                            // reading it at once can fail.
                            deferred.reject(error.response)
                        }
                    }

                } catch (e: Exception) {
                    // A body that does not parse fails the login, so its error shows.
                    deferred.reject(response)
                    // Here the rejection has already happened before logging starts; the log gets
                    // a false flag, the masked parameters and the exception.
                    doAsync {
                        Utils.UtilsClass.writeLogs(
                            this@LoginActivity,
                            url,
                            "LoginActivity",
                            response,
                            false,
                            logParams,
                            e
                        )
                    }
                }
            }
        // Returned immediately, unsettled, until the response callback resolves or rejects it.
        return deferred.promise
    }

    private fun clearFocus() {
        val inputManager: InputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard using the focused view's window token, which is null when nothing has
        // focus.
        inputManager.hideSoftInputFromWindow(this.currentFocus?.windowToken, 0)
        username.editText?.clearFocus()
        password.editText?.clearFocus()
    }

    /**
     * Posts to the main thread, so it works both from the promise callback and from onCreate, and
     * it also hides any spinner left by a pending login.
     */
    fun showUpdateDialog() {
        runOnUiThread {
            pb_indicator.visibility = View.GONE
            MaterialDialog(this).show {
                cornerRadius(10f)
                title(R.string.alert)
                message(R.string.updateYourMobileApp)
                positiveButton(R.string.update) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.valnovia.app4DaycareParentApp&hl=en")
                        )
                    )
                }
                // Cancel only dismisses the prompt; while the flag is set, the next login attempt
                // shows it again.
                negativeButton(R.string.cancel)
            }
        }
    }

}
