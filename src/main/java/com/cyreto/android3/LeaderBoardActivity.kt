/*
 * Shows a ranked earnings list fetched over a socket.io connection, with a header showing the
 * signed-in user's lifetime earnings, read once from Firebase. Each socket connect or
 * period-button tap calls reloadData, which asks the server for the first page of the chosen
 * period and installs a new LeaderAdapter over a fresh list on the UI thread. The adapter folds
 * the first three entries into one top row. As the user scrolls near the end, it emits the same
 * period event with a start offset and appends the answer to that same list. A new socket is
 * created in each onStart and disconnected in onStop, so the board is fetched again every time the
 * screen returns.
 */
package com.cyreto.android3

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Ack
import com.github.nkzawa.socketio.client.Socket
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.mikepenz.iconics.view.IconicsButton
import com.cyreto.android3.helpers.CyreToHelper

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

/**
 * This activity will display the user leaderboard. On top, there will be three users with the top three users with the most money earned. Below, there will be the rest of the users.
 *
 * This activity has buttons to load different types of leaderboard, including weekly, monthly and yearly.
 *
 * The activity also has a header to display the lifetime earnings of the user. On top of that, there is a button for user to back to the previous activity.
 */
class LeaderBoardActivity : AppCompatActivity() {
    /**
     * Points at the list last installed by reloadData; the adapter appends later pages to this
     * same object, so both see the growth.
     */
    lateinit var memList:ArrayList<Mem>
    lateinit var leaderBoard:RecyclerView
    lateinit var leaderLayoutManager:RecyclerView.LayoutManager
    /**
     * Assigned in socketHandler during onStart; reloadData and the adapter's paging both emit on
     * it.
     */
    private lateinit var socket: Socket
    /**
     * One leaderboard row's data, kept as the strings read from the server entry through getVal
     * with an empty default for each key.
     */
    class Mem(var name:String, var rank:String, var photo:String, var earnings: String)

    /**
     * ac is used to post list changes back to the UI thread, and state is the socket event name
     * reused for paging, fixed when reloadData builds the adapter.
     */
    class LeaderAdapter(val ac: Activity, var memList:ArrayList<Mem>, var state:String, var socket: Socket):RecyclerView.Adapter<RecyclerView.ViewHolder>(){

        /**
         * View type 1 gets the three-entry top layout and every other type the single-entry
         * layout; both inflate without attaching to the parent, leaving RecyclerView to add them.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder{
            val itemView: View
            return if (viewType == 1) {
                itemView = View.inflate(parent.context, R.layout.user_top_item, null)
                TopMemHolder(itemView)
            }else{
                itemView = View.inflate(parent.context, R.layout.user_item, null)
                NorMemHolder(itemView)
            }
        }

        /**
         * Only position 0 is the top row, and only when there are more than three entries; with
         * exactly three, each entry gets its own normal row.
         */
        override fun getItemViewType(position: Int): Int {
            return if (memList.size > 3 && position == 0){
                1
            }else{
                0
            }
        }

        override fun getItemCount(): Int {
            // The top row at position 0 shows three entries, so the count is size minus two. With
            // 10 entries there are 8 rows: row 0 holds entries 0 to 2 and rows 1 to 7 hold entries
            // 3 to 9. With three or fewer entries there is no top row, one row per entry.
            return if (memList.size > 3) memList.size - 2 else memList.size
        }

        /**
         * Top rows read entries position to position+2, which for position 0 are entries 0, 1 and
         * 2; normal rows read a single entry shifted as below.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TopMemHolder){
                holder.user1Amount.setText("$" + memList[position].earnings)
                holder.user1Name.setText(memList[position].name)
                holder.user1Rank.setText(memList[position].rank)

                holder.user2Amount.setText("$" + memList[position+1].earnings)
                holder.user2Name.setText(memList[position+1].name)
                holder.user2Rank.setText(memList[position+1].rank)

                holder.user3Amount.setText("$" + memList[position+2].earnings)
                holder.user3Name.setText(memList[position+2].name)
                holder.user3Rank.setText(memList[position+2].rank)

                if ((memList[position].photo != "") && (memList[position].photo != "http://")) {
                    Glide.with(holder.user1Photo.context)
                        .load(memList[position].photo)
                        .apply(RequestOptions().placeholder(R.drawable.profile).centerCrop())
                        .into(holder.user1Photo)
                }else{
                    holder.user1Photo.setImageResource(R.drawable.profile)
                }

                if ((memList[position+1].photo != "") && (memList[position+1].photo != "http://")) {
                    Glide.with(holder.user2Photo.context)
                        .load(memList[position+1].photo)
                        .apply(RequestOptions().placeholder(R.drawable.profile).centerCrop())
                        .into(holder.user2Photo)
                }else{
                    holder.user2Photo.setImageResource(R.drawable.profile)
                }

                if ((memList[position+2].photo != "") && (memList[position+2].photo != "http://")) {
                    Glide.with(holder.user3Photo.context)
                        .load(memList[position+2].photo)
                        .apply(RequestOptions().placeholder(R.drawable.profile).centerCrop())
                        .into(holder.user3Photo)
                }else{
                    holder.user3Photo.setImageResource(R.drawable.profile)
                }
            }

            if (holder is NorMemHolder){

                // Normal rows are offset by two because position 0 covers entries 0 to 2, so
                // position 1 shows entry 3. Without the top row (three or fewer) there is no offset.
                val position = if (memList.size > 3) position else position - 2
                holder.userAmount.setText("$" + memList[position+2].earnings)
                holder.userName.setText(memList[position+2].name)
                holder.userRank.setText(memList[position+2].rank)

                if ((memList[position+2].photo != "") && (memList[position+2].photo != "http://")) {
                    Glide.with(holder.userPhoto.context)
                        .load(memList[position+2].photo)
                        .apply(RequestOptions().placeholder(R.drawable.profile).centerCrop())
                        .into(holder.userPhoto)
                }else{
                    holder.userPhoto.setImageResource(R.drawable.profile)
                }
            }

            // Paging trigger: row p shows entry p+2, so this fires when the row for the fifth
            // entry from the end is bound. With 50 entries, row 43 shows entry 45 and 45 == 50 - 5
            // triggers a request. With three or fewer entries the right side is negative and it
            // never fires.
            if ((position + 2 == (memList.size - 5)) and !shouldStop) {
                // The next page is requested from size + 1, for example 51 after 50 entries, and
                // the same value is kept in current.
                current = memList.size + 1
                val sizeCheck = memList.size
                // The callback runs on the UI thread after the page has been added, so the redraw
                // is posted behind it and sees the longer list.
                loadMore(current){
                    ac.runOnUiThread {
                        this.notifyDataSetChanged()
                    }
                    // sizeCheck was taken before the request; if the answer added nothing, for
                    // example because every entry was "null", paging stops for this adapter.
                    if (memList.size == sizeCheck){
                        shouldStop = true
                    }
                }
                // This cap is checked when the request is sent, not when it answers; a list
                // already at 250 or more still receives this last page, then no more are asked
                // for.
                if (memList.size >= 250){
                    shouldStop = true
                }

            }
        }
        /**
         * current and shouldStop live per adapter, so the new adapter from each reloadData starts
         * paging again from scratch.
         */
        var current = 0
        var shouldStop = false

        /**
         * Emits the period event with the start offset as its only argument and parses the
         * acknowledgement as a JSON array of entry objects. A null first argument adds nothing,
         * and callBack then never runs.
         */
        private fun loadMore(pos:Int, callBack: ()->Unit){
            println("Load More Items - $pos")
            socket.emit(state, arrayOf(pos), object : Ack {
                override fun call(vararg args: Any?) {
                    if (args[0] != null){
                        val res = args[0].toString()
                        val dataArray = JSONArray(res)
                        val page = ArrayList<Mem>()
                        for (i in 0..(dataArray.length()-1)){//For loop for getting all item in the next dataArray from socket server
                            var entry:JSONObject? = null
                            // Elements whose text is "null" are skipped, so a page can hold fewer
                            // entries than the array length.
                            if (dataArray.get(i).toString() != "null") {
                                entry = JSONObject(dataArray.get(i).toString())
                                val name = CyreToHelper.getVal(entry, "name", "")
                                val rank = CyreToHelper.getVal(entry, "rank", "")
                                val photo = CyreToHelper.getVal(entry, "photo", "")
                                val earnings = CyreToHelper.getVal(entry, "earnings", "")
                                page.add(Mem(name, rank, photo, earnings))
                            }
                        }
                        // This runs on the socket thread, so the page joins the list on the UI
                        // thread, where the adapter reads it, and the caller's redraw follows.
                        ac.runOnUiThread {
                            memList.addAll(page)
                            callBack()
                        }
                    }
                }
            })
        }

        /**
         * Looks up the twelve views of the three-entry layout once per holder; the !! makes
         * construction throw if the layout lacks any of these ids.
         */
        class TopMemHolder(itemView:View):RecyclerView.ViewHolder(itemView){
            lateinit var user1Name: TextView
            lateinit var user1Amount: TextView
            lateinit var user1Rank: TextView
            lateinit var user1Photo: CircleImageView

            lateinit var user2Name: TextView
            lateinit var user2Amount: TextView
            lateinit var user2Rank: TextView
            lateinit var user2Photo: CircleImageView

            lateinit var user3Name: TextView
            lateinit var user3Amount: TextView
            lateinit var user3Rank: TextView
            lateinit var user3Photo: CircleImageView
            init {
                user1Name = itemView.findViewById<TextView>(R.id.user1Name)!!
                user1Amount = itemView.findViewById<TextView>(R.id.user1Amount)!!
                user1Rank = itemView.findViewById<TextView>(R.id.user1Position)!!
                user1Photo = itemView.findViewById<CircleImageView>(R.id.user1Photo)!!

                user2Name = itemView.findViewById<TextView>(R.id.user2Name)!!
                user2Amount = itemView.findViewById<TextView>(R.id.user2Amount)!!
                user2Rank = itemView.findViewById<TextView>(R.id.user2Position)!!
                user2Photo = itemView.findViewById<CircleImageView>(R.id.user2Photo)!!
                user3Name = itemView.findViewById<TextView>(R.id.user3Name)!!
                user3Amount = itemView.findViewById<TextView>(R.id.user3Amount)!!
                user3Rank = itemView.findViewById<TextView>(R.id.user3Position)!!
                user3Photo = itemView.findViewById<CircleImageView>(R.id.user3Photo)!!
            }
        }

        /**
         * The single-entry holder; its name, amount and rank views are found in init with the same
         * !! rule, and the photo view is found at field initialisation.
         */
        class NorMemHolder(itemView:View):RecyclerView.ViewHolder(itemView){
            lateinit var userName: TextView
            lateinit var userAmount: TextView
            lateinit var userRank: TextView
            var userPhoto = itemView.findViewById<CircleImageView>(R.id.userPhoto)
            init {
                userName = itemView.findViewById<TextView>(R.id.userName)!!
                userAmount = itemView.findViewById<TextView>(R.id.userAmount)!!
                userRank = itemView.findViewById<TextView>(R.id.userPosition)!!
            }
        }
    }//End of leader adapter

    /**
     * Socket event name for the current period; only "weekly", "monthly" and "yearly" are assigned
     * here, and it starts as weekly.
     */
    var state:String = "weekly"
    private var mAuth: FirebaseAuth? = FirebaseAuth.getInstance()
    var userID: String = ""
    lateinit var db: DatabaseReference
    /**
     * Sets up a one-column grid and the button handlers; data loading waits for onStart, where the
     * socket is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leader_board)
        leaderLayoutManager = GridLayoutManager(this, 1)
        leaderBoard = findViewById<RecyclerView>(R.id.leaderGrid)
        leaderBoard.layoutManager = leaderLayoutManager
        btnHandler()

        // On KitKat and later the window may lay out past the screen decorations such as the
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
    }

    /**
     * getUserEarning may send the user back to MainActivity when nobody is signed in, but
     * socketHandler still runs afterwards.
     */
    override fun onStart() {
        super.onStart()
        getUserEarning()
        socketHandler()//Create a socket connection to load the data
    }

    /**
     * Disconnecting here means each return to the screen goes through onStart again, which builds
     * a new socket and reloads.
     */
    override fun onStop() {
        super.onStop()
        socket.disconnect()
    }

    override fun onDestroy() {
        super.onDestroy()
        socket.disconnect()
    }

    /**
     * Builds the socket through CyreToHelper, connects, and registers the listeners; the board
     * first loads from the connect event, not from here.
     */
    private fun socketHandler(){//Function to set up an socket connection and start receiving data

        socket = CyreToHelper.socketSetup("https://appserver.example:3000/leaderboard", true)
        socket.connect().on(Socket.EVENT_CONNECT, object:Emitter.Listener{
            override fun call(vararg args: Any?) {
                println("=== SOCKET CONNECTED ===")
                // Runs on the socket's thread on each connect, so a reconnect reloads the current
                // period; reloadData moves its UI work onto the UI thread itself.
                reloadData()
            }
        })
        socket.on(Socket.EVENT_DISCONNECT, object:Emitter.Listener{
            override fun call(vararg args: Any?) {
                println("=== SOCKET WAS DISCONNECTED ===")
            }
        })
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the activities above
     * it are closed.
     */
    private fun popToRoot(context: Context){//Switch back to main activity
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
    }

    /**
     * Reads the node users/<uid> once, copies each child into a string map, and shows the summed
     * earnings in the header; with no signed-in user it leaves for MainActivity instead.
     */
    private fun getUserEarning(){//To get the current user earning from the firebase database
        val currentUser = mAuth?.currentUser
        if (currentUser == null){
            popToRoot(this)
            return
        }else{
            userID = currentUser.uid
            val userDB = HashMap<String, String>()
            db = FirebaseDatabase.getInstance().reference
            db.child("users").child(userID).addListenerForSingleValueEvent(object: ValueEventListener{
                override fun onDataChange(p0: DataSnapshot) {
                    val value = p0.children.toMutableList()
                    value.forEach {
                        userDB[it.key.toString()] = it.value.toString()
                    }
                    // A missing child or text that does not parse as a number counts as 0.00, so a
                    // bad value cannot stop the header from showing.
                    val yearlyWinning = if (p0.hasChild("yearly_winnings")) userDB["yearly_winnings"].toString().toDoubleOrNull() ?: 0.00 else 0.00
                    val currentWinning = if (p0.hasChild("current_winnings")) userDB["current_winnings"].toString().toDoubleOrNull() ?: 0.00 else 0.00
                    println("USER EARNING INFO")
                    println(yearlyWinning)
                    println(currentWinning)
                    // The sum is shown with two decimals in the default locale; for example,
                    // yearly "12.5" with current_winnings absent contributes 12.5 + 0.00 before
                    // yourEarning is added.
                    val earning = "$" + String.format("%.2f", (yearlyWinning + currentWinning + yourEarning))
                    runOnUiThread {
                        findViewById<TextView>(R.id.userEarning).setText("Lifetime Earnings: " + earning)
                    }
                }
                // A cancelled read leaves the header text unchanged.
                override fun onCancelled(p0: DatabaseError) {
                }
            })
        }
    }

    /**
     * Each period button sets state before calling reloadData, which reads it to choose both the
     * event and the highlighted button; back simply finishes the activity.
     */
    private fun btnHandler(){//Any button at this activity will be registered here
        findViewById<Button>(R.id.weekBtn).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                state = "weekly"
                reloadData()
            }
        })

        findViewById<Button>(R.id.monthBtn).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                state = "monthly"
                reloadData()
            }
        })

        findViewById<Button>(R.id.yearBtn).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                state = "yearly"
                reloadData()
            }
        })

        findViewById<IconicsButton>(R.id.backBtn).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {//Finish the activity to go back to the previous one
                finish()
            }
        })

    }

    /**
     * Called from button taps on the UI thread and from the connect listener on the socket thread,
     * so every UI change inside is posted through runOnUiThread.
     */
    private fun reloadData(){//Whenever users click on either weekly, monthly or yearly button
        redrawBtn()
        // The answer belongs to the period asked for here, whatever a later tap sets.
        val state = state
        // Offset 0 asks for the first page; the adapter's later requests use larger offsets with
        // the same event.
        socket.emit(state, arrayOf(0), object : Ack {
            override fun call(vararg args: Any?) {
                if (args[0] != null) {
                    val res = args[0].toString()
                    val dataArray = JSONArray(res)
                    // Each answer fills a list of its own, handed over on the UI thread, so the
                    // previous adapter keeps its own list.
                    val memList = ArrayList<Mem>()
                    for (i in 0..(dataArray.length() - 1)) {//For loop for getting all item in the next dataArray from socket server
                        var entry: JSONObject? = null
                        if (dataArray.get(i).toString() != "null") {
                            entry = JSONObject(dataArray.get(i).toString())

                            val name = CyreToHelper.getVal(entry, "name", "")
                            val rank = CyreToHelper.getVal(entry, "rank", "")
                            val photo = CyreToHelper.getVal(entry, "photo", "")
                            val earnings = CyreToHelper.getVal(entry, "earnings", "")
                            memList.add(Mem(name, rank, photo, earnings))
                        }

                    }
                    // The new list and a new adapter are installed together, which drops the old
                    // adapter's paging state and any page it still awaits appending to a list no
                    // longer shown.
                    runOnUiThread {
                        this@LeaderBoardActivity.memList = memList
                        val adapter = LeaderAdapter(this@LeaderBoardActivity, memList, state, socket)
                        leaderBoard.adapter = adapter
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        })
    }

    /**
     * Resets all three period buttons to the plain background, then gives the one matching state
     * the selected background.
     */
    private fun redrawBtn(){//Redraw the button when either weekly or monthly or yearly button has been clicked on
        this.runOnUiThread {
            // When redrawBtn is already on the UI thread this inner block runs at once, so the
            // reset always happens before the highlight below; from the socket thread the whole
            // outer block is posted as one unit, keeping the same order.
            runOnUiThread {
                findViewById<Button>(R.id.weekBtn).background =
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.rounded_button,
                            null
                        )
                findViewById<Button>(R.id.monthBtn).background =
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.rounded_button,
                            null
                        )
                findViewById<Button>(R.id.yearBtn).background =
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.rounded_button,
                            null
                        )
            }
            // With state set only to the three period names, each name picks its own button.
            if ("weekly".contains(state)){//Check if state is "weekly"
                findViewById<Button>(R.id.weekBtn).background =
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.rounded_selected_button,
                            null
                        )
            }else if ("monthly".contains(state)){//Check if state is "monthly"
                findViewById<Button>(R.id.monthBtn).background =
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.rounded_selected_button,
                            null
                        )
            }else if ("yearly".contains(state)){//Check if state is "yearly"
                findViewById<Button>(R.id.yearBtn).background =
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.rounded_selected_button,
                            null
                        )
            }else{
                // Any other state highlights the weekly button.
                findViewById<Button>(R.id.weekBtn).background =
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.rounded_selected_button,
                            null
                        )
            }
        }
    }
}
