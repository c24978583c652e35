/*
 * Search screen that sends search commands to MyService over the local "communicate" broadcast and
 * shows the service's status replies in a results list. Picking a radio button sets
 * AppController's user type. For "photos", a search opens MainActivity on an album built from the
 * search URL; for the other types, the query and cleared results go to the service as command 13.
 * Replies arrive offset by 10000, and the receiver subtracts it before showing the list, a Load
 * More footer, a retry cover, a not-found state or a toast. Picking a result opens MainActivity
 * with command 6 for the chosen profile.
 */
package com.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.callback.PhotoCallback;
import com.app.gallery.SearchResultAdapter;
import com.app.model.Photo;
import com.app.model.UserProfile;
import com.app.utils.Utils;
import com.fb.photo.R;

import java.net.URLEncoder;
import java.util.ArrayList;

public class SearchActivity extends BaseActivity implements PhotoCallback,
        RadioGroup.OnCheckedChangeListener {

    ListView resultsList;
    SearchResultAdapter adapter;
    RadioGroup radioGroup;
    EditText searchInput;
    Button loadMoreButton;
    LinearLayout adContainer;
    /**
     * Guards setupListeners, so click listeners are attached on the first onResume only.
     */
    boolean initialized = false;
    int pendingCommand = 13;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        appController = AppController.getInstance();
        adContainer = (LinearLayout) findViewById(R.id.layad);
        initViews();

    }

    private void initViews() {
        resultsList = (ListView) findViewById(R.id.listview);
        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        searchInput = (EditText) findViewById(R.id.input);
        // The listener is set before check(), so the initial check also runs onCheckedChanged and
        // writes the radio tag back as the user type. An unknown user type leaves nothing checked.
        radioGroup.setOnCheckedChangeListener(this);
        if (AppController.getInstance().getUserType().equals("people")) {
            radioGroup.check(R.id.people_checkbox);
        } else if (AppController.getInstance().getUserType().equals("pages")) {
            radioGroup.check(R.id.page_checkbox);
        } else if (AppController.getInstance().getUserType().equals("groups")) {
            radioGroup.check(R.id.group_checkbox);
        } else if (AppController.getInstance().getUserType().equals("photos")) {
            radioGroup.check(R.id.photos_checkbox);
        }
        adapter = new SearchResultAdapter(this, AppController.getInstance().getSearchResults());
        // The footer is added before setAdapter, which ListView required on older platform
        // versions.
        addLoadMoreButton();
        resultsList.setAdapter(adapter);
    }

    public void hideKeyboard() {
        final View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    @Override
    public void onProfileSelected(UserProfile profile) {

                // The id "1120" opens the report dialog. Types 0, 1 and 4 select the profile and
                // open MainActivity with command 6, and any other type does nothing.
                if (profile.getId().equals("1120")) {
                    showReportBugDialog(true);
                } else if (profile.getTypeUser() == 0) {
                    AppController.getInstance().setSelectedProfile(profile);
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("type_of_cmd", 6);
                    startActivity(intent);
                } else if (profile.getTypeUser() == 1) {
                    AppController.getInstance().setSelectedProfile(profile);
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("type_of_cmd", 6);
                    startActivity(intent);
                } else if (profile.getTypeUser() == 4) {
                    AppController.getInstance().setSelectedProfile(profile);
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("type_of_cmd", 6);
                    startActivity(intent);
                }


    }

 /**
  * Shows the retry state of the status cover. Retry re-runs the current query text: it clears the
  * results and sends 13, but searchUrl keeps its value, so the service reuses the stored URL. An
  * empty field just hides the cover.
  */
 public  void showRetryCover() {
     findViewById(R.id.status_cover).setVisibility(View.VISIBLE);
     findViewById(R.id.cover_loading).setVisibility(View.GONE);
     findViewById(R.id.cover_retry).setVisibility(View.VISIBLE);
     findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
             String query = searchInput.getText().toString().trim();
             if (query.length() > 0) {
                 showLoadingState();
                 AppController.getInstance().setQuery(query);
                 AppController.getInstance().getSearchResults().clear();
                 broadcastCommand(13, null);
                 pendingCommand = 13;
             } else {
                 hideStatusCover();
             }
         }
     });
 }

    @Override
    public void onResume() {
        // The receiver is registered on every resume, while listeners are attached only once.
        appController.attachAdView(adContainer);
        appController.registerLocalReceiver(this, commandReceiver);
        if (!initialized) {
            initialized = true;
            setupListeners();
        }
        super.onResume();
    }

    public void addLoadMoreButton() {
        loadMoreButton = new Button(this);
        loadMoreButton.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        loadMoreButton.setPadding(0, 20, 0, 20);
        loadMoreButton.setGravity(Gravity.CENTER);  // Align Text
        loadMoreButton.setBackgroundColor(getResources().getColor(R.color.main_color));
        loadMoreButton.setText("Load More");
        loadMoreButton.setTextColor(Color.WHITE);
        loadMoreButton.setTextSize(20f);


        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });

        resultsList.addFooterView(loadMoreButton);
    }


    /**
     * Sends 13 without resetting searchUrl, so the service fetches the more-URL stored from the
     * last page.
     */
    private void loadMore() {
        broadcastCommand(13, null);
    }

    private void setupListeners() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSearch();
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Search key starts the same search as the button and consumes the
                // event; other actions fall through.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });
    }

    private void performSearch() {
        String searchText = searchInput.getText().toString().trim();
        if (searchText.length() > 0) {
            // Photo searches do not go through the service here. A UserProfile with id "129089"
            // and the search URL becomes the selected album, the own profile becomes the selected
            // profile, and MainActivity starts with command 10.
            if (appController.getUserType().equals("photos")) {
                String searchUrl = String.format("/search/photos/?q=%s", URLEncoder.encode(searchText));
                UserProfile photosProfile = new UserProfile();
                photosProfile.setAlbumUrl(searchUrl);
                photosProfile.setDisplayName("Search");
                photosProfile.setId("129089");
                appController.setSelectedAlbum(photosProfile);
                appController.setSelectedProfile(appController.getOwnProfile());
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("type_of_cmd", 10);
                intent.putExtra("value_of_cmd", searchUrl);
                startActivity(intent);
            } else {
                hideKeyboard();
                showLoadingState();
                // A null searchUrl makes MyService build a fresh URL from the user type and query.
                AppController.getInstance().searchUrl = null;
                AppController.getInstance().setQuery(searchText);
                AppController.getInstance().getSearchResults().clear();
                broadcastCommand(13, null);
            }
        }
    }

    /**
     * Sends the code unchanged and with no id, so the service takes -1 as the request id. This
     * activity's receiver sees the code below zero after the subtraction and matches no case.
     */
    private void broadcastCommand(int type, String value) {
        Intent intent = new Intent("communicate");
        intent.putExtra("type_of_cmd", type);
        intent.putExtra("value_of_cmd", value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // Maps service replies back by removing the 10000 offset; e.g. 10013 becomes 13.
            int type = intent.getIntExtra("type_of_cmd", -1) - 10000;
            switch (type) {
                case 15:
                    // Failure with no results yet: hides Load More and offers a retry.
                    loadMoreButton.setVisibility(View.GONE);
                    showRetryCover();
                    break;
                case 19:
                    showNotFoundState();
                    break;
                case 13:
                    // A page arrived: shows Load More and refreshes the adapter from the shared
                    // results list.
                    loadMoreButton.setVisibility(View.VISIBLE);
                    hideStatusCover();
                    adapter.setResults(AppController.getInstance().getSearchResults());
                    break;
                case 25:
                    // Failure after results were already shown: the list stays and only a toast
                    // appears.
                    alertDialog.dismiss();
                    Utils.showToast(SearchActivity.this,"Network error!");
                    break;
                case 18:
                    // No further pages, so Load More is hidden.
                    loadMoreButton.setVisibility(View.GONE);
                    hideStatusCover();
                    break;
            }

        }
    };

    @Override
    public void openPhoto(ArrayList<Photo> photos, int position) {
        //no-op
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // The checked button's tag becomes the user type, which the service uses in search URLs.
        String checkedTag = ((RadioButton) findViewById(checkedId)).getTag().toString();
        AppController.getInstance().setUserType(checkedTag);
    }

    @Override
    public void onSelectionChanged(ArrayList<Photo> selection) {
        //no-op
    }

    @Override
    public void onDownloadFinished(Photo photo, boolean downloaded) {
        //no-op
    }

    @Override
    public boolean isDownloading() {
        return false;
    }

}
