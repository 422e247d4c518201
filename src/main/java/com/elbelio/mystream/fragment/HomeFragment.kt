/*
 * Shows featured live broadcasts in a two-column grid and reloads them on resume and on each
 * swipe. onCreateView builds the grid and gives the adapter the same lives list that fetchLives
 * later refills. onRefresh checks the session, and fetchLives runs the request, parses the items
 * with Gson, then swaps the list and stops the spinner through the activity. mContext is set in
 * onAttach, which runs before onResume, so onRefresh can read it.
 */
package com.elbelio.mystream.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elbelio.mystream.R
import com.elbelio.mystream.adapter.LiveBroadcastAdapter
import com.elbelio.mystream.model.LiveBroadcast
import com.elbelio.mystream.service.ApiRequest
import com.elbelio.mystream.service.Session
import com.elbelio.mystream.util.Display
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import kotlinx.android.synthetic.main.fragment_home.view.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class HomeFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null until onCreateView runs, and only this class can set it.
     */
    var liveBroadcastAdapter: LiveBroadcastAdapter? = null
        private set

    private val gson = Gson()

    lateinit var mContext: Context
    lateinit var mView: View

    /**
     * Read by the span lookup and the adapter, and refilled in fetchLives only inside
     * runOnUiThread blocks.
     */
    private val lives = ArrayList<LiveBroadcast>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mView = inflater.inflate(R.layout.fragment_home, container, false)

        val tabs = ArrayList<String>()
        tabs.add("ไลฟ์")
        tabs.add("กิจกรรม")
        tabs.add("กำลังติดตาม")

        val gridLayoutManager = GridLayoutManager(context, 2)

        mView.liveBroadcastRecyclerview.layoutManager = GridLayoutManager(context, 2)

        // The first item and spacer items take the full row width
        val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // With 5 entries whose last is the spacer, position 0 spans 2, positions 1 to 3 span 1
            // and position 4 spans 2.
            override fun getSpanSize(position: Int): Int {
                // Positions past the end of the list get one column, so this never indexes out of
                // range.
                if (position > lives.size - 1) return 1
                return if (position == 0 || lives[position].isSpace) {
                    gridLayoutManager.spanCount
                } else {
                    1
                }
            }
        }

        gridLayoutManager.spanSizeLookup = spanSizeLookup

        mView.liveBroadcastRecyclerview?.layoutManager = gridLayoutManager

        // The !! throws if the fragment has no activity at this point.
        var width = Display.getWidth(activity?.windowManager!!)

        liveBroadcastAdapter = LiveBroadcastAdapter(context!!, lives, width)
        mView.liveBroadcastRecyclerview.adapter = liveBroadcastAdapter

        mView.swipeRefreshLayout.setOnRefreshListener(this)
        return mView
    }

    override fun onResume() {
        super.onResume()

        onRefresh()
    }

    private fun fetchLives() {
        // The spinner is turned on here, so a refresh started from onResume also shows it.
        mView.swipeRefreshLayout.isRefreshing = true
        ApiRequest.getFeaturedBroadcast(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // activity?. skips the update when the fragment is no longer attached.
                activity?.runOnUiThread {
                    mView.swipeRefreshLayout.isRefreshing = false
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A null body, bad JSON or a missing items key throws inside the try, and the list
                // keeps its old contents.
                val responseBody = response.body()?.string()
                try {
                    val json = JSONObject(responseBody)
                    // items is taken as JSON text and parsed again, with the TypeToken keeping the
                    // element type.
                    val liveBroadcasts: List<LiveBroadcast> = gson.fromJson<ArrayList<LiveBroadcast>>(
                            json.getString("items"),
                            object : TypeToken<ArrayList<LiveBroadcast>>() {}.type
                    )
                    // The list is replaced on the UI thread, where the grid reads it, and the
                    // adapter is told at once.
                    activity?.runOnUiThread {
                        lives.clear()
                        lives.addAll(liveBroadcasts)
                        // Trailing spacer item
                        lives.add(LiveBroadcast(true))
                        liveBroadcastAdapter?.notifyDataSetChanged()
                    }
                } catch (e: Exception) {
                }

                // Runs after both success and a parse failure, so the spinner always stops once a
                // response arrives.
                activity?.runOnUiThread {
                    mView.swipeRefreshLayout.isRefreshing = false
                }
            }
        })
    }

    /**
     * Called both by the swipe listener and from onResume.
     */
    override fun onRefresh() {
        // When not authed nothing is fetched, the list is left unchanged and a swipe's spinner
        // stops.
        if (Session.isAuthed(mContext)) fetchLives() else mView.swipeRefreshLayout.isRefreshing = false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
