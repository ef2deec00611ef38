/*
 * Runs a stored quiz one question at a time, grades each answer as the user moves on, and then
 * posts the outcome to a server. Quiz details are read as JSON from default shared preferences,
 * and each question's options are shown through AnswersAdapter. Taps on options collect the chosen
 * indices in selectedAnswers. The next button checks that something is selected, advances the
 * progress bar, files the question id as right or wrong, and then either shows the next question
 * or builds the submission. On a successful reply the returned quiz data replaces the stored
 * details and the result screen opens with the marks.
 */
package com.obrinia.activities

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.method.ScrollingMovementMethod
import android.transition.TransitionManager
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.obrinia.R
import com.obrinia.adapters.AnswersAdapter
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.customViews.ProgressTransition
import com.obrinia.dataClasses.Question
import com.obrinia.dataClasses.QuizList
import com.obrinia.utils.UtilClasses
import com.obrinia.utils.UtilVariables
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_quiz.*

class QuizActivity : AppCompatActivity(), AdapterView.OnItemClickListener {

    private val quizJsonFile = "quiz.json"
    // Questions of the current attempt; getQuizDetails assigns them before any other method reads
    // them.
    private lateinit var quizJsonData: List<Question>
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var progressDialog: AlertDialog
    // Option indices picked on the current question; checkAnswer sorts them in place and
    // moveToNextQuestion clears them.
    private var selectedAnswers: ArrayList<Int> = ArrayList()
    // Scale of the progress bar: each submitted question adds totalCount / question count, so with
    // 3 questions the bar moves by 333 per step.
    private val totalCount = 1000
    private var currentProgressCount = 0
    private val btnText = "SUBMIT QUIZ"
    private var currentQuestion = 0
    // Ids of questions graded right and wrong; the two lists together form the submission payload.
    private var rightAnsSArrayList: ArrayList<Int> = ArrayList()
    private var wrongAnsSArrayList: ArrayList<Int> = ArrayList()
    private val toastMsg = "Please select atleast one answer"
    private var questionAttemptCount = 0
    // Sent as attempt_count, and replaced by the server's value after a successful reply.
    private var quizAttemptCount = 0
    // Percentage set just before submitting, then written to preferences and passed to the result
    // screen.
    private var marksObtained = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz)
        initialize()
    }

    private fun initialize() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        progressDialog = UtilClasses.createCustomProgressDialog(this)
        lv_ansList.onItemClickListener = this
        getQuizDetails()

        btn_next.setOnClickListener {
            submitQuiz()
        }
    }

    private fun getQuizDetails() {
        val data = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("QuizDetails", null)

        val quizList = Gson().fromJson(data, QuizList::class.java)
        quizJsonData = quizList.question_list
        // The result screen passes the attempts so far on a retake; from the start screen they come
        // from the stored quiz details.
        quizAttemptCount = intent.getIntExtra(UtilVariables.spQuizAttemptQCountKey, quizList.attempt)

        // An empty question list closes the screen with a toast, so the rest of the code can index
        // question 0.
        if (quizJsonData.size > 0) {
            initializeFirstQuiz()
        } else {
            Toast.makeText(this, "Quiz is not available, Try again", Toast.LENGTH_SHORT).show()
            finish()
        }

    }

    // Shows question 0 with a "Q1." style prefix; the scrolling movement method lets long question
    // text scroll inside the TextView.
    private fun initializeFirstQuiz() {
        tv_question.movementMethod = ScrollingMovementMethod()
        val questionText = quizJsonData[currentQuestion].question
        tv_question.text = "Q${currentQuestion + 1}. $questionText"
        val ansList: JsonArray = quizJsonData[currentQuestion].options

        lv_ansList.adapter = AnswersAdapter(this, ansList)
    }

    override fun onPause() {
        super.onPause()
        UtilClasses.dismissCustomProgressDialog(progressDialog)
    }

    // Shows the progress dialog, subscribes on the IO scheduler and handles the reply on the main
    // thread, routing it to quizListAPIResponse or quizListAPIFail. Exceptions thrown while
    // building the call are only printed.
    private fun sendQuizAnsAPI(ansObj: JsonObject) {
        progressDialog.show()

        try {

            val sendQuizAnsService = OtherAPICalls().getAPIService()
                .sendQuizAns(ansObj)
            sendQuizAnsService.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result -> quizListAPIResponse(result) },
                    { error -> quizListAPIFail(error) })

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // The retry action calls moveToNextActivity, which rebuilds the payload from the current right
    // and wrong lists and sends it again.
    private fun quizListAPIFail(error: Throwable?) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        UtilClasses.showSnackbar(
            this,
            cl_quizActivity,
            "Fail to submit quiz.",
            getString(R.string.retryMsg),
            { moveToNextActivity() })
        Log.d("onQuizResponse", error?.message)
    }

    // On success the server's questions and attempt count replace the local ones before saving and
    // leaving. On failure only a toast appears and the user stays on the last question.
    private fun quizListAPIResponse(ansResponse: QuizList) {
        UtilClasses.dismissCustomProgressDialog(progressDialog)
        if (ansResponse.success) {
            quizJsonData = ansResponse.question_list
            quizAttemptCount = ansResponse.attempt
            saveDataIntoSharedPref(ansResponse)
        } else {
            Toast.makeText(this, "Fail Quiz", Toast.LENGTH_SHORT)
                .show()
        }

    }


    private fun submitQuiz() {
        if (selectedAnswers.size == 0) {
            Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT)
                .show()
            return
        }

        // The step uses integer division: with 7 questions each step is 142, which reaches 994
        // after all seven. The clamp below keeps the value within 0..totalCount.
        if (currentProgressCount < totalCount) {
            currentProgressCount += totalCount / quizJsonData.size
        }
        TransitionManager.beginDelayedTransition(ll_transition, ProgressTransition())

        val progress = Math.max(0, Math.min(totalCount, currentProgressCount))
        progressBar.progress = progress
        // Grading must come before moving on, because moveToNextQuestion increments
        // currentQuestion and clears selectedAnswers.
        checkAnswer(currentQuestion, selectedAnswers)
        if (currentQuestion < quizJsonData.size - 1) {
            moveToNextQuestion()
        } else {
            moveToNextActivity()
        }

    }

    // Builds and sends the submission. Without a network it shows a snackbar whose retry calls
    // this method again.
    private fun moveToNextActivity() {

        if (UtilClasses.isNetworkAvailable(this)) {

            val accessToken = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("AccessToken", null)
            val userId =
                PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("UserId", null)
            var jsonObj = JsonObject()
            val rightAnswerIDList = Gson().toJsonTree(rightAnsSArrayList).asJsonArray
            val wrongAnswerIDList = Gson().toJsonTree(wrongAnsSArrayList).asJsonArray
            jsonObj.addProperty("accessToken", accessToken)
            jsonObj.addProperty("uid", userId)
            jsonObj.addProperty("attempt_count", quizAttemptCount)
            jsonObj.add("correct_question", rightAnswerIDList)
            jsonObj.add("wrong_question", wrongAnswerIDList)

            val failMsg = getString(R.string.quizStatusFail)
            val passMsg = getString(R.string.quizStatusPass)
            // The pass mark is 80 percent: with 5 questions, 1 wrong gives 80 and passes, while 2
            // wrong gives 60 and fails.
            marksObtained = calculatePercentage()
            val status = if (marksObtained >= 80) passMsg else failMsg

            jsonObj.addProperty("result", status)
            sendQuizAnsAPI(jsonObj)

        } else {
            UtilClasses.showSnackbar(
                this,
                cl_quizActivity,
                getString(R.string.noNetworkErrorMsg),
                getString(R.string.retryMsg),
                { moveToNextActivity() })
        }
    }

    // Counts every question not in the wrong list as correct, then truncates the result: 3
    // questions with 1 wrong gives (3 - 1) * 100 / 3 = 66.67, returned as 66.
    private fun calculatePercentage(): Int {

        val marks = ((quizJsonData.size - wrongAnsSArrayList.size.toDouble()) * 100 / quizJsonData.size).toInt()
        Log.d("perc", marks.toString())
        return marks

    }

    // A fresh adapter is set for the new options, and the selection is cleared and the rows
    // redrawn so highlights from the previous question do not carry over.
    private fun moveToNextQuestion() {
        currentQuestion++
        val questionText = quizJsonData[currentQuestion].question
        tv_question.text = "Q${currentQuestion + 1}. $questionText"

        val ansList: JsonArray = quizJsonData[currentQuestion].options

        lv_ansList.adapter = AnswersAdapter(this, ansList)
        selectedAnswers.clear()
        lv_ansList.invalidateViews()

        // On the last question the button shows btnText, and the next press takes the submit
        // branch in submitQuiz.
        if (currentQuestion == quizJsonData.size - 1) // ( if question is last)
            btn_next.text = btnText
    }


    // Overwrites the stored quiz details with the server reply, so the next launch of this screen
    // reads the new questions and attempt count. Calling finish keeps back navigation from
    // returning to the completed quiz.
    private fun saveDataIntoSharedPref(ansResponse: QuizList) {

        UtilClasses.removeSpecificSharedPreference(this, "QuizDetails")

        val editor = sharedPreferences.edit()
        editor.putString("QuizDetails", Gson().toJson(ansResponse))
        editor.putInt(UtilVariables.spQuizObtainedMarksKey, marksObtained)
        editor.apply()

        val i = Intent(this, QuizResultActivity::class.java)
        i.putExtra(UtilVariables.spQuizObtainedMarksKey, marksObtained)
        startActivity(i)
        finish()
    }


    // Reads the correct answers as ints and compares them with the sorted selection using list
    // equality, so count and order must match. Only the selection is sorted, so the answers must
    // be stored in ascending order. For example, answers [0,2] match taps on 2 then 0, but a
    // selection of only [0] is graded wrong.
    private fun checkAnswer(currentQuestionPosition: Int, selectedAnsList: ArrayList<Int>) {

        val ansList: JsonArray = quizJsonData[currentQuestionPosition].answers
        val ansStoreList = ArrayList<Int>()

        for (i in 0 until ansList.size()) {
            val jsonEle = ansList.get(i)
            ansStoreList.add(jsonEle.asInt)
        }

        selectedAnsList.sort()

        if (ansStoreList == selectedAnsList) { // match : selection of answer right
            rightAnsSArrayList.add(quizJsonData[currentQuestionPosition].id)
        } else { // not matched answer not selected rights
            wrongAnsSArrayList.add(quizJsonData[currentQuestionPosition].id)
        }
        Log.d("Right", rightAnsSArrayList.toString())
        Log.d("Wrong", wrongAnsSArrayList.toString())

    }

    // The mode depends on how many correct answers the question has. The tapped item is cast to
    // Int and kept as an option index.
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, selectId: Long) {
        val item = lv_ansList?.getItemAtPosition(position)

        val isExist = selectedAnswers.contains(item)

        val correctAnswers: JsonArray = quizJsonData[currentQuestion].answers
        val options: JsonArray = quizJsonData[currentQuestion].options

        val shape: GradientDrawable
        val strokeColor: Int
        val strokeWidth = 5
        val colorPrimaryCode = ContextCompat.getColor(this, R.color.colorPrimary)
        val mavieOrangeCode = ContextCompat.getColor(this, R.color.mavieOrange)
        // mutate gives this drawable its own state, so setting its stroke does not restyle other
        // views that load the same resource.
        val borderDrawable =
            ContextCompat.getDrawable(
                this,
                R.drawable.ans_text_change_border
            )!!.mutate() as LayerDrawable
        shape = borderDrawable.findDrawableByLayerId(R.id.shape) as GradientDrawable

        // Multiple-answer mode: each tap toggles only the tapped option and recolours only that
        // row.
        if (correctAnswers.size() > 1) { // multiple answer
            if (isExist) { //  remove
                selectedAnswers.remove(item)
                view?.findViewById<TextView>(R.id.tv_answer)?.setTextColor(Color.BLACK)
                shape.setStroke(strokeWidth, colorPrimaryCode)
            } else { // add
                selectedAnswers.add(item as Int)
                view?.findViewById<TextView>(R.id.tv_answer)?.setTextColor(resources.getColor(R.color.mavieOrange))
                shape.setStroke(strokeWidth, mavieOrangeCode)
            }
            view?.findViewById<TextView>(R.id.tv_answer)?.background = borderDrawable

        } else {// single answer
            // Single-answer mode: the selection holds at most one index, and tapping the chosen
            // option again empties it.
            if (isExist) { // remove
                selectedAnswers.clear()
            } else { // add
                selectedAnswers.clear()
                selectedAnswers.add(item as Int)
            }

            // Every child row is restyled by comparing its child position j with the selection. A
            // selected row gets its own copy of the drawable through its constant state, so its
            // orange stroke stays separate from the drawable the other rows share.
            for (j in 0..options.size()) {
                val cChild = parent?.getChildAt(j) // CurrentChild
                if (selectedAnswers.contains(j)) {
                    cChild?.findViewById<TextView>(R.id.tv_answer)?.setTextColor(resources.getColor(R.color.mavieOrange))

                    shape.setStroke(strokeWidth, mavieOrangeCode)
                    cChild?.findViewById<TextView>(R.id.tv_answer)?.setBackgroundDrawable(borderDrawable.constantState?.newDrawable()?.mutate())
                } else {
                    cChild?.findViewById<TextView>(R.id.tv_answer)?.setTextColor(Color.BLACK)
                    shape.setStroke(strokeWidth, colorPrimaryCode)
                    cChild?.findViewById<TextView>(R.id.tv_answer)?.background = borderDrawable
                }

            }

        }

    }

    // Back asks for confirmation first; only the dialog's quit action runs the default back
    // handling and finishes the activity.
    override fun onBackPressed() {
        UtilClasses.customDialogWithButtons(
            this,
            getString(R.string.quit),
            getString(R.string.quit_quiz_msg),
            getString(R.string.quit),
            {
                super.onBackPressed()
                finish()
            },
            getString(
                android.R.string.cancel
            )
        )
    }
}
