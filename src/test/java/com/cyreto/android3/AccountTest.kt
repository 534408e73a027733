/*
 * Drives each account screen under Robolectric, typing into fields, clicking buttons and checking
 * stored records, alerts, analytics events and started activities. Each test starts from emptied
 * Firebase auth, database and analytics state reset through their test hooks. Helpers seed
 * records, sign a uid in, and launch an activity through its full start-up. They also run the main
 * looper after each click, so posted work has finished before assertions read state. Pushes,
 * profile stats, zip lookups and photo uploads complete asynchronously, so those tests poll with
 * StandIn.waitFor until the expected result appears.
 */
package com.cyreto.android3

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.FirebaseDatabase
import com.tapadoo.alerter.Alerter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import java.util.Calendar
import java.util.Random
import javax.imageio.ImageIO

/** Sign-up, username, referral, profile, update profile, invite and support screens. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * Each test starts with no signed-in user, an empty database and no recorded analytics events,
     * so nothing one test sees comes from another.
     */
    @Before fun reset() {
        FirebaseAuth.resetForTest(); FirebaseDatabase.resetForTest(); FirebaseAnalytics.events.clear()
    }

    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Runs every task queued on the main looper; launch and click call it so posted UI work and
     * listeners have finished before the assertions read state.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Writes value at the path from the database root; tests use it both to set up other users and
     * to overwrite one field of the signed-in user.
     */
    private fun seed(path: String, value: Any) { FirebaseDatabase.getInstance().reference.child(path).setValue(value) }
    /**
     * Reads back what is stored at the path; the assertions expect null for a missing path and
     * Long for whole numbers, e.g. seeding 5 reads back 5L.
     */
    private fun read(path: String) = FirebaseDatabase.readForTest(path)
    /**
     * The record is seeded only when data is non-empty, so signIn() alone leaves users/u1 absent;
     * seeding comes first so the screen finds the record on its first load.
     */
    private fun signIn(uid: String = "u1", data: Map<String, Any> = mapOf()) {
        if (data.isNotEmpty()) seed("users/$uid", data)
        FirebaseAuth.getInstance().signInForTest(uid)
    }
    /**
     * setup() takes the activity through create, start, resume and making it visible; idling
     * afterwards lets work posted during start-up run.
     */
    private fun <T : Activity> launch(c: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(c, intent ?: Intent(ctx, c)).setup().get().also { idle() }
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Idling after the click means handlers posted to the main looper have run by the time click
     * returns.
     */
    private fun Activity.click(id: Int) { findViewById<android.view.View>(id).performClick(); idle() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Robolectric removes the intent it hands back, so successive calls walk through started
     * activities in order, and null means nothing new was started.
     */
    private fun Activity.next(): String? = shadowOf(this).nextStartedActivity?.component?.className

    /**
     * "abc" fails validation with an alert. A ten-digit US number becomes +1 followed by its
     * digits, e.g. "212 736-5000" gives "+12127365000", and the test expects the state code NY for
     * its area code.
     */
    @Test fun signUpByPhoneSendsTheNumberWithTheStateOfItsAreaCode() {
        val a = launch(SignUpByPhoneActivity::class.java)
        a.type(R.id.editText_carrierNumber, "abc")
        a.click(R.id.continueBtn)
        assertEquals("Invalid Number", Alerter.getLastText().toString())
        a.type(R.id.editText_carrierNumber, "212 736-5000")
        a.click(R.id.continueBtn)
        val i = shadowOf(a).nextStartedActivity
        assertEquals(SignUpVerificationActivity::class.java.name, i.component!!.className)
        assertEquals("+12127365000", i.getStringExtra("phoneNum"))
        assertEquals("United States", i.getStringExtra("country"))
        assertEquals("US", i.getStringExtra("countryCode"))
        assertEquals("NY", i.getStringExtra("stateCode"))
        // After the hand-off the button shows its normal label again.
        assertEquals(a.getString(R.string.continueBtn), a.text(R.id.continueBtn))
    }

    /**
     * Builds the intent the phone screen would send, with a fixed state of TX; after launch
     * PhoneAuthProvider.lastCode holds the issued code.
     */
    private fun verify(phone: String): SignUpVerificationActivity {
        val i = Intent(ctx, SignUpVerificationActivity::class.java).putExtra("phoneNum", phone)
                .putExtra("country", "United States").putExtra("countryCode", "US").putExtra("stateCode", "TX")
        return launch(SignUpVerificationActivity::class.java, i)
    }

    @Test fun verificationRefusesAWrongCodeThenSignsInAndCreatesTheNewUser() {
        val a = verify("+12145550100")
        val code = PhoneAuthProvider.lastCode!!
        // Picks a six-digit code that surely differs from the issued one: "111111" when the issued
        // code is "000000", otherwise "000000".
        a.type(R.id.codeText, if (code == "000000") "111111" else "000000")
        a.click(R.id.continueBtn)
        // A wrong code must leave nobody signed in and keep the button usable for another try.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals("Invalid Code was entered.", Alerter.getLastText().toString())
        assertTrue(a.findViewById<Button>(R.id.continueBtn).isEnabled)
        a.type(R.id.codeText, code)
        a.click(R.id.continueBtn)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals(mapOf("phoneNumber" to "+12145550100", "country" to "United States", "country_code" to "US",
                "state" to "TX", "photo" to "http://", "activeSkips" to 1L), read("users/$uid"))
        assertEquals(UsernameActivity::class.java.name, a.next())
        assertEquals("NewUserCreated", FirebaseAnalytics.events.last().first)
    }

    @Test fun verificationOfAKnownUserGoesHome() {
        // The first pass creates the user record for this number; after sign-out, verifying the
        // same number finds that record and goes home instead.
        verify("+12145550100").apply { type(R.id.codeText, PhoneAuthProvider.lastCode!!); click(R.id.continueBtn) }
        FirebaseAuth.getInstance().signOut()
        val a = verify("+12145550100")
        a.type(R.id.codeText, PhoneAuthProvider.lastCode!!)
        a.click(R.id.continueBtn)
        assertEquals(HomeActivity::class.java.name, a.next())
        assertEquals("UserSignedIn", FirebaseAnalytics.events.last().first)
    }

    @Test fun usernameRefusesATakenNameAndSavesAFreeOne() {
        // Another user owns "takenname" in lowercase, and "TakenName" must still clash, so the
        // check ignores case; a free name is saved lowercased, e.g. "FreeName1" as "freename1".
        seed("users/other/username", "takenname")
        signIn()
        val a = launch(UsernameActivity::class.java)
        a.type(R.id.usernameBox, "TakenName")
        a.click(R.id.continueBtn)
        assertEquals("This username is already in use.", Alerter.getLastText().toString())
        // After a refused name the button shows its label again.
        assertEquals("Continue", a.text(R.id.continueBtn))
        assertNull(read("users/u1/username"))
        a.type(R.id.usernameBox, "FreeName1")
        a.click(R.id.continueBtn)
        assertEquals("freename1", read("users/u1/username"))
        assertEquals(ReferralActivity::class.java.name, a.next())
    }

    @Test fun usernameFilterLengthAndTheWayBackHome() {
        signIn()
        // With this extra set, saving returns home instead of moving on to the referral screen.
        val i = Intent(ctx, UsernameActivity::class.java).putExtra("homepage_username_required", 1)
        val a = launch(UsernameActivity::class.java, i)
        // The input filter drops the underscore, space and exclamation mark as they are typed, so
        // "ab_c d!" is shown as "abcd".
        a.type(R.id.usernameBox, "ab_c d!")
        assertEquals("abcd", a.text(R.id.usernameBox))
        // Four characters are under the minimum of five, so nothing is stored.
        a.click(R.id.continueBtn)
        assertEquals("Username minimum length is 5 and maximum length is 15.", Alerter.getLastText().toString())
        assertNull(read("users/u1/username"))
        a.type(R.id.usernameBox, "abcde")
        a.click(R.id.continueBtn)
        assertEquals("abcde", read("users/u1/username"))
        assertEquals(HomeActivity::class.java.name, a.next())
    }

    @Test fun referralCodeCreditsTheReferrerAndNotifiesIt() {
        val server = StandIn.start()
        seed("users/r1", mapOf("referCode" to "ab12cd", "rewardTickets" to 5, "activeSkips" to 2,
                "totalReferralSkips" to 1, "UUID" to "uuid-r1"))
        signIn(data = mapOf("username" to "newbie1"))
        val a = launch(ReferralActivity::class.java)
        // A leading space and capitals are accepted: " AB12CD" matches the stored code "ab12cd".
        a.type(R.id.referCode, " AB12CD")
        a.click(R.id.submitBtn)
        // The referrer gains 100 tickets (5 to 105), one active skip (2 to 3) and one referral
        // skip (1 to 2). The new user records the referrer, and referredUsers gets a Long date.
        assertEquals(105L, read("users/r1/rewardTickets"))
        assertEquals(3L, read("users/r1/activeSkips"))
        assertEquals(2L, read("users/r1/totalReferralSkips"))
        assertEquals("r1", read("users/u1/referBy"))
        assertTrue(read("referredUsers/r1/u1/date") is Long)
        assertEquals(HomeActivity::class.java.name, a.next())
        // The push is sent asynchronously, so the test polls until the server has one; its body
        // carries the referrer's uid and the UUID from the referrer's record.
        StandIn.waitFor { server.pushes().isNotEmpty() }
        val push = JSONObject(server.pushes().last())
        assertEquals("r1", push.getString("uid"))
        assertEquals("uuid-r1", push.getString("uuid"))
    }

    @Test fun referralFromACheaterCreditsNothingAndSkipGoesHome() {
        // A referrer marked as cheater gets no credit and the new user gets no referBy, but the
        // screen still goes home.
        seed("users/r1", mapOf("referCode" to "ab12cd", "rewardTickets" to 5, "isCheater" to "1"))
        signIn(data = mapOf("username" to "newbie1"))
        val a = launch(ReferralActivity::class.java)
        a.type(R.id.referCode, "ab12cd")
        a.click(R.id.submitBtn)
        assertEquals(5L, read("users/r1/rewardTickets"))
        assertNull(read("users/u1/referBy"))
        assertEquals(HomeActivity::class.java.name, a.next())
        // Skip goes home too and logs its own analytics event.
        a.click(R.id.skipBtn)
        assertEquals(HomeActivity::class.java.name, a.next())
        assertEquals("SkippedReferral", FirebaseAnalytics.events.last().first)
    }

    @Test fun ownUsernameThenAnUnknownCodeCreditsNobody() {
        signIn(data = mapOf("username" to "selfname1", "rewardTickets" to 7))
        val a = launch(ReferralActivity::class.java)
        // Entering one's own username is refused with the invalid-code text, and the button is
        // enabled again.
        a.type(R.id.referCode, "selfname1")
        a.click(R.id.submitBtn)
        assertEquals(a.getString(R.string.invalidCodeUsernameTxt), Alerter.getLastText().toString())
        assertTrue(a.findViewById<Button>(R.id.submitBtn).isEnabled)
        // An unknown code is refused the same way and writes nothing: tickets stay 7, there is no
        // referBy or referredUsers node, and no screen is started.
        a.type(R.id.referCode, "nosuchcode")
        a.click(R.id.submitBtn)
        assertEquals(7L, read("users/u1/rewardTickets"))
        assertNull(read("users/u1/referBy"))
        assertNull(read("referredUsers"))
        assertEquals(a.getString(R.string.invalidCodeUsernameTxt), Alerter.getLastText().toString())
        assertTrue(a.findViewById<Button>(R.id.submitBtn).isEnabled)
        assertNull(a.next())
    }

    @Test fun profileReferralEntryFindsTheReferrerByUsername() {
        StandIn.start()
        seed("users/r1", mapOf("username" to "referrer1", "rewardTickets" to 1))
        signIn(data = mapOf("username" to "newbie1"))
        val a = launch(ProfileActivity::class.java)
        // Neither the user's own username nor an unknown code sets referBy; the check after both
        // covers the two tries.
        a.type(R.id.referredInput, "newbie1")
        a.click(R.id.updateReferBtn)
        a.type(R.id.referredInput, "nosuchcode")
        a.click(R.id.updateReferBtn)
        assertNull(read("users/u1/referBy"))
        // The referrer is found by username regardless of case: "Referrer1" matches "referrer1".
        // That gives 1 + 100 = 101 tickets and one skip where the record had none, and then locks
        // the entry field.
        a.type(R.id.referredInput, "Referrer1")
        a.click(R.id.updateReferBtn)
        assertEquals(101L, read("users/r1/rewardTickets"))
        assertEquals(1L, read("users/r1/activeSkips"))
        assertEquals("r1", read("users/u1/referBy"))
        assertFalse(a.findViewById<EditText>(R.id.referredInput).isEnabled)
    }

    @Test fun profileShowsStatsAndWinningsOpensItsLinksAndUploadsAPhoto() {
        // The /profile namespace answers the get_stats acknowledgement with these strings, which
        // fill the referral, played, won and percent labels.
        StandIn.start("""{"/profile": {"acks": {"get_stats": {"referrals": "3", "games_won": "2",
            "games_played": "9", "percent_correct": "75%"}}}}""")
        // Package-level earnings that the profile adds into the total winnings below.
        yourEarning = 1.0
        signIn(data = mapOf("username" to "player1", "rewardTickets" to 12, "current_winnings" to "1.50",
                "yearly_winnings" to "2.25", "activeSkips" to 4))
        val a = launch(ProfileActivity::class.java)
        // The stats arrive over the socket, so the test waits for the last label they fill.
        StandIn.waitFor { a.text(R.id.percentCorrectLbl) == "75%" }
        // The balance shows current_winnings "1.50" as "$1.5". Total winnings add current, yearly
        // and yourEarning: 1.50 + 2.25 + 1.0 gives "$4.75".
        assertEquals(listOf("player1", "12", "$1.5", "4", "3", "9", "2", "$4.75"), listOf(R.id.usernameLbl,
                R.id.rewardLbl, R.id.balanceLbl, R.id.skipsLbl, R.id.referralLbl, R.id.totalGamePlayedLbl,
                R.id.totalGameWonLbl, R.id.totalWinnings).map { a.text(it) })
        a.click(R.id.updateBtn)
        assertEquals(UpdateProfileActivity::class.java.name, a.next())
        a.click(R.id.referBtn)
        assertEquals(InviteFriendsActivity::class.java.name, a.next())

        // A real 400 by 300 PNG is written so the upload has image bytes to read.
        val png = File.createTempFile("photo", ".png")
        ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png)
        a.click(R.id.updatePhotoBtn)
        // The photo picker is started for result with request code 7; returning RESULT_OK with the
        // file URI starts the upload.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(7, pick.requestCode)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        StandIn.waitFor { read("users/u1/photo") != "http://" && read("users/u1/photo") != null }
        // The stored value is a file URI whose file name is the uid and whose file is not empty.
        val stored = File(URI(read("users/u1/photo") as String))
        assertEquals("u1", stored.name)
        assertTrue(stored.length() > 0)
        assertEquals("Your profile photo was updated", Alerter.getLastText().toString())
    }

    /**
     * HTTP routes of the server: zip 10001 answers status "1" with a city and state, 00000 fails
     * with HTTP 503, and any other zip answers status "0".
     */
    private val zipData = """{"http": {
        "/process/getCityState/10001": {"body": {"status": "1", "city": "New York", "state": "NY"}},
        "/process/getCityState/00000": {"status": 503, "body": "down"},
        "/process/getCityState/*": {"body": {"status": "0"}}}}"""

    /**
     * Seeds a clashing username on another user and a complete United States profile for u1, then
     * opens the update screen on it.
     */
    private fun updateProfile(): UpdateProfileActivity {
        seed("users/other/username", "takenname")
        signIn(data = mapOf("username" to "player1", "country" to "United States", "email" to "a@b.com",
                "first_name" to "Ann", "last_name" to "Lee", "zip" to "90210", "state" to "CA"))
        return launch(UpdateProfileActivity::class.java)
    }

    /**
     * The button is disabled while saving runs, so the wait needs both the expected outcome and
     * the button enabled again; afterwards its label must be the normal one.
     */
    private fun UpdateProfileActivity.save(done: () -> Boolean) {
        click(R.id.updateBtn)
        StandIn.waitFor { done() && findViewById<Button>(R.id.updateBtn).isEnabled }
        assertEquals(getString(R.string.updateBtn), text(R.id.updateBtn))
    }

    @Test fun updateProfileSavesTheDetailsWithTheCityAndStateOfTheZip() {
        val server = StandIn.start(zipData)
        val a = updateProfile()
        // The form is filled from the record; for the United States the zip field is labelled "Zip
        // Code".
        assertEquals(listOf("player1", "a@b.com", "Ann", "90210", "United States", "Zip Code"),
                listOf(R.id.usernameInput, R.id.emailInput, R.id.firstNameInput, R.id.zipInput, R.id.countryInput,
                        R.id.zipLbl).map { a.text(it) })
        assertEquals(listOf(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME),
                listOf(R.id.emailInput, R.id.lastNameInput).map { a.findViewById<EditText>(it).inputType })
        a.type(R.id.firstNameInput, "Anna")
        a.type(R.id.zipInput, "10001")
        // Zip 10001 brings city New York and state NY from the lookup, replacing CA, saved with
        // the edited first name. The e-mail is kept, and the lookup is requested exactly once.
        a.save { read("users/u1/city") == "New York" }
        assertEquals("NY", read("users/u1/state"))
        assertEquals("Anna", read("users/u1/first_name"))
        assertEquals("10001", read("users/u1/zip"))
        assertEquals("a@b.com", read("users/u1/email"))
        assertEquals(1, server.requests("/process/getCityState/10001").size)
        assertEquals("Your Profile was updated.", Alerter.getLastText().toString())
    }

    @Test fun updateProfileUnknownZipAndRepeatedUsernameChanges() {
        StandIn.start(zipData)
        val a = updateProfile()
        a.type(R.id.zipInput, "00000")
        // A failing lookup (HTTP 503) shows a retry alert and keeps the old zip 90210.
        a.save { Alerter.getLastText().toString() == "Please try again." }
        assertEquals("90210", read("users/u1/zip"))
        a.type(R.id.zipInput, "99999")
        // A lookup answering status "0" still saves the zip, with an empty city.
        a.save { read("users/u1/zip") == "99999" }
        assertEquals("", read("users/u1/city"))
        a.type(R.id.usernameInput, "newname1")
        a.save { read("users/u1/username") == "newname1" }
        // The first username change was saved; a name owned by another user is refused and leaves
        // it unchanged, and a later change still goes through.
        a.type(R.id.usernameInput, "takenname")
        a.save { Alerter.getLastText().toString() == "This username is already in use." }
        assertEquals("newname1", read("users/u1/username"))
        a.type(R.id.usernameInput, "newname2")
        a.save { read("users/u1/username") == "newname2" }
    }

    @Test fun inviteMakesCopiesAndSharesTheCodeAndRewardsATweet() {
        signIn(data = mapOf("rewardTickets" to 10))
        val a = launch(InviteFriendsActivity::class.java)
        // With no username the screen makes and stores a referral code. It has one or two digits,
        // four characters from lowercase letters and 2 to 9, then one or two digits.
        val code = read("users/u1/referCode") as String
        assertTrue(code, code.matches(Regex("[0-9]{1,2}[a-z2-9]{4}[0-9]{1,2}")))
        assertEquals(code, a.text(R.id.codeLbl))
        // The code is copied to the clipboard inside double quotes.
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("\"$code\""))

        // This button opens a share chooser whose text includes the code.
        a.click(R.id.trBtn)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))

        // While no activity of that package resolves a plain-text send, the button only shows an
        // alert.
        a.click(R.id.twBtn)
        assertEquals("Twitter app isn't found.", Alerter.getLastText().toString())
        // Registers an activity of the package for ACTION_SEND text/plain so the second click
        // finds it.
        val twitter = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.twitter.android"; name = "com.twitter.composer.ComposerActivity"
                applicationInfo = ApplicationInfo().apply { packageName = "com.twitter.android" }
            }
        }
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), twitter)
        a.click(R.id.twBtn)
        val tweet = shadowOf(a).nextStartedActivityForResult
        // The share is started for result with request code 5 in that package; returning RESULT_OK
        // credits it.
        assertEquals(5, tweet.requestCode)
        assertEquals("com.twitter.android", tweet.intent.component!!.packageName)
        shadowOf(a).receiveResult(tweet.intent, Activity.RESULT_OK, null)
        idle()
        // 25 tickets are added (10 to 35) and the share time is stored in seconds. The button is
        // then locked with the cooldown text.
        assertEquals(35L, read("users/u1/rewardTickets"))
        assertTrue(System.currentTimeMillis() / 1000 - (read("users/u1/timeSinceLastShareTW") as Long) < 60)
        assertEquals("You can share again in next 24 hours!", a.text(R.id.twLbl))
        assertFalse(a.findViewById<LinearLayout>(R.id.twBtn).isEnabled)
    }

    @Test fun inviteTwitterCooldownIs24HoursAndTheUsernameIsTheCode() {
        val now = System.currentTimeMillis() / 1000
        // A share 5 h 1 min ago leaves 86400 − 18060 = 68340 s, about 18 h 59 min, shown as 19
        // hours with the button disabled; the username is shown as the code.
        signIn(data = mapOf("username" to "player1", "timeSinceLastShareTW" to now - 5 * 3600 - 60))
        var a = launch(InviteFriendsActivity::class.java)
        assertEquals("player1", a.text(R.id.codeLbl))
        assertEquals("You can share again in 19 hours!", a.text(R.id.twLbl))
        assertFalse(a.findViewById<LinearLayout>(R.id.twBtn).isEnabled)
        // A share 24 h 1 min ago is past the cooldown, so the button is enabled again with the
        // offer text.
        seed("users/u1/timeSinceLastShareTW", now - 24 * 3600 - 60)
        a = launch(InviteFriendsActivity::class.java)
        assertEquals("Earn 25 tickets for sharing!", a.text(R.id.twLbl))
        assertTrue(a.findViewById<LinearLayout>(R.id.twBtn).isEnabled)
        // When the user has a username it serves as the code, so no referCode is written.
        assertNull(read("users/u1/referCode"))
    }

    /** Math.random()'s own generator, to make the code generation repeatable. */
    private fun mathRandom(): Random {
        // Calling Math.random() first makes sure its generator exists before the field is read.
        Math.random()
        // The generator sits in a private static field of the holder class; its value is read
        // through Unsafe's static field base and offset.
        val f = Class.forName("java.lang.Math\$RandomNumberGeneratorHolder").getDeclaredField("randomNumberGenerator")
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val u = unsafe.javaClass
        val base = u.getMethod("staticFieldBase", java.lang.reflect.Field::class.java).invoke(unsafe, f)
        val offset = u.getMethod("staticFieldOffset", java.lang.reflect.Field::class.java).invoke(unsafe, f) as Long
        return u.getMethod("getObject", Any::class.java, Long::class.javaPrimitiveType).invoke(unsafe, base, offset) as Random
    }

    @Test fun inviteCodeIsMadeAgainWhenAnotherUserHasIt() {
        // Alphabet this test draws the middle part from: lowercase letters without i, l and o,
        // plus digits 2 to 9.
        val chars = "abcdefghjkmnpqrstuvwxyz23456789"
        // Random(42) yields the same doubles as Math.random() once its generator is reseeded with
        // 42 below. So first and second are the two four-character parts the screen will draw, in
        // order.
        val p = Random(42)
        fun four() = (0..3).map { chars[Math.floor(p.nextDouble() * chars.length).toInt()] }.joinToString("")
        val first = four()
        val second = four()
        // Two other users hold the first candidate, one for now and one for a minute later, so the
        // clash holds even if the minute turns during the test.
        for ((n, t) in listOf(0L, 60_000L).withIndex()) {
            val c = Calendar.getInstance().apply { timeInMillis += t }
            // Hour, part and minute are joined as plain numbers, e.g. at 21:05 with part "abcd"
            // this seeds "21abcd5".
            seed("users/taken$n/referCode", "${c.get(Calendar.HOUR_OF_DAY)}$first${c.get(Calendar.MINUTE)}")
        }
        signIn()
        // Reseeding right before launch makes the screen draw first, find it taken, and draw
        // again, so its stored code contains second.
        mathRandom().setSeed(42)
        val a = launch(InviteFriendsActivity::class.java)
        val code = read("users/u1/referCode") as String
        assertTrue(code, code.contains(second))
        assertNotEquals(read("users/taken0/referCode"), code)
        assertEquals(code, a.text(R.id.codeLbl))
    }

    @Test fun supportSendHandsAddressAndSubjectToAnEmailApp() {
        val a = launch(SupportActivity::class.java)
        // The e-mail field uses the e-mail input type and the subject field the person-name type.
        assertEquals(listOf(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME),
                listOf(R.id.emailInput, R.id.subjectInput).map { a.findViewById<EditText>(it).inputType })
        a.type(R.id.emailInput, "me@x.com")
        a.type(R.id.subjectInput, "Cannot join")
        // Send opens a chooser over an e-mail intent whose selector is a bare mailto: URI. The
        // intent is addressed to one support address, with the typed subject and a body containing
        // the typed e-mail.
        a.click(R.id.sendBtn)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse("mailto:"), mail.selector!!.data)
        assertEquals(listOf("support@quizapp.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Cannot join", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("me@x.com"))
    }
}
