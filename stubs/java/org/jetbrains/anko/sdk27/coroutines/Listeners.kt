// Stand-in for Anko's View.onClick from org.jetbrains.anko.sdk27.coroutines (not served here).
package org.jetbrains.anko.sdk27.coroutines

import android.view.View

/**
 * Runs handler with the clicked view on each click.
 */
fun View.onClick(handler: (v: View?) -> Unit) {
    // Plain call; Anko launches a coroutine.
    setOnClickListener { handler(it) }
}
