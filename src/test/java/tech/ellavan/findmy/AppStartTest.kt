/*
 * Checks the app's entry point from start to end. The launcher intent from the package manager
 * must name CalibrationActivity. Opening that activity with no device chosen must show the
 * "Nothing to calibrate yet" dialog, and its positive button must finish the activity.
 */
package tech.ellavan.findmy

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app's start: the launcher intent from the packaged manifest opens CalibrationActivity. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherOpensPickerThatSaysNothingToCalibrate() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(CalibrationActivity::class.java.name, launch.component!!.className)

        val controller = Robolectric.buildActivity(CalibrationActivity::class.java, launch).setup()
        // Runs work queued on the main thread during setup, so a dialog shown from a posted step
        // exists before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Nothing to calibrate yet", titleOf(dialog))

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue((controller.get() as Activity).isFinishing)
    }
}

/**
 * Also used by the calibration screen's tests. It reads the title through AppCompat's alertTitle
 * view, so a dialog without that view makes it throw a NullPointerException.
 */
fun titleOf(dialog: AlertDialog): String =
    dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
