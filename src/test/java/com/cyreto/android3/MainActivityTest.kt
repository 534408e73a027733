/*
 * Robolectric tests of how MainActivity starts. A signed-out launch shows the intro, and the start
 * button appears only after at least six seconds. A signed-in launch opens HomeActivity, unless
 * the build fingerprint marks an emulator. The start button checks for Internet before it opens
 * SignUpByPhoneActivity. Each test launches through launch() and reads any dialog's text through
 * dialogMessage(), while reset() clears the Firebase auth, database and recorded analytics events
 * first.
 */
package com.cyreto.android3

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.batch.android.Batch
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before fun reset() {
        // The three resets run before every test, so a sign-in or a logged event from one test
        // cannot change another test's launch.
        FirebaseAuth.resetForTest(); FirebaseDatabase.resetForTest(); FirebaseAnalytics.events.clear()
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views are laid
     * out when it is returned.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Casts the newest dialog to an AlertDialog and reads its message view; a different dialog
     * type or a missing message view fails the test here.
     */
    private fun dialogMessage() =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test fun launchSignedOutShowsStartButtonAfterSixSeconds() {
        // These are read before any launch, so the Batch key and notification icon must already be
        // set by the time the application object exists.
        assertEquals("YOUR_BATCH_API_KEY", Batch.getConfig().apiKey)
        assertEquals(R.drawable.ic_notification, Batch.Push.getSmallIconResourceId())
        // The time is taken before launch, so the six-second bound below counts from the
        // activity's creation.
        val launched = System.currentTimeMillis()
        val a = launch()
        assertEquals("3.01", appVersion)
        val start = a.findViewById<Button>(R.id.startBtn)
        assertEquals(View.INVISIBLE, start.visibility)
        val logo = a.findViewById<ImageView>(R.id.introGifView)
        // The logo's corner pixel must differ from the colour behind it.
        assertNotEquals(((logo.parent as View).background as ColorDrawable).color,
                (logo.drawable as BitmapDrawable).bitmap.getPixel(0, 0))
        // waitFor only runs tasks already due and never moves the looper clock, so the button has
        // to appear through a real-time delay.
        StandIn.waitFor(15000) { start.visibility == View.VISIBLE }
        assertTrue(System.currentTimeMillis() - launched >= 6000)
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun launchSignedInOpensHomeUnlessEmulator() {
        FirebaseAuth.getInstance().signInForTest("uid1")
        // Signed in as uid1, the launch itself starts HomeActivity, with no click or wait needed.
        assertEquals(HomeActivity::class.java.name, shadowOf(launch()).nextStartedActivity.component!!.className)

        // With this fingerprint the activity stays put, and the start button answers with the
        // emulator dialog.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys")
        val emu = launch()
        assertNull(shadowOf(emu).nextStartedActivity)
        emu.findViewById<Button>(R.id.startBtn).performClick()
        StandIn.waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals("Sorry. You can't play it on emulator.", dialogMessage())
    }

    @Test fun startButtonNeedsInternetThenOpensSignUp() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        val a = launch()
        a.findViewById<Button>(R.id.startBtn).performClick()
        StandIn.waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals("This game requires Internet.", dialogMessage())
        assertNull(shadowOf(a).nextStartedActivity)

        shadowOf(cm).setActiveNetworkInfo(network)
        val online = launch()
        online.findViewById<Button>(R.id.startBtn).performClick()
        // The activity is checked right after the click, so SignUpByPhoneActivity starts
        // synchronously once a network exists.
        assertEquals(SignUpByPhoneActivity::class.java.name, shadowOf(online).nextStartedActivity.component!!.className)
        // Each recorded event is a pair whose first element is the event name; the start click
        // logs ReferredByUser last.
        assertEquals("ReferredByUser", FirebaseAnalytics.events.last().first)
    }
}
