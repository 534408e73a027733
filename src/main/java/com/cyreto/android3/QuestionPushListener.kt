/*
 * Handles a question push by clearing the quiz UI and then copying the question's fields into
 * GameActivity's quiz fields, where they wait for the later reveal.
 */
package com.cyreto.android3

import com.github.nkzawa.emitter.Emitter
import com.cyreto.android3.helpers.CyreToHelper

import org.json.JSONException
import org.json.JSONObject

/**
 * "question_push" {question, a, b, c, d, num_answers, timer, logo, category, event_id, type}: the next
 * question, kept until "reveal_question" shows it.
 */
class QuestionPushListener(private val activity: GameActivity): Emitter.Listener {

    override fun call(vararg args: Any?) {
        if (args[0] != null) {
            // This runs before parsing, so the UI is cleared even when the message cannot be read.
            activity.resetQuizUI()
            val message: String = args[0].toString()
            try {
                // Takes the text from the first "{" through the last "}". If this object fails to
                // parse, the exception is swallowed and no quiz field changes.
                val obj = JSONObject(message.substring(message.indexOf("{"), message.lastIndexOf("}") + 1))
                with(activity) {
                    quizQuest = CyreToHelper.getVal(obj, "question", "")
                    quizA1 = CyreToHelper.getVal(obj, "a", "")
                    quizA2 = CyreToHelper.getVal(obj, "b", "")
                    quizA3 = CyreToHelper.getVal(obj, "c", "")
                    quizA4 = CyreToHelper.getVal(obj, "d", "")
                    // num_answers and timer stay strings, with "4" and "10" passed as their
                    // fallbacks, where the text fields pass an empty string.
                    quizNumAnswers = CyreToHelper.getVal(obj, "num_answers", "4")
                    quizTimer = CyreToHelper.getVal(obj, "timer", "10")
                    quizLogo = CyreToHelper.getVal(obj, "logo", "")
                    quizCate = CyreToHelper.getVal(obj, "category", "")
                    quizEvent = CyreToHelper.getVal(obj, "event_id", "")
                    quizType = CyreToHelper.getVal(obj, "type", "")
                }
            } catch (e: JSONException) {
            }
        }
    }
}
