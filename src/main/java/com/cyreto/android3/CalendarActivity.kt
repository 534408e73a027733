/*
 * Shows a schedule of shows, fetched over a socket.io connection, in a single-column RecyclerView.
 * onStart checks the Firebase sign-in and sends the user back to MainActivity if there is none;
 * otherwise it records the uid and opens the socket. Once the socket connects, getCalendar emits
 * "get_schedule", and the acknowledgement's JSON array is turned into Cal items. CalAdapter gets
 * that list on the UI thread and binds each item's text, a colour bar chosen by gameDay, and the
 * host photo through Glide. The socket is disconnected on stop and destroy, and a new one is
 * opened on each start.
 */
package com.cyreto.android3

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.nkzawa.socketio.client.Ack
import com.github.nkzawa.socketio.client.Socket
import com.google.firebase.auth.FirebaseAuth
import com.mikepenz.iconics.view.IconicsButton
import com.cyreto.android3.helpers.CyreToHelper

import de.hdodenhof.circleimageview.CircleImageView

import org.json.JSONArray
import org.json.JSONObject

class CalendarActivity : AppCompatActivity() {
    /**
     * Assigned only in socketHandler, which runs only for a signed-in user, so the lifecycle
     * methods must check isInitialized before touching it.
     */
    lateinit var socket: Socket

    private lateinit var gameLayoutManager: RecyclerView.LayoutManager
    lateinit var gameBoard: RecyclerView

    /**
     * Replaced by a fresh list on every acknowledgement rather than appended to, so a repeated
     * fetch does not duplicate rows.
     */
    lateinit var games: ArrayList<Cal>

    private val mAuth: FirebaseAuth? = FirebaseAuth.getInstance()
    private var uid = ""


    // INIT POINT //

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)
        // A span count of 1 makes the grid behave as a plain vertical list.
        gameLayoutManager = GridLayoutManager(this, 1)
        gameBoard = findViewById(R.id.gameBoard)
        gameBoard.layoutManager = gameLayoutManager

        btnHandler()

        // Lets the window extend beyond the screen bounds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
    }

    // ONSTART
    override fun onStart() {
        super.onStart()

        // Without a signed-in user the socket is never created and the activity returns to
        // MainActivity.
        if(mAuth?.currentUser == null) {
            popToRoot(this)
        }else{
            getUserInfo {
                // Callback For User Info
                socketHandler()
            }
        }


    }

    // Stop event for socket
    override fun onStop() {
        super.onStop()
        println("CALENDAR STOP")
        // Reading an uninitialized lateinit property throws UninitializedPropertyAccessException,
        // which happens here if the activity stops before socketHandler ran.
        if (::socket.isInitialized) {
            socket.disconnect()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::socket.isInitialized) {
            socket.disconnect()
        }
    }


    // ################# //
    // Custom Functions  //
    // ################# //

    // ROOT POP
    private fun popToRoot(context: Context){
        val intent = Intent(context, MainActivity::class.java)
        // CLEAR_TOP removes the activities above an existing MainActivity in the task, this one
        // included; this activity does not call finish itself.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
    }

    // Get user Information
    private fun getUserInfo(callback:() -> Unit){
        val currentUser = mAuth?.currentUser

        if(currentUser == null){
            // Same fallback as in onStart, so the callback runs only with a non-null user and a
            // set uid.
            popToRoot(this)
        }else {
            uid = currentUser.uid
            callback()
        }
    }

    // SOCKET CALL //
    private fun socketHandler(){
        // A new socket is built on every onStart, and onStop disconnects the previous one.
        socket = CyreToHelper.socketSetup("https://appserver.example:3000/calendar",true)

        socket.connect()
                .on(Socket.EVENT_CONNECT) {
                    println("Socket connected ::: Calendar")
                    // The schedule is requested on each connect event, so the list is rebuilt
                    // every time the connection comes up.
                    getCalendar()
                }
                .on(Socket.EVENT_RECONNECT){
                    println("Socket reconnected")
                }
                .on(Socket.EVENT_DISCONNECT) { p0 ->
                    println("Socket Disconnected ::: Calendar")
                    println(p0[0])
                }
                .on(Socket.EVENT_CONNECT_ERROR) { p0 ->
                    println("Socket connection error")
                    println(p0[0])
                }
                .on(Socket.EVENT_CONNECT_TIMEOUT) { p0 ->
                    println("Socket connection timeout")
                    println(p0[0])
                }
                .on(Socket.EVENT_ERROR) { p0 ->
                    println("Socket event error")
                    println(p0[0])
                    println(p0[0].toString())
                }

    }

    private fun btnHandler(){
        val backBtn = findViewById<IconicsButton>(R.id.backBtn)

        backBtn.setOnClickListener {
            finish()
        }

    }

    // #################################################
    // SOCKET HANDLING
    // #################################################

    private fun getCalendar(){
        println("Try To Get Game Data")

        // The Ack callback does not run on the main thread, so all view work below is posted
        // through runOnUiThread.
        socket.emit("get_schedule", arrayOf<Any>(), Ack { args ->
            println(args[0].toString())
            // The first reply argument must serialize to a JSON array, otherwise JSONArray throws
            // JSONException here.
            val r = JSONArray(args[0].toString())

            games = ArrayList<Cal>()

            // With an empty array the range is 0..-1, which has no elements, so games stays empty
            // and the list shows no rows.
            for(k: Int in 0..(r.length()-1)){
                // JSON nulls stringify as "null" and are skipped, so [show, null, show] yields two
                // Cal items.
                if(r.get(k).toString() != "null") {
                    val showObj = JSONObject(r.get(k).toString())

                    val hostName = CyreToHelper.getVal(showObj, "hostName", "")
                    val hostPic = CyreToHelper.getVal(showObj, "hostPic", "")
                    val showDate = CyreToHelper.getVal(showObj, "showDate", "")
                    val showTime = CyreToHelper.getVal(showObj, "showTime", "")
                    val showPrize = CyreToHelper.getVal(showObj, "showPrize", "")
                    // "0" is passed as the fallback, and the adapter treats only "1" as a game
                    // day.
                    val gameDay = CyreToHelper.getVal(showObj, "gameDay", "0")


                    val showItem = Cal(
                            hostName, hostPic, showDate, showTime, showPrize, gameDay
                    )
                    games.add(showItem)
                }
            }

            // Now, Render To UI
            runOnUiThread {
                // The adapter keeps a reference to this games list and to the socket.
                val rAdapt = CalAdapter(this, games, socket)
                gameBoard.adapter = rAdapt
                rAdapt.notifyDataSetChanged()
            }
        })
    }

    // MAIN ADAPTER AT VIEW
    class CalAdapter(val ac: Activity, var games:ArrayList<Cal>, var socket:Socket) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
                RecyclerView.ViewHolder {
            val itemView = View.inflate(parent.context, R.layout.game_item, null)
            return CalHolder(itemView)
        }


        override fun getItemCount(): Int {
            return games.size
        }


        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val game = games[position]

            if (holder is CalAdapter.CalHolder) {

                val showTime = CyreToHelper.changeHour(game.showTime)

                holder.hostName.text = game.hostName
                holder.showDate.text = game.showDate
                // The prize is prefixed as raw text, so "500" shows as "$500".
                holder.showPrize.text = "$"+game.showPrize
                holder.showTime.text = showTime

                // Only the exact string "1" gets the success colour; "0", "true" or any other
                // value gets bronze.
                if(game.gameDay == "1"){
                    holder.gameBar.setBackgroundColor(ContextCompat.getColor(ac, R.color.colorSuccess))
                }else{
                    holder.gameBar.setBackgroundColor(ContextCompat.getColor(ac, R.color.colorBronze))
                }

                if(game.hostPic != "" && game.hostPic != "http://") {
                            Glide.with(holder.hostPhoto.context)
                                    .load(game.hostPic)
                                    .apply(RequestOptions()
                                            .placeholder(R.drawable.profile)
                                            .centerCrop())
                                    .into(holder.hostPhoto)
                }else{
                        holder.hostPhoto.setImageResource(R.drawable.profile)
                }

            }

        }

        /**
         * Views are looked up once when the holder is created and reused each time it is rebound.
         */
        class CalHolder(itemView: View):RecyclerView.ViewHolder(itemView){
            var showDate = itemView.findViewById<TextView>(R.id.showDate)
            var showTime = itemView.findViewById<TextView>(R.id.showTime)
            var showPrize = itemView.findViewById<TextView>(R.id.showPrize)
            var hostName = itemView.findViewById<TextView>(R.id.hostName)
            var hostPhoto = itemView.findViewById<CircleImageView>(R.id.hostPhoto)
            var gameBar = itemView.findViewById<LinearLayout>(R.id.gameBarItem)

        }

    }

    // Called Game Class
    class Cal(

            var hostName: String,
            var hostPic: String,
            var showDate: String,
            var showTime: String,
            var showPrize: String,
            var gameDay:String

    )
}
