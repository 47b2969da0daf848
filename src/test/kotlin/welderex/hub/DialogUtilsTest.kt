/*
 * Shows a dialog through DialogUtils.showDialog in a Robolectric activity. The negative button,
 * given empty text, must be hidden. A back-key press must not dismiss the dialog. The positive
 * button must run its listener once and close the dialog.
 */
package welderex.hub

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DialogUtilsTest {
    @Test
    fun dialogClosesOnlyThroughTheButtonsThatHaveTextAndListener() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var clicked = 0
        val dialog = DialogUtils.showDialog(
            activity, "Title", "Message", "", { _, _ -> clicked = -1 }, "OK", { _, _ -> clicked++ }
        ) as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)

        // Dialog treats back as pressed only on a down followed by a tracked up, so both events
        // are sent; idleMainLooper then runs anything posted before the check.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dialog.dispatchKeyEvent(
            KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING)
        )
        ShadowLooper.idleMainLooper()
        assertTrue(dialog.isShowing)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // A value of 1 also shows the negative listener, which would set -1, never ran.
        assertEquals(1, clicked)
        assertFalse(dialog.isShowing)
    }
}
