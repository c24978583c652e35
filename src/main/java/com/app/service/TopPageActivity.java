/*
 * Shows a grid of pages parsed from the locally stored "page_data" string, with a row of category
 * tabs and a search box that narrow it. onCreate builds one tab per label, wires the search box
 * and buttons, then calls loadPages, which parses the string on a background thread and gives the
 * list to a PageGridAdapter once done. A tab click filters with the new category and an empty
 * query, then clears the box. A text edit filters with the selected category and the typed text,
 * so selectedIndex and the box contents together decide what the grid shows.
 */
package com.app.service;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.gallery.PageGridAdapter;
import com.app.model.UserProfile;
import com.app.utils.Utils;
import com.fb.photo.R;

import java.util.ArrayList;

public class TopPageActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    EditText searchInput;
    GridView gridView;
    ProgressDialog progressDialog;
    /**
     * Index into categoryValues for the active tab; it starts at 0, matching the first tab, which
     * onCreate highlights.
     */
    int selectedIndex = 0;
    /**
     * Filled only by the background task, then handed to the adapter in onPostExecute.
     */
    ArrayList<UserProfile> pages = new ArrayList<>();
    /**
     * The two arrays are parallel, with twelve entries each. The leading comma makes index 0 an
     * empty string paired with "All", so a tab tagged i picks its label and its filter value at
     * the same index.
     */
    String[] categoryValues = ",top_users,brands,celebrities,athletes,sports-teams,politicians,movies,tv-shows,games,news,organizations".split(",");
    String[] categoryLabels = "All,Top Users,Brands,Celebrities,Athletes,Sports Teams,Politicians,Movies,TV-Shows,Games,News,Organizations".split(",");

    LinearLayout tabContainer;
    /**
     * The highlighted tab; onClick restyles it back to plain before moving the highlight to the
     * clicked tab.
     */
    TextView selectedTab;
    PageGridAdapter adapter;
    LinearLayout adContainer;

    String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_page);

        appController = AppController.getInstance();

        adContainer = (LinearLayout) findViewById(R.id.layad);
        tabContainer = (LinearLayout) findViewById(R.id.cover_slide);

        // Each label becomes a clickable tab, and this activity handles every tab's clicks.
        for (int i = 0; i < categoryLabels.length; ++i) {
            TextView tv = new TextView(this);
            tv.setText(categoryLabels[i]);
            tv.setTextSize(16);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);
            tv.setPadding(20, 0, 20, 0);
            tv.setOnClickListener(this);

            // The first tab starts highlighted, with wider padding, to match selectedIndex 0.
            if (i == 0) {
                tv.setPadding(30, 0, 30, 0);
                tv.setTextColor(Color.parseColor("#525163"));
                tv.setBackgroundColor(Color.parseColor("#EAF2F8"));
                selectedTab = tv;
            }

            // This Integer tag is read back in onClick to index categoryValues.
            tv.setTag(i);
            tabContainer.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        ((TextView) findViewById(R.id.title)).setText("Top Fan Pages");
        findViewById(R.id.avatar).setVisibility(View.GONE);
        gridView = (GridView) findViewById(R.id.grid);

        searchInput = (EditText) findViewById(R.id.input);
        searchInput.addTextChangedListener(this);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Clearing the box fires afterTextChanged, which refilters with an empty query.
        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchInput.setText("");
            }
        });
        loadPages();
    }

    @Override
    public void onResume() {
        // The ad view is attached before super.onResume runs.
        appController.attachAdView(adContainer);
        super.onResume();
    }

    public void loadPages() {

        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
        // thread; the dialog cannot be cancelled, so it stays up until the list is ready.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(TopPageActivity.this);
                progressDialog.setMessage("Loading ...");
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                String data = Utils.loadString(TopPageActivity.this, "page_data");
                // Records are split on "|", escaped because split takes a regex, and fields are
                // split on ";" in the order id, name, category, sort. For example,
                // "0042;Name;brands;7" gives id "42".
                String[] items = data.split("\\|");

                for (int i = 0; i < items.length; ++i) {
                    String[] fields = items[i].split(";");
                    UserProfile page = new UserProfile();
                    // parseLong drops leading zeros and throws on a non-numeric id; a record with
                    // fewer than four fields throws on the missing index.
                    page.setId("" + Long.parseLong(fields[0]));
                    page.setDisplayName(fields[1]);
                    page.setCategory(fields[2]);
                    page.setSort(fields[3]);
                    pages.add(page);
                }
                return null;
            }

            protected void onPostExecute(Void response) {
                progressDialog.dismiss();
                // The adapter is created only here, and onClick and afterTextChanged both call it,
                // so they expect the load to have finished.
                adapter = new PageGridAdapter(TopPageActivity.this, pages);
                gridView.setAdapter(adapter);
            }
        };
        task.execute();
    }

    @Override
    public void onClick(View view) {
        TextView tv = (TextView) view;

        selectedTab.setBackgroundColor(Color.TRANSPARENT);
        selectedTab.setTextColor(Color.WHITE);

        tv.setTextColor(Color.parseColor("#525163"));
        tv.setBackgroundColor(Color.parseColor("#EAF2F8"));
        selectedTab = tv;

        // This is the index stored on the tab in onCreate, unboxed from its Integer tag.
        selectedIndex = (int) view.getTag();
        adapter.filter(categoryValues[selectedIndex], "");

        // Posted to run after the current UI pass, so the grid scrolls back to its first item once
        // it holds the filtered data.
        gridView.post(new Runnable() {
            @Override
            public void run() {
                gridView.setSelection(0);
            }
        });

        // The watcher is detached while the box is cleared so that afterTextChanged does not run a
        // second filter; the tab's own filter call above already used an empty query.
        searchInput.removeTextChangedListener(this);
        searchInput.setText("");
        searchInput.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The query is kept and combined with the active tab's category value.
        query = editable.toString();
        adapter.filter(categoryValues[selectedIndex], query);
    }
}
