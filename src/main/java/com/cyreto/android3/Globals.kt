package com.cyreto.android3

// The app's top-level state, shared by the screens for the life of the process.

/** The user entered while the game was already running (gameState "game"). */
var didJoinLate = false
/** The streak multiplier from the server's "streak". */
var streakTickets = 1
/** Set by GameActivity on a win; HomeActivity shows the win message and clears them. */
var wonGame = false
var wonTicket = false
var wonAmount = ""
/** The next game is a ticket game (server "is_tckt" == "1"). */
var ticketGame = false
/** Server "is_ticket_limit" (1 = reward tickets are limited to tickLimit). */
var isTicketLimit = 0
var tickLimit = 100
/** Server "past_earnings". */
var yourEarning = 0.0
/** Server "is_skip" (0 = no skips this game). */
var skipGame = 0
/** Server "is_sub_enabled_and". */
var subAvailable = 0
/** users/<uid>/isWatched, "1" when the user is watched. */
var watched = "0"
/** The subscription tier: "", "bronze", "silver" or "gold". */
var subLevel = ""
var starterSkips = 0
var FCMToken = ""
var deviceName = ""
var deviceModel = ""
var deviceVersion = ""
/** The installed app version (shown on the more-info screen). */
var appVersion = ""
