/*
 * Shows a form where a parent picks one of their children, enters a subject and body, and posts
 * them as a new message. The inflated view is stored and reused, and setup in onViewCreated runs
 * only once per fragment instance. The child selector's first callback calls getItemsValue, which
 * loads the children over the network and fills the selector. submitNewMessage checks the three
 * inputs and posts them; both requests show the loading indicator and move back to the UI thread
 * before touching views or dialogs.
 */
package com.valnovia.app4daycareparentapp

import Models.CustomViewModel
import Utils.SingleSelectField
import Utils.UtilsClass
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import com.balysv.materialripple.MaterialRippleLayout
import com.google.android.material.textfield.TextInputLayout
import com.wang.avi.AVLoadingIndicatorView
import org.json.JSONObject
import org.jetbrains.anko.doAsync

class NewMessageFragment : Fragment() {
    var field: SingleSelectField? = null
    private lateinit var globalVariableClass: GlobalVariableClass


    /**
     * Holds the view between onCreateView calls, so returning to this fragment brings back the
     * same hierarchy with its typed text and selector; onDestroy releases it.
     */
    private var viewFragment: View? = null
    /**
     * Starts false and becomes true after the first onViewCreated, so listeners and the selector
     * are attached only once even though the view is reused.
     */
    private var viewCreated: Boolean? = false

    override fun onDestroy() {
        super.onDestroy()
        viewFragment = null
        viewCreated = null
        field = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflates only on the first call; later calls return the stored view unchanged.
        if (viewFragment == null) {
            viewFragment =
                inflater.inflate(R.layout.new_message_fragment_layout, container, false)
        }
        return viewFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!viewCreated!!) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)
            setHasOptionsMenu(false)
            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_newMessageIndicator)
                .hide()
            // The application object is cast to GlobalVariableClass; its userToken goes with both
            // requests in this fragment.
            globalVariableClass =
                activity?.application as GlobalVariableClass

            requireView().findViewById<MaterialRippleLayout>(R.id.mp_sendMessage).setOnClickListener {
                clearFocus()
                submitNewMessage()
            }
            requireView().findViewById<Button>(R.id.sendMessageButton).setOnClickListener {
                clearFocus()
                submitNewMessage()
            }
            requireView().findViewById<ConstraintLayout>(R.id.newMessageMainView)
                .setOnClickListener {
                    clearFocus()
                }
            // The first lambda clears focus and then fetches the children list; the second
            // callback ignores its arguments.
            field = SingleSelectField(
                activity,
                getString(R.string.childName),
                null,
                null,
                {
                    clearFocus()
                    getItemsValue()
                },
                { _, _ -> },
                globalVariableClass
            )
            // Because this block runs once, the container ends up holding a single selector view.
            requireView().findViewById<LinearLayout>(R.id.selectFieldContainer)?.addView(field?.getField())
        }
    }

    private fun submitNewMessage() {

        // Sending needs a selected ID other than 0, which is the ID clearFields resets to, plus
        // non-empty subject and message text. isNotEmpty does not trim, so a space alone passes.
        // Any failed check shows the fill-required-fields alert instead.
        if (field?.getSelectedID() != 0 && requireView().findViewById<TextInputLayout>(R.id.subject).editText?.text.toString().isNotEmpty() && requireView().findViewById<TextInputLayout>(
                R.id.message
            ).editText?.text.toString().isNotEmpty()
        ) {
            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_newMessageIndicator)
                .show()
            // Form pairs posted to the messages endpoint, for example child_id "7" with the
            // subject and body exactly as typed.
            val params = ArrayList<Pair<String, String>>()
            params.add(Pair("child_id", field?.getSelectedID().toString()))
            params.add(
                Pair(
                    "subject",
                    requireView().findViewById<TextInputLayout>(R.id.subject).editText?.text.toString()
                )
            )
            params.add(
                Pair(
                    "body",
                    requireView().findViewById<TextInputLayout>(R.id.message).editText?.text.toString()
                )
            )
            UtilsClass().doPromise(
                activity!!,
                mapOf(Pair("token", globalVariableClass.userToken)),
                "NewMessageFragment",
                "https://app.parentportal.example/api/parents/messages",
                "POST",
                dataArray = params
            ).success {
                // The success and fail callbacks may run off the main thread, so view and dialog
                // work is posted to the UI thread; if the user has left the screen, nothing shows.
                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_newMessageIndicator)
                        .hide()
                    // Once the message is sent, the dialog either clears the form to write another
                    // one or pops the main navigation back stack.
                    MaterialDialog(activity!!).show {
                        cornerRadius(10f)
                        title(R.string.success)
                        message(R.string.messageSuccess)
                        positiveButton(R.string.addAnotherMessage) {
                            clearFields()
                        }
                        negativeButton(R.string.goBack) {
                            activity?.findNavController(R.id.fl_mainFragmentView)?.popBackStack()
                        }
                        cancelOnTouchOutside(true)
                        // Dismissing the dialog by touching outside it also clears the form, so
                        // the same message is not left ready to send again.
                        onCancel {
                            clearFields()
                        }
                    }
                }

            }.fail {
                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_newMessageIndicator)
                        ?.hide()
                    // Anko's doAsync runs the error dialog call on a background thread, passing
                    // the failure value given to fail.
                    doAsync {
                        UtilsClass.showErrorDialog(
                            it,
                            activity!!
                        )
                    }
                }
            }
        } else {
            MaterialDialog(activity!!).show {
                cornerRadius(10f)
                title(R.string.alert)
                message(R.string.fillRequiredFields)
                positiveButton(R.string.ok)
            }
        }
    }

    /**
     * Empties both text fields and resets the selector to an empty label with ID 0, so a later
     * submit is blocked until a child is chosen again.
     */
    fun clearFields() {
        clearFocus()
        requireView().findViewById<TextInputLayout>(R.id.subject).editText?.setText("")
        requireView().findViewById<TextInputLayout>(R.id.message).editText?.setText("")
        field?.setValue("", 0, null)
    }

    /**
     * Hides the keyboard for whichever view has focus in the activity, then removes focus from
     * both text fields so the cursor does not stay in them.
     */
    private fun clearFocus() {
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            activity?.currentFocus?.windowToken,
            0
        )
        requireView().findViewById<TextInputLayout>(R.id.subject).editText?.clearFocus()
        requireView().findViewById<TextInputLayout>(R.id.message).editText?.clearFocus()
    }

    /**
     * Fetches the parent's children and loads them into the selector, keeping the indicator
     * visible until parsing finishes or fails.
     */
    private fun getItemsValue() {
        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_newMessageIndicator)?.show()
        UtilsClass().doPromise(
            activity!!,
            mapOf(Pair("token", globalVariableClass.userToken)),
            "NewMessageFragment",
            "https://app.parentportal.example/api/parents/children"
        ).success { result ->
            try {
                val childrenID = arrayListOf<Int>()
                val childrenName = arrayListOf<String>()
                // One view model per child, built from the same entry as the ID and name lists.
                val childModels = arrayListOf<CustomViewModel>()

                // Each entry in the result's data array supplies id and an attributes object with
                // first_name, last_name, image and gender. For example,
                // {"id":7,"attributes":{"first_name":"Ana","last_name":"Lee"}} yields ID 7 and the
                // name "Ana Lee". If the attributes object is missing, the template renders the
                // name as "null null". If data is missing, the !! throws and the catch below
                // handles it.
                for (i in 0 until (result as JSONObject).optJSONArray("data")!!.length()) {
                    val child = result.optJSONArray("data")!!.optJSONObject(i)
                    childrenID.add(child?.optInt("id")!!)
                    childrenName.add("${child.optJSONObject("attributes")?.optString("first_name")} ${child.optJSONObject("attributes")?.optString("last_name")}")
                    childModels.add(
                        CustomViewModel(
                            childrenID = child.optInt(
                                "id"
                            ),
                            childrenName = "${
                                child.optJSONObject("attributes")?.optString("first_name")
                            } ${child.optJSONObject("attributes")?.optString("last_name")}",
                            imageCode = child.optJSONObject("attributes")?.optString("image"),
                            gender = child.optJSONObject("attributes")?.optString("gender")
                        )
                    )
                }

                // The three lists share indexes, so position i in each describes the same child
                // when they are handed to the selector.
                activity?.runOnUiThread {
                    field?.setItems(
                        childrenName,
                        childrenID,
                        childModels
                    )
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_newMessageIndicator)
                        ?.hide()
                }
            } catch (e: Exception) {
                activity?.runOnUiThread {
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_newMessageIndicator)
                        ?.hide()
                }
                UtilsClass.writeLogs(
                    activity,
                    "",
                    "NewMessageFragment",
                    null,
                    false,
                    null,
                    e
                )
            }
        }.fail {
            // A failed request hides the indicator and shows the error dialog, as in the send
            // path.
            activity?.runOnUiThread {
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_newMessageIndicator)
                    ?.hide()
                doAsync {
                    UtilsClass.showErrorDialog(it, activity as AppCompatActivity)
                }
            }
        }

    }
}
