/*
 * Shows one tile per category entry in a JSON array and opens a detail screen for the tapped
 * category. Each tile's label comes from a fixed list of string resources, chosen by position. Its
 * image is a drawable looked up at runtime from the entry's "name" field. A click serialises the
 * entry back to JSON and sends it, with the label, to ExploreDetailActivity.
 */
package com.obrinia.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.obrinia.R
import com.obrinia.activities.ExploreDetailActivity
import kotlinx.android.synthetic.main.explore_adapter.view.*

class ExploreAdapter(val context: Context?, private val categoryArray: JsonArray) : RecyclerView.Adapter<ExploreAdapter.ViewHolder>() {

    // Labels are matched to JSON entries only by index, so entry i gets label i. The order of
    // these 18 resources must follow the order of the category array.
    private val categoryName = arrayOf(
            R.string.cat_books,
            R.string.cat_cloths,
            R.string.cat_computer,
            R.string.cat_consultancy,
            R.string.cat_event,
            R.string.cat_gifts,
            R.string.cat_groceries,
            R.string.cat_health,
            R.string.cat_home,
            R.string.cat_leisure,
            R.string.cat_luxury,
            R.string.cat_office,
            R.string.cat_pet,
            R.string.cat_bar,
            R.string.cat_sport,
            R.string.cat_telecoms,
            R.string.cat_transport,
            R.string.cat_departmental
    )

    public class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(
                R.layout.explore_adapter, parent, false))
    }

    override fun getItemCount(): Int {
        return categoryArray.size()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The click handler captures this binding's object and position. A recycled holder
        // therefore gets a fresh listener on every bind.
        val selectedObject = categoryArray[position].asJsonObject
        val imageId = getImageId(selectedObject)
        holder.itemView.tv_exploreShopName.text = context?.getString(categoryName[position])
        holder.itemView.iv_category.setImageResource(imageId)
        holder.itemView.setOnClickListener {
            viewOnClick(selectedObject, position)
        }
    }

    private fun getImageId(categoryObj: JsonObject): Int {
        // Commas and ampersands become underscores, then spaces are removed. For example, "Books,
        // Gifts & More" becomes "Books_ Gifts _ More", then "Books_Gifts__More".
        val cat = categoryObj["name"].asString.replace("[,&]".toRegex(), "_").replace(" ", "")
        val imgName = cat.toLowerCase()
        // getIdentifier returns 0 when no drawable has that name, and a null context also yields
        // 0.
        return context?.resources?.getIdentifier(imgName, "drawable", context.packageName) ?: 0
    }

    private fun viewOnClick(categoryObj: JsonObject, position: Int) {
        try {
            // The JsonObject is turned back into a JSON string so it can travel as an Intent
            // extra.
            val jsonCategoryObj = Gson().toJson(categoryObj)
            val intent = Intent(context, ExploreDetailActivity::class.java)
            intent.putExtra("selectedCategory", jsonCategoryObj)
            intent.putExtra("selectedCategoryTitle", context?.getString(categoryName[position]))
            context?.startActivity(intent)
        } catch (e: Exception) {
            print(e.localizedMessage)
        }
    }
}
