/*
 * Shows the members of one hashtag group in a pull-to-refresh list and keeps that list in step
 * with the server. The group arrives through the fragment arguments, and onCreateView builds a
 * MemberListAdapter around it. Each onResume first fills the list from the copy already held, then
 * fetches a fresh copy with getItems. A successful fetch replaces hashtag, notifies the host
 * activity through listener and refills the adapter. The adapter can ask for the same reload
 * through update().
 */
package com.sybevex.android.ui.hashtags

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.parse.GetCallback
import com.parse.ParseException
import com.sybevex.android.R
import com.sybevex.android.extra.adapter.MemberListAdapter
import com.sybevex.android.extra.model.Hashtag

class HashtagFragmentMembers : Fragment(), MemberListAdapterCallback {

    //Parse variable
    lateinit var hashtag : Hashtag

    //View variable
    private var listView : ListView? = null
    var refresh: SwipeRefreshLayout? = null

    //List adapter
    var adapter : MemberListAdapter? = null

    //Update listener
    var listener : GroupMembersFragmentCallback? = null

    companion object {
        fun newInstance(hashtag: Hashtag): HashtagFragmentMembers {
            val fragment = HashtagFragmentMembers()
            val arguments = Bundle()
            // The "group" key must match the one read back in onCreate.
            arguments.putParcelable("group", hashtag)
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Get Arguments
        val arguments : Bundle? = this.arguments
        if (arguments != null) {
            val group = arguments.getParcelable<Hashtag>("group")
            if (group != null) {
                // hashtag is set only here. If the fragment is created without newInstance, it
                // stays unset, and the first read in onCreateView throws
                // UninitializedPropertyAccessException.
                hashtag = group
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        //Inflate View
        val view : View = inflater.inflate(R.layout.hashtag_members, container, false)

        //Create Adapter
        adapter = MemberListAdapter(activity, hashtag, this)

        //Set up list view
        listView = view.findViewById(R.id.list)
        listView?.setAdapter(adapter)

        //Set up pull-to-refresh
        refresh = view.findViewById(R.id.refresh)
        refresh?.setRefreshing(false)
        refresh?.setColorSchemeResources(R.color.accent, R.color.primary)
        // A pull on the list starts the same server fetch that onResume runs.
        refresh?.setOnRefreshListener { getItems() }

        return view

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // listener stays null unless the host activity implements GroupMembersFragmentCallback,
        // and in that case the parent update after a fetch is skipped.
        if (context is GroupMembersFragmentCallback) {
            listener = context
        }
    }

    /**
     * The list is filled from the held copy first, so it shows data while the fetch below is in
     * flight.
     */
    override fun onResume() {
        super.onResume()

        //Add Members
        addMembers()

        //Notify Dataset Changed
        adapter?.notifyDataSetChanged()

        //Refresh Group
        getItems()

    }

    private fun getItems() {

        //Set refreshing
        refresh?.setRefreshing(true)

        //Refresh Group
        hashtag.fetchInBackground(object : GetCallback<Hashtag>{
            override fun done(parseGroup: Hashtag?, parseException: ParseException?) {
                // The callback can arrive after the fragment has been detached. Then activity is
                // null, the result is dropped and the list stays as it was.
                val activity = activity
                if (activity != null) {
                    // The view, the adapter and the refresh spinner are only touched from the main
                    // thread.
                    activity.runOnUiThread {

                        //If group was retrieved
                        if (parseException == null) {

                            if(parseGroup!=null){

                                //Retrieve Group
                                hashtag = parseGroup

                                //Update Parent
                                listener?.update()

                                //Add Members
                                addMembers()

                                //Notify Dataset Change
                                adapter?.notifyDataSetChanged()

                                //Set refreshing
                                refresh?.setRefreshing(false)
                            }

                        } else {

                            //Set refreshing
                            refresh?.setRefreshing(false)
                        }


                    }
                }
            }
        })

    }

    /**
     * Passes the creator, the admins and the sharedWith list of the current hashtag to the
     * adapter. This runs on every resume and after every fetch, so MemberListAdapter.addMembers
     * decides how repeated calls are merged.
     */
    fun addMembers(){

        //Get Members
        val creator = hashtag.createdBy()
        val admins = hashtag.admins()
        val members = hashtag.sharedWith()

        //Add Members
        adapter?.addMembers(creator, admins, members)

    }

    /**
     * The adapter receives this fragment as its callback, so this is how it asks for a reload from
     * the server.
     */
    override fun update(){
        getItems()
    }


}
