/*
 * Binds a list of post JSON objects, as received, to rows of news_adapter_layout, reading title
 * and created_at from each post's "attributes" object. The list is read directly, so its size is
 * the item count, and the owner must notify after changing it. A tap navigates through the
 * activity's main navigation host, so the context must be the activity that holds
 * fl_mainFragmentView.
 */
package Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.valnovia.app4DaycareParentApp.R
import org.json.JSONObject

/**
 * One row per post, with its title and date, as the posts come from the API. A tap opens the
 * post's details with its id as "newsId".
 */
class NewsAdapter(
    private var newsItems: ArrayList<JSONObject>,
    var context: FragmentActivity?
) : RecyclerView.Adapter<NewsAdapter.NewsHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsHolder {
        return NewsHolder(LayoutInflater.from(context).inflate(R.layout.news_adapter_layout, parent, false))
    }

    override fun getItemCount(): Int {
        return newsItems.size
    }

    override fun onBindViewHolder(holder: NewsHolder, position: Int) {
        // Without an "attributes" object the text is null, which the TextView shows as empty.
        holder.newsTitle.text = newsItems[position].optJSONObject("attributes")?.optString("title", "")
        holder.newsDate.text = newsItems[position].optJSONObject("attributes")?.optString("created_at", "")
        // The position is the one bound here, and a post without an id passes "0".
        holder.itemView.setOnClickListener {
            // The id goes as a String, as the notification screens pass it.
            context?.findNavController(R.id.fl_mainFragmentView)?.navigate(
                R.id.nav_to_news_details_fragment,
                bundleOf("newsId" to newsItems[position].optInt("id", 0).toString())
            )
        }
    }

    class NewsHolder(view: View) : RecyclerView.ViewHolder(view) {
        val newsTitle: TextView = view.findViewById(R.id.newsTitle)
        val newsDate: TextView = view.findViewById(R.id.newsDate)
    }
}
