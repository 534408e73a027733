/*
 * Shows the signed-in user's current winnings and sends them to a cash-out screen. onCreate wires
 * the buttons, and onStart checks for a signed-in user each time the activity becomes visible.
 * Anyone not signed in goes back to MainActivity. A signed-in user's record is read once from the
 * "users" node and every child is copied into the string map u. The winnings value is then
 * normalized, the card option is hidden for non-US users, and the amount is shown. The click
 * handlers read u, so until that read completes their winnings checks see null and do nothing.
 */
package com.cyreto.android3

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.mikepenz.iconics.view.IconicsButton
import com.cyreto.android3.helpers.CyreToHelper

class CashOutActivity : AppCompatActivity() {

    /**
     * Assigned only in getUserInfo, so reading it before a signed-in user's record is requested
     * would throw.
     */
    lateinit var db: DatabaseReference
    var uid = ""
    var mAuth : FirebaseAuth? = FirebaseAuth.getInstance()
    /**
     * Holds every child of the user's record, keyed by child name with values turned into strings.
     * The database callback fills it and the click handlers read it.
     */
    val u = HashMap<String,String>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cash_out)

        btnHandler()

        // FLAG_LAYOUT_NO_LIMITS lets the window's content extend past the screen decorations; it
        // is applied on KitKat (API 19) and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
    }

    override fun onStart() {
        super.onStart()
        authHandler()
    }

    /**
     * Runs on every onStart, so the record is read again each time the screen returns to view.
     */
    private fun authHandler(){
        if(mAuth?.currentUser == null){
            popToRoot(this)
        }else{
            getUserInfo()
        }
    }

    private fun popToRoot(context: Context){
        val intent = Intent(context,MainActivity::class.java)
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought forward
        // and the activities above it, this one included, are finished.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
    }

    private fun getUserInfo(){
        // This check guards the non-null assertions on currentUser below.
        if(mAuth?.currentUser == null){
            popToRoot(this)
        }else{

            val currentUser = mAuth!!.currentUser

            uid = currentUser!!.uid
            val database = FirebaseDatabase.getInstance()
            db = database.reference

            // A single-value listener fires once with the current data and then stops, so later
            // changes show only after the next onStart.
            db.child("users").child(uid).addListenerForSingleValueEvent(object: ValueEventListener{
                override fun onDataChange(p0: DataSnapshot) {

                    for (snapshot in p0.children.toMutableList()){
                        u[snapshot.key.toString()] = snapshot.value.toString()
                    }

                    // Normalizes the amount so the label never reads "$.00" or "$". For example, a
                    // stored ".00", an empty value or a missing child all become "0.00".
                    if(p0.hasChild("current_winnings")){
                        if(u["current_winnings"] == ".00" || u["current_winnings"] == ""){
                            u["current_winnings"] = "0.00"
                        }

                    }else{
                        u["current_winnings"] = "0.00"
                    }

                    runOnUiThread(object: Runnable {
                        override fun run() {
                            // Either a country other than "United States" or a country_code other
                            // than "US" hides the card button, its description and the "or" label.
                            // A record with neither field keeps them visible.
                            if (p0.hasChild("country")) {
                                if (u["country"].toString() != "United States") {
                                    findViewById<ImageView>(R.id.masterBtn).visibility = View.GONE
                                    findViewById<TextView>(R.id.masterTextDesc).visibility = View.GONE
                                    findViewById<TextView>(R.id.orLbl).visibility = View.GONE
                                }
                            }

                            if (p0.hasChild("country_code")) {
                                if (u["country_code"].toString() != "US") {
                                    findViewById<ImageView>(R.id.masterBtn).visibility = View.GONE
                                    findViewById<TextView>(R.id.masterTextDesc).visibility = View.GONE
                                    findViewById<TextView>(R.id.orLbl).visibility = View.GONE
                                }
                            }


                            println("$" + u["current_winnings"])
                            // For example, a stored "12.50" is shown as "$12.50".
                            val winLabel = "$" + u["current_winnings"]
                            findViewById<TextView>(R.id.earningLbl).text = winLabel

                        }
                    })


                }

                // On failure only a notice is shown, and the label keeps whatever it held before.
                override fun onCancelled(p0: DatabaseError) {
                    CyreToHelper.showNoti("Error. Please try again later.", R.color.colorError, this@CashOutActivity)
                }
            })
        }
    }

    private fun btnHandler(){
        findViewById<IconicsButton>(R.id.paypalBtn).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {

                // Before the database read fills u this is null, so a tap does nothing.
                if(u["current_winnings"] != null){

                    //send the user to the paypal claim activity
                    if(u["current_winnings"].toString().toFloat() >= 0){
                        Intent(this@CashOutActivity,ClaimPrizeActivity::class.java).also {
                            startActivity(it)
                        }
                    }
                }
            }
        })

        findViewById<ImageView>(R.id.masterBtn).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                if(u["current_winnings"]!=null){
                    // The card route needs at least 5. For example, "4.99" shows the notice and
                    // "5.00" opens MasterCardActivity.
                    if(u["current_winnings"].toString().toFloat() >= 5){
                        Intent(this@CashOutActivity,MasterCardActivity::class.java).also {
                            startActivity(it)
                        }
                    } else{
                        CyreToHelper.popUpNoti("You must have more than $5.00 to cash out!.","Notice",this@CashOutActivity)
                    }

                }
            }
        })

        findViewById<IconicsButton>(R.id.backBtn).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                this@CashOutActivity.finish()
            }
        })
    }
}
