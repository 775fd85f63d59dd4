// Stand-in for com.github.bassaer:chatmessageview's IChatUser (the library is not served here).
package com.github.bassaer.chatmessageview.model

import android.graphics.Bitmap

/**
 * A chat participant: the name and icon shown on its bubbles.
 */
interface IChatUser {
    fun getName(): String?
    fun getIcon(): Bitmap?
}
