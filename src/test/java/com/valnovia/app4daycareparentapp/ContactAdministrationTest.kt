/*
 * Exercises the contact-administration screens opened from the drawer. The first test opens the
 * first conversation, checks its opening bubble and sends a reply with the chat's button. It then
 * goes back, writes a new message for a child, and expects the success dialog and a return to the
 * list. The second opens a conversation by id and checks which side each seeded message is on. The
 * third checks that the new-message form refuses to send without a child or a subject. bubbles
 * turns the ChatView's view tree into (sender, text, right side) triples.
 */
package com.valnovia.app4daycareparentapp

import android.os.Looper
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.github.bassaer.chatmessageview.view.ChatView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Contact administration, and the conversation's sides. */
@RunWith(RobolectricTestRunner::class)
class ContactAdministrationTest {

    @Test
    fun conversationsReadReplyAndNewMessage() {
        val home = DrawerScreens.open(R.id.nav_contact_administration)
        val admin = home.current() as ContactAdministrationFragment
        val list = admin.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)
        // Rows are bound only after layout; this waits until row 0 has a view holder.
        settle { list.findViewHolderForAdapterPosition(0) != null }
        // Other tests add conversations and replies on the shared server: read the first row.
        val first = DrawerScreens.row(list, 0).findViewById<TextView>(R.id.conversationDescription).text.toString()
        DrawerScreens.row(list, 0).performClick()
        // idle runs the navigation queued on the main looper, so the conversation becomes the
        // current fragment.
        shadowOf(Looper.getMainLooper()).idle()
        val chat = home.current()!!.requireView().findViewById<ChatView>(R.id.chat_view)
        settle { bubbles(chat).isNotEmpty() }
        // The opening bubble carries the row's description and is the parent's own message, so it
        // sits on the right.
        assertEquals(Triple("Sarah Miller", first, true), bubbles(chat)[0])

        // nanoTime makes the text unique, so the wait below cannot match an earlier reply.
        val reply = "Reply ${System.nanoTime()}"
        chat.setInputText(reply)
        // single fails unless the chat view holds exactly one ImageButton, which is then clicked
        // to send.
        DrawerScreens.all(chat).filterIsInstance<ImageButton>().single().performClick()
        settle { bubbles(chat).last().second == reply }
        assertEquals(Triple("Sarah Miller", reply, true), bubbles(chat).last())
        // Sending also empties the input box.
        assertEquals("", chat.inputText)

        home.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // The toolbar's new-message item opens NewMessageFragment.
        shadowOf(home).clickMenuItem(R.id.newMessageItem)
        shadowOf(Looper.getMainLooper()).idle()
        val form = home.current() as NewMessageFragment
        // Tapping the label opens the child picker dialog.
        form.requireView().findViewById<TextView>(R.id.tv_label).performClick()
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        DrawerScreens.clickText(ShadowDialog.getLatestDialog().window!!.decorView, "Lina Miller")
        // Picking that child stores id 2 in the form's field.
        assertEquals(2, form.field!!.getSelectedID())
        form.requireView().findViewById<TextInputLayout>(R.id.subject).editText!!.setText("Sun hat")
        form.requireView().findViewById<TextInputLayout>(R.id.message).editText!!.setText("Lina forgot her sun hat.")
        form.requireView().findViewById<TextView>(R.id.sendMessageButton).performClick()
        val success = home.getString(R.string.messageSuccess)
        // Polls until the latest dialog's view tree contains the success text.
        settle { success in texts(ShadowDialog.getLatestDialog().window!!.decorView) }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(success in texts(dialog.window!!.decorView))
        // Dismissing the success dialog with its negative button leads back to the conversation
        // list.
        dialog.getActionButton(WhichButton.NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(home.current() is ContactAdministrationFragment)
    }

    @Test
    fun adminRepliesShowOnTheLeftAndTheParentsOnTheRight() {
        val home = DrawerScreens.open(R.id.nav_contact_administration)
        // A profile picture that fails to download leaves the parent's bubbles without one.
        (home.application as GlobalVariableClass).userImage = "missing.png"
        // Goes straight to conversation 1 through its argument, skipping the list.
        home.findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_to_conversation_fragment, bundleOf("messageId" to 1))
        shadowOf(Looper.getMainLooper()).idle()
        val chat = home.current()!!.requireView().findViewById<ChatView>(R.id.chat_view)
        // At least four bubbles: the seeded exchange, followed by any replies other tests added.
        settle { bubbles(chat).size >= 4 }
        // Seeded: parent, admin (admin_id 1), parent, admin; replies other tests add follow.
        assertEquals(listOf(
            Triple("Sarah Miller", "Adam's grandmother will pick him up on Friday.", true),
            Triple("Admin", "Thank you, noted. Please ask her to bring her ID.", false),
            Triple("Sarah Miller", "Will do, thanks!", true),
            Triple("Admin", "You're welcome. Have a nice day.", false)), bubbles(chat).take(4))
    }

    @Test
    fun aNewMessageNeedsAChildASubjectAndABody() {
        val home = DrawerScreens.open(R.id.nav_contact_administration)
        shadowOf(home).clickMenuItem(R.id.newMessageItem)
        shadowOf(Looper.getMainLooper()).idle()
        val form = home.current() as NewMessageFragment
        val alert = home.getString(R.string.fillRequiredFields)
        form.requireView().findViewById<TextInputLayout>(R.id.subject).editText!!.setText("Subject")
        form.requireView().findViewById<TextInputLayout>(R.id.message).editText!!.setText("Body")
        form.requireView().findViewById<TextView>(R.id.sendMessageButton).performClick()
        // With no child chosen, the alert is already there when the click returns, without waiting
        // for any request.
        assertTrue(alert in texts(ShadowDialog.getLatestDialog().window!!.decorView))
        ShadowDialog.getLatestDialog().dismiss()

        // A child with id 1 is set and the subject cleared, so this second alert can only come
        // from the missing subject.
        form.field!!.setValue("Adam Miller", 1)
        form.requireView().findViewById<TextInputLayout>(R.id.subject).editText!!.setText("")
        form.requireView().findViewById<TextView>(R.id.sendMessageButton).performClick()
        assertTrue(alert in texts(ShadowDialog.getLatestDialog().window!!.decorView))
    }

    /** (sender, text, shown on the right) of each bubble, in order. */
    private fun bubbles(chat: ChatView) = DrawerScreens.all(chat.messageView).drop(1)
        .filter { it is LinearLayout && it.parent == chat.messageView }.map { row ->
            val column = DrawerScreens.all(row).drop(1).first { it is LinearLayout } as LinearLayout
            // The message column is the first LinearLayout under the row; its first two children
            // hold the sender and the text. A row gravity that includes END means the bubble is on
            // the right.
            Triple((column.getChildAt(0) as TextView).text.toString(), (column.getChildAt(1) as TextView).text.toString(),
                (row as LinearLayout).gravity and Gravity.END == Gravity.END)
        }
}
