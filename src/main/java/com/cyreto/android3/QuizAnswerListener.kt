/*
 * Handles the answer-breakdown socket event. It first sets quiz status, then parses the embedded
 * JSON and updates tickets and whether the player is still in. It resets per-question state, shows
 * the ticket and still-in counts on the UI thread, stores answer values a to d and loads the
 * result UI. A JSONException skips every step after the point where it is thrown.
 */
package com.cyreto.android3

import android.widget.TextView

import com.github.nkzawa.emitter.Emitter
import com.cyreto.android3.helpers.CyreToHelper

import org.json.JSONException
import org.json.JSONObject

class QuizAnswerListener(private val activity: GameActivity): Emitter.Listener {

    override fun call(vararg args: Any?) {
        activity.gameStatusQuiz()
        if (args[0] != null) {
            var message: String = args[0].toString()
            System.out.println("QUIZ - ANSWER BREAKDOWN")
            System.out.println(message)
            try {
                val first = message.indexOf("{")
                val last = message.lastIndexOf("}") + 1
                message = message.substring(first,last)
                val obj = JSONObject(message)

                activity.quizCorrect = CyreToHelper.getVal(obj,"correct","")
                // A survey question has no wrong answer: the player's selection becomes the
                // correct one. Tickets are added only on a non-bonus question the player answered.
                if (activity.quizType == "survey_question") {
                    System.out.println("=== ANSWER BREAKDOWN FOR SURVEY QUESTION")
                    activity.quizCorrect = activity.quizSelected
                    if (!activity.quizBonusQuestion) {
                        if (activity.didIAnswer) {
                            activity.tickets = activity.tickets + activity.chooseWithSeconds
                        }
                    }
                } else {
                    System.out.println("=== ANSWER BREAKDOWN FOR QUIZ QUESTION")
                    // A wrong answer without a skip puts the player out on non-bonus questions. A
                    // right answer or a skip adds chooseWithSeconds instead, so with tickets 40
                    // and chooseWithSeconds 7 the total becomes 47.
                    if (activity.quizCorrect != activity.quizSelected && activity.didTapSkip == false) {
                        if (activity.quizBonusQuestion == false) {
                            activity.stillIn = false
                        }
                    } else {
                        if (activity.quizBonusQuestion == false) {
                            activity.tickets = activity.tickets + activity.chooseWithSeconds
                        }
                    }
                }

                // These resets come after tickets are added, so the seconds-based amount counts
                // only once per question.
                activity.quizTimer = "10"
                activity.quizSelected = "z"

                activity.points = 10

                activity.chooseWithSeconds = 0
                activity.updateCorrectAnswer()

                // A missing still_in_running is read as "0", and formatBigNum turns the count into
                // display text.
                val num = CyreToHelper.getVal(obj,"still_in_running","0").toLong()
                val stillStr = activity.formatBigNum(num)

                activity.runOnUiThread{
                    activity.findViewById<TextView>(R.id.ticketsLbl).text = activity.tickets.toString()
                    activity.findViewById<TextView>(R.id.stillLbl).text = stillStr
                }

                activity.quizP1 = CyreToHelper.getVal(obj,"a","")
                activity.quizP2 = CyreToHelper.getVal(obj,"b","")
                activity.quizP3 = CyreToHelper.getVal(obj,"c","")
                activity.quizP4 = CyreToHelper.getVal(obj,"d","")

                activity.loadResultQuizUI()

            } catch (e: JSONException) {

            }

        }
    }
}
