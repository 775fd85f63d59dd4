/*
 * Drives a parent sign-up screen: three of its seven text fields are checked while the user types,
 * and on submit all seven are sent as one POST request. Each of those three fields' watchers
 * debounces its check through one shared Handler, and each check adds or removes a single message
 * in the shared errors list while marking its field. performRegister reads that list and whether
 * the fields are empty to choose between sending the request and showing a dialog. The server
 * reply then shows either a message dialog that closes the screen or a success toast. onDestroy
 * cancels pending checks before nulling the fields they read.
 */
package com.valnovia.app4daycareparentapp

import Utils.UtilsClass
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import kotlinx.android.synthetic.main.activity_register_user.*
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class RegisterUser : AppCompatActivity()
{
    /**
     * Holds validation messages as resource strings. Each message appears at most once because
     * every check removes its message before adding it again. performRegister sends only when this
     * list is empty.
     */
    private var errors: ArrayList<String>? = ArrayList()
    private var handler: Handler? = Handler()
    /**
     * Debounce wait in milliseconds. The check runnables also read it and run their check once
     * delay minus 500 ms has passed since the last edit.
     */
    private var delay: Long? = 1000 //1 seconds after user stops typing
    /**
     * Time of the last keystroke in the retype field, read by checkPasswordIfMatches.
     */
    private var lastRetypePasswordEdit: Long? = 0
    // The email and password fields' own last edits, so typing in another field does not hold
    // back their checks.
    private var lastEmailEdit: Long? = 0
    private var lastPasswordEdit: Long? = 0
    private var searchText: String? = ""

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_user)

        // The progress indicator stays hidden until a request is sent.
        pb_registerUserIndicator.hide()

        // Tapping the background, logo or card hides the keyboard and drops focus from every
        // field.
        registerMainLayout.setOnClickListener {
            clearFocus()
        }

        registerLogoImage.setOnClickListener {
            clearFocus()
        }

        registerFieldsCardView.setOnClickListener {
            clearFocus()
        }

        // Focus is cleared for every editor action. Only Done also submits and returns true to
        // consume the action; other actions return false so the default handling goes on.
        invitationCode.editText?.setOnEditorActionListener { v, actionId, event ->
            clearFocus()
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    this.performRegister()
                    true
                }
                else -> false
            }
        }

        register.setOnClickListener {
            this.performRegister()
        }

        email.editText?.addTextChangedListener( object : TextWatcher
        {
            override fun afterTextChanged(s: Editable?)
            {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
            {}
            override fun onTextChanged(enteredText: CharSequence?, start: Int, before: Int, count: Int)
            {
                //You need to remove this to run only once
                searchText = enteredText.toString()
                // Each keystroke cancels the pending email check and posts a new one delay ms
                // ahead, so the check runs once typing pauses. Example: keys at t=0 and t=400
                // leave one check at about t=1400.
                handler?.removeCallbacks(checkEmail)
                lastEmailEdit = System.currentTimeMillis()
                handler?.postDelayed(checkEmail, delay!!)
            }
        })

        password.editText?.addTextChangedListener( object : TextWatcher
        {
            override fun afterTextChanged(s: Editable?)
            {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
            {}
            override fun onTextChanged(enteredText: CharSequence?, start: Int, before: Int, count: Int)
            {
                //You need to remove this to run only once
                searchText = enteredText.toString()
                // Same debounce as the email field, feeding the 8-character length check.
                handler?.removeCallbacks(checkPasswordLength)
                lastPasswordEdit = System.currentTimeMillis()
                handler?.postDelayed(checkPasswordLength, delay!!)
            }
        })

        retypePassword.editText?.addTextChangedListener( object : TextWatcher
        {
            override fun afterTextChanged(s: Editable?)
            {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
            {}
            override fun onTextChanged(enteredText: CharSequence?, start: Int, before: Int, count: Int)
            {
                //You need to remove this to run only once
                searchText = enteredText.toString()
                // Same debounce, feeding the check that compares this field with the password
                // field.
                handler?.removeCallbacks(checkPasswordIfMatches)
                lastRetypePasswordEdit = System.currentTimeMillis()
                handler?.postDelayed(checkPasswordIfMatches, delay!!)
            }
        })
    }

    override fun onBackPressed()
    {
        // The slide animation is set after finish so it applies to this screen's exit.
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.enter_left_to_right, R.anim.exit_left_to_right)
    }

    override fun onDestroy()
    {
        super.onDestroy()
        errors = null
        // Pending checks must be removed before the fields below are nulled. A check that ran
        // afterwards would hit the !! on lastRetypePasswordEdit or delay and throw.
        handler?.removeCallbacks(checkPasswordIfMatches)
        handler?.removeCallbacks(checkPasswordLength)
        handler?.removeCallbacks(checkEmail)
        handler = null
        searchText = null
        lastRetypePasswordEdit = null
        lastEmailEdit = null
        lastPasswordEdit = null
        delay = null
    }

    private fun checkPasswordNumberOfCharacters()
    {
        // Enforces an 8-character minimum: "abc1234" (7 characters) marks the field and lists the
        // message, while "abc12345" (8) clears both.
        if(password.editText?.text.toString().length < 8)
        {
            password.editText?.error = getString(R.string.passwordMustbeLessThen8Characters)
            // Removing before adding keeps the message from being listed twice when the check
            // repeats.
            errors?.remove(getString(R.string.passwordMustbeLessThen8Characters))
            errors?.add(getString(R.string.passwordMustbeLessThen8Characters))
        }else{
            password.editText?.error = null
            errors?.remove(getString(R.string.passwordMustbeLessThen8Characters))
        }
    }

    private fun isPasswordsMatches()
    {
        // Runs only from the retype field's debounce, so it compares against whatever the password
        // field holds at that moment. The comparison is exact and case-sensitive.
        val password1 = password.editText?.text.toString()
        val password2 = retypePassword.editText?.text.toString()

        if(password1 != password2)
        {
            retypePassword.editText?.error = getString(R.string.passwordMissMatch)
            errors?.remove(getString(R.string.passwordMissMatch))
            errors?.add(getString(R.string.passwordMissMatch))
        }else{
            retypePassword.editText?.error = null
            errors?.remove(getString(R.string.passwordMissMatch))
        }
    }

    private fun performRegister()
    {
        // All seven fields must be non-empty and no validation message may be pending; only then
        // is the request sent, and the method returns early. Any failed condition falls through to
        // the dialogs below.
        if(parentName.editText?.text.toString().isNotEmpty())
        {
            if(mobileNumber.editText?.text.toString().isNotEmpty())
            {
                if(email.editText?.text.toString().isNotEmpty())
                {
                    if(password.editText?.text.toString().isNotEmpty())
                    {
                        if(retypePassword.editText?.text.toString().isNotEmpty())
                        {
                            if(username.editText?.text.toString().isNotEmpty())
                            {
                                if(invitationCode.editText?.text.toString().isNotEmpty())
                                {
                                    if(errors!!.isEmpty())
                                    {
                                        pb_registerUserIndicator?.show()
                                        // Sends the seven field values as name/value pairs with
                                        // POST. The success and fail callbacks below receive the
                                        // outcome.
                                        UtilsClass().doPromise(
                                            this@RegisterUser,
                                            mapOf(),
                                            "RegisterUserActivity",
                                            "https://app.registry.example/api/auth/register",
                                            "POST",
                                            "obj",
                                            "",
                                            "",
                                            arrayListOf(
                                                "code" to invitationCode.editText?.text.toString(),
                                                "name" to parentName.editText?.text.toString(),
                                                "email" to email.editText?.text.toString(),
                                                "username" to username.editText?.text.toString(),
                                                "mobile" to mobileNumber.editText?.text.toString(),
                                                "password" to password.editText?.text.toString(),
                                                "password_confirmation" to retypePassword.editText?.text.toString()
                                            ),
                                            ""
                                        ).success {
                                            // The callbacks wrap view work in runOnUiThread so it
                                            // runs on the main thread, whichever thread delivers
                                            // the result.
                                            runOnUiThread { pb_registerUserIndicator?.hide() }
                                            // A reply that has a message key is shown in a dialog,
                                            // and both OK and cancelling that dialog close this
                                            // screen. A reply without that key shows the success
                                            // toast and leaves the screen open.
                                            if ((it as JSONObject).has("message"))
                                            {
                                                runOnUiThread {
                                                    val dialog = MaterialDialog(this)
                                                    dialog.cornerRadius(literalDp = 10F)
                                                    dialog.title(res = R.string.alert)
                                                    dialog.message(text = it.optString("message", getString(R.string.registrationErrorOccured)))
                                                    dialog.positiveButton(res = R.string.ok) {
                                                        finish()
                                                    }
                                                    dialog.onCancel {
                                                        finish()
                                                    }
                                                    dialog.show()
                                                }
                                            }else{
                                                runOnUiThread {
                                                    Toast.makeText(applicationContext, getString(R.string.registrationSuccess), Toast.LENGTH_SHORT).show()
                                                }
                                            }
                                        }.fail {
                                            runOnUiThread {
                                                //make sure to turn off loading indicator
                                                pb_registerUserIndicator?.hide()
                                                //handle the error
                                                doAsync {
                                                    // The failure value is passed to
                                                    // UtilsClass.showErrorDialog from inside doAsync.
                                                    UtilsClass.showErrorDialog(it, this@RegisterUser)
                                                }
                                            }
                                        }


                                        return
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Pending validation messages take priority over the fill-required notice, even when some
        // fields are empty.
        if(errors!!.isNotEmpty())
        {
            var errorsConcatenatedString = ""

            for(i in 0 until errors!!.size)
            {
                // Joins the messages as a dash list: ["A", "B"] becomes "- A" after the first
                // pass, then "- A\n- B".
                errorsConcatenatedString = if(errorsConcatenatedString.isEmpty()) "- ${errors!![i]}" else "$errorsConcatenatedString\n- ${errors!![i]}"
            }

            val dialog = MaterialDialog(this)
            dialog.cornerRadius(literalDp = 10F)
            dialog.title(res = R.string.alert)
            dialog.message(text = errorsConcatenatedString)
            dialog.positiveButton(res = R.string.ok)
            dialog.show()
        }else{
            // Reached only when no messages are pending, so at least one required field is empty.
            val dialog = MaterialDialog(this)
            dialog.cornerRadius(literalDp = 10F)
            dialog.title(res = R.string.alert)
            dialog.message(res = R.string.fillRequiredFields)
            dialog.positiveButton(res = R.string.ok)
            dialog.show()
        }
    }

    private var checkEmail = Runnable {
        // Runs the check only when more than delay minus 500 ms (500 ms with the default) has
        // passed since the last email edit. Example: an edit at t=10000 and a run at t=11000 give
        // 11000 > 10500, so the address is validated.
        if (System.currentTimeMillis() > lastEmailEdit!! + delay!! - 500)
        {
            this@RegisterUser.isEmailValid(email.editText?.text.toString())
        }
    }

    private val checkPasswordIfMatches = Runnable {
        // Same time test, measured from the retype field's last edit.
        if (System.currentTimeMillis() > lastRetypePasswordEdit!! + delay!! - 500)
        {
            this@RegisterUser.isPasswordsMatches()
        }
    }

    /**
     * Same time test, measured from the password field's last edit.
     */
    private val checkPasswordLength = Runnable {
        if (System.currentTimeMillis() > lastPasswordEdit!! + delay!! - 500)
        {
            this@RegisterUser.checkPasswordNumberOfCharacters()
        }
    }

    private fun isEmailValid(emailText: String)
    {
        // Matches against Android's Patterns.EMAIL_ADDRESS. A valid address clears the field error
        // and removes the listed message, and an invalid one sets both.
        if(Patterns.EMAIL_ADDRESS.matcher(emailText).matches())
        {
            email.editText?.error = null
            errors?.remove(getString(R.string.emailError))
        }else{
            email.editText?.error = getString(R.string.emailError)
            errors?.remove(getString(R.string.emailError))
            errors?.add(getString(R.string.emailError))
        }
    }

    private fun clearFocus()
    {
        // The keyboard is hidden using the token of the currently focused view, taken before the
        // fields below drop focus.
        val inputManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(this.currentFocus?.windowToken, 0)
        parentName.editText?.clearFocus()
        mobileNumber.editText?.clearFocus()
        email.editText?.clearFocus()
        password.editText?.clearFocus()
        retypePassword.editText?.clearFocus()
        username.editText?.clearFocus()
        invitationCode.editText?.clearFocus()
    }
}
