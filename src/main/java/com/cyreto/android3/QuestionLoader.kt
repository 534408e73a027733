package com.cyreto.android3

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

/*
When the timer ends, animates the answers group and the question out and the next question title in. Then loads the next question and finally after the tenth one a call to end the quiz is made
 */
class QuestionLoader(private val activity: SinglePlayActivity) : () -> Unit {

    override fun invoke() {
        val startQuestText      = activity.findViewById<TextView>(R.id.nextQuestionTitle)
        val questionLbl         = activity.findViewById<TextView>(R.id.questionTitle)
        val answerGroup         = activity.findViewById<LinearLayout>(R.id.answerGroup)

        // Both slide-outs use the same one-second delay, so the answers and question leave
        // together. Only the question's animation drives what follows.
        activity.startTimer {
            YoYo.with(Techniques.SlideOutDown).delay(1000).duration(1000).playOn(answerGroup)

            YoYo.with(Techniques.SlideOutUp)
                    .delay(1000)
                    .duration(1000)
                    .onEnd {
                        // quizCurrentQuest is zero-based, so indices 0 to 8 go on to the next
                        // question and index 9, the tenth, ends the quiz.
                        if (activity.quizCurrentQuest < 9) {
                            // Shows the next question's one-based number: at index 3 the title
                            // reads "Question 5".
                            startQuestText.text         = "Question ${activity.quizCurrentQuest + 2}"
                            startQuestText.visibility   = View.VISIBLE
                            YoYo.with(Techniques.FadeIn)
                                    .duration(1000)
                                    .onEnd(            {
                                        // The index advances only after the fade-in ends, so the
                                        // title is seen before the next question loads.
                                        activity.quizCurrentQuest += 1
                                        println("=== Current Question: ${activity.quizCurrentQuest}")
                                        activity.loadQuestion(activity.quizCurrentQuest)
                                    }).playOn(startQuestText)
                        } else {
                            activity.showFinal()
                        }
                    }
                    .playOn(questionLbl)
        }
    }
}
