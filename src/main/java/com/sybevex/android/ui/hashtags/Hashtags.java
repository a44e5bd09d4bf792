/*
 * A fragment that shows a list of feature rows followed by the user's hashtags, and opens the
 * screen that matches a tapped row. Hashtags are fetched through Fetch.hashtags into the shared
 * DataStore.hashtags list. buildData turns that list and the SybevexUser feature flags into typed
 * rows for HashtagListAdapter. A resume fetches without forcing the network, while a swipe or a
 * HASHTAGS_RELOAD broadcast forces it, and USER_SETTINGS_UPDATED only rebuilds the rows. Tapping a
 * feature row shows a busy dialog, runs a backend request, and starts the matching activity from
 * the callback on the UI thread.
 */
package com.sybevex.android.ui.hashtags;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.common.BusyDialogFragment;
import com.sybevex.android.common.LocaleGuard;
import com.sybevex.android.extra.DataStore;
import com.sybevex.android.extra.adapter.GroupListDataItem;
import com.sybevex.android.extra.adapter.HashtagListAdapter;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.extra.model.SybevexUser;
import com.sybevex.android.network.Fetch;
import com.sybevex.android.network.jsonapi.backend.BackendCalendar;
import com.sybevex.android.network.jsonapi.backend.BackendFoodMenu;
import com.sybevex.android.network.jsonapi.backend.BackendPresence;
import com.sybevex.android.network.jsonapi.backend.BackendSchedule;
import com.sybevex.android.network.jsonapi.backend.CalendarInfoCallback;
import com.sybevex.android.network.jsonapi.backend.FoodMenuCallback;
import com.sybevex.android.network.jsonapi.backend.JSONAPICallbackObject;
import com.sybevex.android.network.jsonapi.models.calendar.Calendar;
import com.sybevex.android.network.jsonapi.models.calendar.CalendarEvent;
import com.sybevex.android.network.jsonapi.models.foodMenu.FoodMenu;
import com.sybevex.android.network.jsonapi.models.presence.Department;
import com.sybevex.android.network.jsonapi.models.presence.Presence;
import com.sybevex.android.network.jsonapi.models.schedule.ScheduleStart;
import com.sybevex.android.ui.account.WebViewActivity;
import com.sybevex.android.ui.calendar.dashboard.CalendarActivity;
import com.sybevex.android.ui.foodmenu.FoodMenuActivity;
import com.sybevex.android.ui.presence.day.PresenceDayActivity;
import com.sybevex.android.ui.schedule.childpicker.ScheduleChildPickerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import moe.banana.jsonapi2.ObjectDocument;

public class Hashtags extends Fragment implements
    SwipeRefreshLayout.OnRefreshListener,
    AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

  private final String TAG = "HASHTAGS";
  private ListView listView;
  private SwipeRefreshLayout swipeRefreshLayout;
  /**
   * Created lazily in refreshAdapter and kept in this field, so a recreated ListView, whose
   * adapter starts null, is given the same adapter instance again.
   */
  private HashtagListAdapter hashtagListAdapter;
  private LinearLayout emptyView;
  private Button mCreateGroupEmpty;

  /**
   * Static, so one guard is shared by every instance of this fragment; onResume calls restore on
   * it with the current resources.
   */
  private static LocaleGuard localeGuard = new LocaleGuard();

  public static Hashtags newInstance() {
    return new Hashtags();
  }

  /**
   * The receivers are registered here and unregistered in onDestroy, so they stay active for the
   * whole fragment lifetime, including while its view does not exist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Listen to local intents
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(reloadReceiver, new IntentFilter("HASHTAGS_RELOAD"));
    // A settings change only rebuilds the rows, since the feature rows depend on SybevexUser, and
    // does not fetch hashtags.
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, new IntentFilter("USER_SETTINGS_UPDATED"));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Unregister listener
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reloadReceiver);
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // Each new view also replaces DataStore.hashtags with an empty list, so getItems can call
    // clear and addAll on it, and buildData shows the separator row before any fetch completes.
    final View view = inflater.inflate(R.layout.hashtags, container, false);
    emptyView = (LinearLayout) view.findViewById(R.id.empty);
    mCreateGroupEmpty = (Button) view.findViewById(R.id.hashtags_create_button);


    swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.hashtags_swipe_container);
    // A pull gesture calls onRefresh, which forces a network fetch.
    swipeRefreshLayout.setOnRefreshListener(this);
    swipeRefreshLayout.setColorSchemeResources(R.color.accent, R.color.primary);
    listView = (ListView) view.findViewById(R.id.hashtag_list);
    listView.setOnItemClickListener(this);
    listView.setOnItemLongClickListener(this);

    // Init the hashtags list
    DataStore.hashtags = new ArrayList<>();

    // Sets the create button's visibility from the user's permission before any data arrives.
    refreshEmptyGroupButton();

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Passes false, so the fetch is not forced to the network, unlike a swipe or a reload
    // broadcast.
    getItems(false);

    localeGuard.restore(getResources());
  }

  /**
   * Show activity for creating a hashtag.
   */
  public void createHashtag() {
    Intent intent = new Intent(getActivity(), HashtagCreateActivity.class);
    // Starts the activity from the host activity with request code 100, so the result is delivered
    // to the activity's onActivityResult rather than to this fragment.
    getActivity().startActivityForResult(intent, 100);
  }

  public void refreshEmptyGroupButton() {
    // The button is null until onCreateView runs, and this method can also run from
    // refreshReceiver while no view exists. INVISIBLE keeps the button's layout space.
    if (mCreateGroupEmpty != null) {
      if (SybevexUser.canCreateGroup()){
        mCreateGroupEmpty.setVisibility(View.VISIBLE);
      } else {
        mCreateGroupEmpty.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Update view to match data array contents.
   */
  private void refreshAdapter() {

    refreshEmptyGroupButton();

    if (listView != null) {
      // The adapter is attached only when this ListView has none yet, so repeated refreshes reuse
      // it.
      if (listView.getAdapter() == null) {
        if (hashtagListAdapter == null) {
          hashtagListAdapter = new HashtagListAdapter(getActivity());
        }
        listView.setAdapter(hashtagListAdapter);
      }
    }

    // Update dataset
    if (hashtagListAdapter != null) {
      // Collapses every row before the data is replaced, so a row opened by a long press does not
      // stay open at a position that now holds a different item.
      hashtagListAdapter.setItemsCollapsed();
      ArrayList<GroupListDataItem> newListData = buildData();
      hashtagListAdapter.updateData((newListData));
    }
  }

  // Item types: 0 presence, 1 schedule, 2 calendar, 3 food menu, 4 hashtag, 5 separator, 6 SKA
  private ArrayList<GroupListDataItem> buildData() {
    ArrayList<GroupListDataItem> data = new ArrayList<GroupListDataItem>();

    if (SybevexUser.hasPresence()) {
      GroupListDataItem presenceItem = new GroupListDataItem(0, null, null);
      data.add(presenceItem);
    }

    if (SybevexUser.hasSchedule()) {
      GroupListDataItem schedulelistItem = new GroupListDataItem(1, null, null);
      data.add(schedulelistItem);
    }

    if (SybevexUser.hasCalendar()) {
      GroupListDataItem calendarItem = new GroupListDataItem(2, null, null);
      data.add(calendarItem);
    }

    if (SybevexUser.hasFoodMenu()) {
      GroupListDataItem foodmenuItem = new GroupListDataItem(3, null, null);
      data.add(foodmenuItem);
    }

    if (SybevexUser.hasSKA()) {
      GroupListDataItem skaItem = new GroupListDataItem(6, null, null);
      data.add(skaItem);
    }

    if (DataStore.hashtags != null) {
      // The separator's listener reacts only to a view whose id is new_group_button and ignores
      // all other clicks.
      GroupListDataItem separatorItem = new GroupListDataItem(5, null, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          int vId = v.getId();
          switch (vId){
            case R.id.new_group_button:{
              createHashtag();
              break;
            }
          }
        }
      });
      data.add(separatorItem);

      for (Hashtag user : DataStore.hashtags) {
        GroupListDataItem item = new GroupListDataItem(4, user, null);
        data.add(item);
      }
    }

    return data;
  }

  /**
   * Toggle between hashtags and "empty message".
   *
   * @param show True for showing "empty" message. False for showing hashtags.
   */
  private void toggleEmptyView(boolean show) {
    if (emptyView != null) {
      if (show) {
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);
        swipeRefreshLayout.setVisibility(View.INVISIBLE);
      } else {
        emptyView.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The position indexes the list built by buildData, and the row type decides the action. Type
    // 5, the separator, has no case below, so tapping it does nothing.
    GroupListDataItem listItem = hashtagListAdapter.getItem(position);
    final SybevexActivity activity = (SybevexActivity) getActivity();

    // Open up the item
      if (listItem != null && activity != null) {
        switch (listItem.type) {
          case 4:
            Hashtag hashtag = listItem.group;
            if (hashtag != null && hashtag.getObjectId() != null) {
              Intent intent = new Intent(getActivity(), HashtagActivity.class);
              // The hashtag is passed both as its object id and as the object itself.
              intent.putExtra("ID", hashtag.getObjectId());
              intent.putExtra("GROUP", hashtag);
              getActivity().startActivity(intent);
              Log.d("dd","HASHTAG: "+ hashtag.getObjectId());
            }
            break;

          case 0: {

            // The dialog is shown before the request and dismissed in every callback path, success
            // or error.
            final BusyDialogFragment loaderPresence = BusyDialogFragment.Companion.show(getParentFragmentManager());
            new BackendPresence(activity).getPresence(new JSONAPICallbackObject<Presence>() {
              @Override
              public void onSuccess(final ObjectDocument<Presence> resource) {
                // Callbacks may arrive off the main thread, so dismissal, toasts and navigation
                // are posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    loaderPresence.dismissAllowingStateLoss();

                    Presence presence = resource.get();
                    // Copies the departments into a new list, sorts it by name, and stores it in
                    // the shared DataStore.departments instead of passing it in the intent.
                    ArrayList<Department> departments = new ArrayList<> (presence.getDepartments());
                    Collections.sort(departments, new Comparator<Department>() {
                      @Override
                      public int compare(Department a, Department b) {
                        return a.getName().compareTo(b.getName());
                      }
                    });
                    DataStore.departments=departments;
                    Intent intent = new Intent(activity, PresenceDayActivity.class);
                    activity.startActivity(intent);
                  }
                });
              }

              @Override
              public void onClientError(Integer errorCode, String errorMessage) {
                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    loaderPresence.dismissAllowingStateLoss();
                    Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                  }
                });
              }

              @Override
              public void onFailure() {
                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    loaderPresence.dismissAllowingStateLoss();
                    Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                  }
                });
              }
            });

            break;
          }

          case 6: {

            Intent intent = new Intent(activity, WebViewActivity.class);
            // The target address is formatted with a "/ska" path, and the extras that follow turn
            // on auth injection, JavaScript and page-driven titles for WebViewActivity.
            intent.putExtra("url", String.format("%s/ska", "https://web.example"));
            intent.putExtra("title", getString(R.string.ska_webview_title));
            intent.putExtra("injectAuth", true);
            intent.putExtra("enableJavascript", true);
            intent.putExtra("updateTitleFromPage", true);
            // Starts the activity from the fragment itself, while the other cases start it from
            // the host activity.
            this.startActivity(intent);
            break;
          }

          case 1: {

            final BusyDialogFragment loaderSchedule = BusyDialogFragment.Companion.show(getParentFragmentManager());
            new BackendSchedule(activity).getScheduleStart(new JSONAPICallbackObject<ScheduleStart>() {
              @Override
              public void onSuccess(final ObjectDocument<ScheduleStart> res) {
                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    loaderSchedule.dismissAllowingStateLoss();

                    ScheduleStart sa = res.get();
                    // The children are copied into DataStore.scheduleChildren, and the picker
                    // intent carries no extras.
                    DataStore.scheduleChildren = new ArrayList<>(sa.getChildren());

                    Intent intent = new Intent(activity, ScheduleChildPickerActivity.class);
                    activity.startActivity(intent);
                  }
                });
              }

              @Override
              public void onClientError(Integer errorCode, String errorMessage) {
                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    loaderSchedule.dismissAllowingStateLoss();
                    Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                  }
                });
              }

              @Override
              public void onFailure() {
                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    loaderSchedule.dismissAllowingStateLoss();
                    Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                  }
                });
              }
            });

            break;
          }

          case 3: {
            final BusyDialogFragment loaderFoodMenu = BusyDialogFragment.Companion.show(getParentFragmentManager());
            new BackendFoodMenu(activity).getFoodMenu(new FoodMenuCallback()
            {
              @Override
              public void onSuccess(final FoodMenu menu) {
                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    loaderFoodMenu.dismissAllowingStateLoss();
                    Intent intent = new Intent(activity, FoodMenuActivity.class);
                    // Unlike presence and schedule, the menu travels as an intent extra rather
                    // than through DataStore.
                    intent.putExtra("KEY_MENU", menu);
                    activity.startActivity(intent);
                  }
                });
              }

              @Override
              public void onFailure() {
                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    loaderFoodMenu.dismissAllowingStateLoss();
                    Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                  }
                });
              }
            });

            break;
          }

          case 2:
            final BusyDialogFragment loaderCalendar = BusyDialogFragment.Companion.show(getParentFragmentManager());
            new BackendCalendar(activity).getCalendarInfo(new CalendarInfoCallback()
            {
              @Override
              public void onSuccess(final ArrayList<Calendar> calendars, final ArrayList<CalendarEvent> events) {
                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    loaderCalendar.dismissAllowingStateLoss();
                    Intent intent = new Intent(activity, CalendarActivity.class);
                    // Both lists returned by the callback are passed to the calendar screen as
                    // extras.
                    intent.putExtra("KEY_CALENDARS", calendars);
                    intent.putExtra("KEY_EVENTS", events);
                    activity.startActivity(intent);
                  }
                });
              }

              @Override
              public void onFailure() {
                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    loaderCalendar.dismissAllowingStateLoss();
                    Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                  }
                });
              }
            });

            break;
        }

        }
  }

  /**
   * Reveals a delete area by sliding the row's holder left by the delete button's width. The next
   * touch on the holder slides it back, so a width of 120px moves it to -120 and then back to 0.
   * Rows without these views, such as the separator, throw on the width lookup, and the catch
   * below swallows that. Returning true consumes the long press, so onItemClick does not also
   * fire.
   */
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
    try {
      final View holder = view.findViewById(R.id.hashtag_list_item_holder);
      TextView deleteButton = (TextView) view.findViewById(R.id.hashtag_list_item_delete);
      final View deleteHolder = (View) view.findViewById(R.id.hashtag_list_item_delete_holder);

      final int w = deleteButton.getWidth();

      // Records the open position in the adapter, which refreshAdapter later resets through
      // setItemsCollapsed.
      hashtagListAdapter.setItemExpanded(position);
      deleteHolder.setVisibility(View.VISIBLE);
      holder.animate().translationXBy(-w).start();
      holder.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // Any touch event closes the row, and the listener removes itself so the close runs only
          // once.
          holder.animate().translationXBy(w).setDuration(200).start();
          holder.setOnTouchListener(null);
          // The 200 ms delay matches the slide's duration, so the delete area is hidden only after
          // the holder has moved back over it.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  deleteHolder.setVisibility(View.INVISIBLE);
                }
              });
            }
          }, 200);

          hashtagListAdapter.setItemCollapsed(position);
          return true;
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Fetch hashtags and update the list.
   */
  public void getItems(boolean fromNetwork) {
    // Captures the user at request time so the callback can discard results that belong to someone
    // else. With no user, nothing is fetched and the spinner is never shown.
    final ParseUser user = ParseUser.getCurrentUser();
    if (user == null) {
      return;
    }

    if (swipeRefreshLayout != null) {
      swipeRefreshLayout.setRefreshing(true);
    }

    Log.i(TAG, "Initiating fetch.");
    Fetch.hashtags(fromNetwork, new FindCallback<Hashtag>() {
      public void done(List<Hashtag> items, ParseException e) {

        Log.i(TAG, "Done fetching hashtags.");

        // The spinner stops before the user checks, so even a result that is discarded ends the
        // refresh indicator.
        if (swipeRefreshLayout != null) {
          swipeRefreshLayout.setRefreshing(false);
        }

        // Ignore the result if the user has logged out or changed meanwhile
        if (ParseUser.getCurrentUser() == null) {
          return;
        }

        // Users are compared by object id, so a different login during the fetch drops the result.
        if (!ParseUser.getCurrentUser().getObjectId().equals(user.getObjectId())) {
          return;
        }

        // Process result
        if (e == null && items != null) {

          // Keeps only hashtags that have a name string and a creator.
          List<Hashtag> filtered = new ArrayList<Hashtag>();
          for (Hashtag item : items) {
            if (item.getString("name") != null && item.createdBy() != null) {
              filtered.add(item);
            }
          }

          // Sorts ascending with String.compareTo, which is case-sensitive, so "Zoo" sorts before
          // "apple".
          Collections.sort(filtered, new Comparator<Hashtag>() {
            @Override
            public int compare(Hashtag a, Hashtag b) {
              return a.name().compareTo(b.name());
            }
          });

          // Clear array and add new items
          DataStore.hashtags.clear();
          // The shared list is refilled in place, so the same list object stays in
          // DataStore.hashtags.
          DataStore.hashtags.addAll(filtered);

          // Update view
          refreshAdapter();
          // The empty message shows when no hashtag passes the filter, whatever feature rows
          // exist. On an error or a null result, the empty message shows and DataStore.hashtags
          // keeps its previous contents.
          toggleEmptyView(filtered.size() == 0);
        } else {
          //update fail show empty
          toggleEmptyView(true);
        }
      }
    });
  }

  @Override
  public void onRefresh() {
    // A swipe always forces a network fetch.
    getItems(true);
  }

  private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A HASHTAGS_RELOAD broadcast forces a network fetch, the same as a swipe.
      getItems(true);
    }
  };

  private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Rebuilds the rows from the current flags and the cached hashtags without fetching.
      refreshAdapter();
    }
  };

}
