/*
 * Inflates the webview layout once and returns its root together with the web view, the three
 * buttons and the bubble container, so callers reach each view by field instead of by id.
 */
package com.cysalia.only.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import com.cysalia.only.R

/** View binding for `activity_webview`, written by hand: the build has no view binding generator. */
class ActivityWebviewBinding private constructor(
    val root: FrameLayout,
    val webview: WebView,
    val btnCheats: Button,
    val btnSave: Button,
    val btnBubble: Button,
    val chatBubbleContainer: FrameLayout
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityWebviewBinding {
            // With no parent and attachToRoot false, inflate returns the layout's own root, and
            // the cast throws if that root is not a FrameLayout.
            val root = inflater.inflate(R.layout.activity_webview, null, false) as FrameLayout
            return ActivityWebviewBinding(root, root.findViewById(R.id.webview), root.findViewById(R.id.btn_cheats),
                root.findViewById(R.id.btn_save), root.findViewById(R.id.btn_bubble), root.findViewById(R.id.chat_bubble_container))
        }
    }
}
