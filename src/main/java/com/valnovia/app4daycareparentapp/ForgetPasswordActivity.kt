/*
 * Lets a user ask for a password reset. onCreate hides the loading indicator and points the button
 * at submitEmail. submitEmail checks that the e-mail field is not empty, shows the indicator and
 * POSTs the address as the single form pair "email". On success the server's "message" text
 * appears in a dialog; on failure the error goes to UtilsClass.showErrorDialog. Both paths hide
 * the indicator on the main thread first.
 */
package com.valnovia.app4daycareparentapp

import Utils.UtilsClass
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputLayout
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Sends the entered e-mail to the forgotten-password endpoint and shows the server's message.
 */
class ForgetPasswordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)
        // Stays hidden until a request is in flight; the safe call skips it when the layout has no
        // such view.
        findViewById<AVLoadingIndicatorView>(R.id.pb_forgetPasswordIndicator)?.hide()
        findViewById<Button>(R.id.forgetPasswordButton).setOnClickListener {
            submitEmail()
        }
    }

    /**
     * The same transition as RegisterUser, so the login screen slides back in.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.enter_left_to_right, R.anim.exit_left_to_right)
    }

    private fun submitEmail() {
        // The text is taken as typed, without trimming, so a value of only spaces counts as filled
        // in.
        val email = findViewById<TextInputLayout>(R.id.forgetPasswordEmail).editText?.text.toString()
        // Empty input stops here with an alert: no request is sent and the indicator stays hidden.
        if (email.isEmpty()) {
            MaterialDialog(this).show {
                cornerRadius(10f)
                title(R.string.alert)
                message(R.string.fillRequiredFields)
                positiveButton(R.string.ok)
            }
            return
        }
        findViewById<AVLoadingIndicatorView>(R.id.pb_forgetPasswordIndicator)?.show()
        val params = ArrayList<Pair<String, String>>()
        params.add(Pair("email", email))
        UtilsClass().doPromise(this, mapOf(), "ForgetPasswordActivity",
            "https://login.service.example/api/auth/password/forgot", "POST", dataArray = params)
            .success {
                // A response without "message" gives a success dialog with an empty body rather
                // than an error.
                val serverMessage = (it as JSONObject).optString("message", "")
                // runOnUiThread puts the dialog and indicator work on the main thread, whatever
                // thread the callback runs on.
                runOnUiThread {
                    findViewById<AVLoadingIndicatorView>(R.id.pb_forgetPasswordIndicator)?.hide()
                    MaterialDialog(this).show {
                        cornerRadius(10f)
                        title(R.string.success)
                        message(text = serverMessage)
                        positiveButton(R.string.ok)
                    }
                }
            }
            .fail {
                runOnUiThread {
                    findViewById<AVLoadingIndicatorView>(R.id.pb_forgetPasswordIndicator)?.hide()
                    // Anko's doAsync hands the error dialog call to a background thread, passing
                    // it the failure and this activity.
                    doAsync {
                        UtilsClass.showErrorDialog(it, this@ForgetPasswordActivity)
                    }
                }
            }
    }
}
