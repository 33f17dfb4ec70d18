/*
 * Prints what the main screen shows at each step of a start under Robolectric. The screen's views
 * are printed once after start. If a consent activity was started for a result, OK is fed back to
 * it. If a dialog is then showing, its title, message and button labels are printed and its
 * negative button is tapped. The screen is printed again at the end. Each dump walks the view tree
 * from the window's decor view.
 */
package com.mad.app

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The README's start command (`mvn -q test -Dtest=ShowMainScreen`, left out of the normal test run):
 * starts App and MainActivity under Robolectric as Android would and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class ShowMainScreen {
    @Test
    fun show() {
        // setup() takes the activity through create, start and resume, as a launch would.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== Main screen after start")
        dump(activity.window.decorView)
        val consent = shadowOf(activity).nextStartedActivityForResult
        // The consent request may be absent, so both it and the dialog are optional and the
        // printout follows whichever path the screen took.
        if (consent != null) {
            println("== System VPN consent requested; the user allows it")
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
        if (dialog != null && dialog.isShowing) {
            val shadow = shadowOf(dialog)
            println("== Dialog: ${shadow.title} / ${shadow.message}")
            println("   [${dialog.getButton(AlertDialog.BUTTON_POSITIVE).text}] [${dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text}]")
            println("== The user taps [${dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text}]")
            // Taps the negative button named just above, then idles so its effects land before the
            // final dump.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("== Main screen")
        dump(activity.window.decorView)
    }

    private fun dump(view: View, depth: Int = 0) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
        // A WebView shows the last URL and extra headers its shadow recorded, and any TextView or
        // subclass shows its text. Other views are printed only when they have an id; null means
        // the view adds no line.
        val what = when (view) {
            is WebView -> "WebView url=${shadowOf(view).lastLoadedUrl} headers=${shadowOf(view).lastAdditionalHttpHeaders}"
            is TextView -> "${view.javaClass.simpleName} \"${view.text}\""
            else -> if (id.isNotEmpty()) view.javaClass.simpleName else null
        }
        if (what != null) println("  ".repeat(depth) + (if (id.isNotEmpty()) "#$id " else "") + what)
        // Children of an unprinted view keep that view's depth. For example, a FrameLayout with no
        // id that holds a TextView prints the TextView one level in from the FrameLayout's nearest
        // printed ancestor.
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), if (what != null) depth + 1 else depth)
    }
}
