/*
 * Shows one message thread as a chat: it loads the thread's replies from the server, draws them in
 * a ChatView, and posts new replies the parent types. onCreateView inflates the layout once and
 * returns the same view afterwards. onViewCreated runs setup only on its first call:
 * initializeChatView styles the chat and wires its listeners, then getConversations fetches the
 * thread. The messageId fragment argument picks the thread for both loading and replying, and
 * every request carries the user token from the application object. Network callbacks make all
 * view changes through runOnUiThread, and each path ends by hiding the loading indicator and
 * stopping the refresh spinner.
 */
package com.valnovia.app4daycareparentapp

import Models.User
import Utils.UtilsClass
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.bassaer.chatmessageview.model.IChatUser
import com.github.bassaer.chatmessageview.model.Message
import com.github.bassaer.chatmessageview.view.ChatView
import com.wang.avi.AVLoadingIndicatorView
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class ConversationFragment : Fragment() {

    /**
     * Inflated once and kept, so a recreated view hierarchy reuses the same layout and the
     * messages already in it.
     */
    private var viewFragment: View? = null
    /**
     * Guards onViewCreated so styling, listeners and the first load happen once per fragment
     * instance.
     */
    private var viewCreated: Boolean? = false
    private lateinit var globalVariableClass: GlobalVariableClass
    /**
     * Built in the success path of getConversations with id 0 and the parent's name and picture;
     * addReplyMessage needs it set before it can show a reply.
     */
    var loggedUser: IChatUser? = null
    /**
     * Has id 1 and a fixed placeholder picture; each reply that carries an admin_id is drawn as
     * this user.
     */
    var adminUser: IChatUser? = null

    /**
     * Drops the cached view and both chat users when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()

        viewFragment = null
        viewCreated = null
        adminUser = null
        loggedUser = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Returning the cached view instead of inflating again keeps the chat contents when the
        // view is recreated.
        return if (viewFragment == null) {

            viewFragment = inflater.inflate(R.layout.conversation_fragment, container, false)
            viewFragment!!

        } else
            viewFragment!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        if (!viewCreated!!) {

            viewCreated = true
            super.onViewCreated(view, savedInstanceState)

            setHasOptionsMenu(false)

            // The application object must be a GlobalVariableClass; it supplies the token, name,
            // image and day care code that both requests use.
            globalVariableClass = this.activity?.application as GlobalVariableClass

            initializeChatView()

            getConversations()
        }
    }

    /**
     * Downloads and decodes an image in a blocking call; an IOException is printed and gives null,
     * and data that BitmapFactory cannot decode also gives null.
     */
    fun getBitmapFromURL(src: String): Bitmap? {

        return try {

            val url = URL(src)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            // use closes the input stream once decoding finishes.
            connection.inputStream.use { BitmapFactory.decodeStream(it) }

        } catch (e: IOException) {

            e.printStackTrace()
            null
        }
    }

    /**
     * Fetches the whole thread and adds each reply to the chat; it is also the refresh action,
     * which clears the list before calling it.
     */
    private fun getConversations() {

        view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_conversationIndicator).show()

        val utilsClass = UtilsClass()

        // The messageId argument goes into the request path; when the argument is missing, getInt
        // gives 0.
        utilsClass.doPromise(activity!!, mapOf("token" to globalVariableClass.userToken),
                "ConversationFragment",
                "https://app.nursery-portal.example/api/parents/messages/${this.arguments?.getInt("messageId", 0)}").success { it ->
                    try {

                        val userName = globalVariableClass.userName
                        // An absent profile image is stored as the literal string "null"; one that
                        // cannot be downloaded leaves the parent without a picture too.
                        val userImage = if (globalVariableClass.userImage != "null") {
                            getBitmapFromURL("https://app.nursery-portal.example/uploads/${globalVariableClass.dayCareCode}/small/${globalVariableClass.userImage}")
                        } else {
                            null
                        }

                        // Both users are rebuilt on every load, so a refresh picks up the current
                        // name and picture.
                        loggedUser = User(0, userName, userImage)
                        val adminImage = BitmapFactory.decodeResource(resources, R.drawable.no_profile_image)
                        adminUser = User(1, "Admin", adminImage)

                        val result = it as JSONObject

                        // Replies sit two levels down, under relationships then replies; if a
                        // level is absent, replies is null, the !! below throws, and the catch
                        // only hides the indicators.
                        val relations = result.optJSONObject("relationships")?.optJSONObject("replies")

                        val replies = relations?.optJSONArray("replies")

                        for (i in 0 until replies!!.length()) {

                            val jsonReply = replies.getJSONObject(i)

                            // The set call below replaces only the date and time fields, so the
                            // milliseconds stay those of the moment the reply is parsed.
                            val sendTime = Calendar.getInstance()

                            // created_at is "yyyy-MM-dd HH:mm:ss"
                            val createdDate = jsonReply.optString("created_at").split(" ")

                            val dateList = createdDate[0].split("-")
                            val timeList = createdDate[1].split(":")

                            // Calendar months count from zero, hence the minus one: a month of 03
                            // becomes 2, which is March. A created_at without a space, or with too
                            // few parts, throws and ends the whole load in the catch.
                            sendTime.set(dateList[0].toInt(), dateList[1].toInt() - 1, dateList[2].toInt(), timeList[0].toInt(), timeList[1].toInt(), timeList[2].toInt())

                            activity?.runOnUiThread {

                                // A reply with an admin_id comes from staff and is drawn on the
                                // left through receive; a missing admin_id falls back to the
                                // string null, and the reply is treated as the parent's own and
                                // drawn on the right through send.
                                if (jsonReply.optString("admin_id", "null") != "null") {

                                    view?.findViewById<ChatView>(R.id.chat_view)?.receive(Message.Builder()
                                            .setUser(adminUser!!)
                                            .setRight(false)
                                            .setText(jsonReply.optString("body", ""))
                                            .setSendTime(sendTime)
                                            .hideIcon(false)
                                            .build())

                                } else {

                                    view?.findViewById<ChatView>(R.id.chat_view)?.send(Message.Builder()
                                            .setUser(loggedUser!!)
                                            .setRight(true)
                                            .setSendTime(sendTime)
                                            .setText(jsonReply.optString("body", ""))
                                            .hideIcon(false)
                                            .build())
                                }
                            }
                        }

                        // This is posted after every message runnable, so the indicators are
                        // hidden only once all replies have been queued to the chat.
                        activity?.runOnUiThread {

                            view?.findViewById<AVLoadingIndicatorView>(R.id.pb_conversationIndicator)?.hide()
                            view?.findViewById<ChatView>(R.id.chat_view)?.setRefreshing(false)
                        }
                    } catch (e: Exception) {

                        // Any parse or data error stops the spinners and is logged; replies
                        // already posted stay in the chat.
                        activity?.runOnUiThread {

                            view?.findViewById<AVLoadingIndicatorView>(R.id.pb_conversationIndicator)?.hide()
                            view?.findViewById<ChatView>(R.id.chat_view)?.setRefreshing(false)
                        }

                        UtilsClass.writeLogs(activity, "", "ConversationFragment", null, false, null, e)
                    }
                }
                .fail { it ->

                    activity?.runOnUiThread {

                        // A failed request hides the indicators and passes the error to
                        // showErrorDialog with the hosting activity.
                        view?.findViewById<AVLoadingIndicatorView>(R.id.pb_conversationIndicator)?.hide()
                        view?.findViewById<ChatView>(R.id.chat_view)?.setRefreshing(false)

                        doAsync {
                            UtilsClass.showErrorDialog(it, activity as AppCompatActivity)
                        }
                    }
                }
    }

    /**
     * Styles the chat and wires its three listeners; it needs the view and the activity to exist,
     * so it runs from onViewCreated.
     */
    private fun initializeChatView() {

        view!!.findViewById<ChatView>(R.id.chat_view)?.setRightBubbleColor(ContextCompat.getColor(activity!!, R.color.rightBubble))
        view!!.findViewById<ChatView>(R.id.chat_view)?.setLeftBubbleColor(ContextCompat.getColor(activity!!, R.color.leftBubble))
        view!!.findViewById<ChatView>(R.id.chat_view)?.setBackgroundColor(Color.WHITE)
        view!!.findViewById<ChatView>(R.id.chat_view)?.setSendIcon(R.drawable.ic_action_send)
        view!!.findViewById<ChatView>(R.id.chat_view)?.setEnableSwipeRefresh(true)
        view!!.findViewById<ChatView>(R.id.chat_view)?.setRightMessageTextColor(ContextCompat.getColor(activity!!, R.color.rightMessageTextColor))
        view!!.findViewById<ChatView>(R.id.chat_view)?.setLeftMessageTextColor(ContextCompat.getColor(activity!!, R.color.leftMessageTextColor))
        view!!.findViewById<ChatView>(R.id.chat_view)?.setUsernameTextColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
        view!!.findViewById<ChatView>(R.id.chat_view)?.setSendTimeTextColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
        view!!.findViewById<ChatView>(R.id.chat_view)?.setDateSeparatorColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
        view!!.findViewById<ChatView>(R.id.chat_view)?.setInputTextHint(getString(R.string.enterTextMessage))
        view!!.findViewById<ChatView>(R.id.chat_view)?.setMessageMarginTop(16)
        view!!.findViewById<ChatView>(R.id.chat_view)?.setMessageMarginBottom(16)

        // Shows the indicator and sends the input text as a reply; the input is cleared only when
        // the server accepts it.
        view!!.findViewById<ChatView>(R.id.chat_view)?.setOnClickSendButtonListener {

            view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_conversationIndicator).show()
            val message = view!!.findViewById<ChatView>(R.id.chat_view)?.inputText!!
            addReplyMessage(message)
        }

        // Swipe refresh empties the list before reloading, because getConversations appends every
        // reply and would otherwise duplicate them.
        view!!.findViewById<ChatView>(R.id.chat_view)?.setOnRefreshListener {

            view!!.findViewById<ChatView>(R.id.chat_view)?.messageView?.removeAll()
            getConversations()
        }

        view!!.findViewById<ChatView>(R.id.chat_view)?.setSendButtonColor(ContextCompat.getColor(activity!!, R.color.subtitleColor))
        // The button starts disabled and grey because the input is empty; the watcher below
        // switches colour and state together.
        view!!.findViewById<ChatView>(R.id.chat_view)?.setEnableSendButton(false)

        // The send button is only enabled while there is text to send
        view!!.findViewById<ChatView>(R.id.chat_view)?.addInputChangedListener(object : TextWatcher {

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Any text, even only spaces, enables the button, and an empty field makes it grey
                // and disabled again.
                if (s.toString().isNotEmpty()) {

                    view!!.findViewById<ChatView>(R.id.chat_view)?.setSendButtonColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
                    view!!.findViewById<ChatView>(R.id.chat_view)?.setEnableSendButton(true)
                } else {

                    view!!.findViewById<ChatView>(R.id.chat_view)?.setSendButtonColor(ContextCompat.getColor(activity!!, R.color.subtitleColor))
                    view!!.findViewById<ChatView>(R.id.chat_view)?.setEnableSendButton(false)
                }

            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })
    }

    /**
     * Posts one reply to the current thread and, on success, appends it to the chat instead of
     * reloading the thread.
     */
    private fun addReplyMessage(message: String) {

        val utilsClass = UtilsClass()

        val params = mutableListOf<Pair<String, Any?>>()

        // message_id comes from the same argument getConversations uses, so the reply lands in the
        // thread on screen.
        params.add("message_id" to this.arguments!!.getInt("messageId", 0))
        params.add("body" to message)

        utilsClass.doPromise(activity!!, mapOf("token" to globalVariableClass.userToken), "ConversationFragment",
                "https://app.nursery-portal.example/api/parents/messages/reply", "POST", dataArray = params).success { it ->

                    activity?.runOnUiThread {

                        // The local copy is stamped with the device's current time, not with a
                        // time from the server.
                        val sendTime = Calendar.getInstance()

                        view?.findViewById<ChatView>(R.id.chat_view)?.send(Message.Builder()
                                .setUser(loggedUser!!)
                                .setRight(true)
                                .setText(message)
                                .hideIcon(false)
                                .setSendTime(sendTime)
                                .build())

                        // The input is cleared only here, so after a failure the typed text stays
                        // for another try.
                        view?.findViewById<ChatView>(R.id.chat_view)?.setInputText("")

                        view?.findViewById<AVLoadingIndicatorView>(R.id.pb_conversationIndicator)?.hide()
                        view?.findViewById<ChatView>(R.id.chat_view)?.setRefreshing(false)
                    }
                }
                .fail { it ->

                    activity?.runOnUiThread {

                        // On failure nothing is added to the chat; the indicators stop and the
                        // error dialog is shown.
                        view?.findViewById<AVLoadingIndicatorView>(R.id.pb_conversationIndicator)?.hide()
                        view?.findViewById<ChatView>(R.id.chat_view)?.setRefreshing(false)

                        doAsync {
                            UtilsClass.showErrorDialog(it, activity as AppCompatActivity)
                        }
                    }
                }
    }
}
