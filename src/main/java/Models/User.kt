/*
 * Adapts an id, a name and an optional icon to the chat library's IChatUser, which reads them
 * through getName and getIcon.
 */
package Models

import android.graphics.Bitmap
import com.github.bassaer.chatmessageview.model.IChatUser

/**
 * A chat user of ConversationFragment: the parent (id 0) or the administration (id 1).
 */
class User(val id: Int, private val name: String, private val icon: Bitmap?) : IChatUser {
    override fun getName(): String = name
    override fun getIcon(): Bitmap? = icon
}
