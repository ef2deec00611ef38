/*
 * Builds one ListView row per element of a Gson JsonArray of answer options for QuizActivity.
 * getView inflates a fresh row on every call and ignores convertView. It gives the answer TextView
 * black text and a bordered background whose stroke is recolored. getItem returns the position
 * rather than the option.
 */
package com.obrinia.adapters

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.gson.JsonArray
import com.obrinia.R
import com.obrinia.activities.QuizActivity

class AnswersAdapter(val quizActivity: QuizActivity, val options: JsonArray) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val view = LayoutInflater.from(parent?.context).inflate(R.layout.answer_listview_item, parent, false)

        view.findViewById<TextView>(R.id.tv_answer).setTextColor(Color.BLACK)

        // Both casts need ans_text_change_border to be a layer-list holding a GradientDrawable
        // layer with id shape. Otherwise they fail at runtime.
        val shape: LayerDrawable = ContextCompat.getDrawable(quizActivity, R.drawable.ans_text_change_border) as LayerDrawable
        val gradientDrawable = shape.findDrawableByLayerId(R.id.shape) as GradientDrawable
        // The stroke width is 5 pixels and uses colorPrimary.
        gradientDrawable.setStroke(5, ContextCompat.getColor(quizActivity, R.color.colorPrimary))
        view?.findViewById<TextView>(R.id.tv_answer)?.setBackground(shape)

        val option = options.get(position)


        // asString needs each option to be a JSON primitive. An object, an array or a JSON null
        // element throws.
        view.findViewById<TextView>(R.id.tv_answer).setText(option.asString)

        return view
    }

    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return options.size()
    }
}
