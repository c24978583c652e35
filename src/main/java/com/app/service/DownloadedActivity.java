package com.app.service;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.app.gallery.PhotoGridAdapter2;
import com.fb.photo.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The downloaded photos, newest first, with their count in the title. A tap opens the pager over
 * their local paths.
 */
public class DownloadedActivity extends BaseActivity {
    TextView titleView;
    GridView photoGrid;
    PhotoGridAdapter2 adapter;
    LinearLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded);
        adContainer = (LinearLayout) findViewById(R.id.layad);
        // Bound before the adapter, which reports the count while it is built.
        titleView = (TextView) findViewById(R.id.title);
        findViewById(R.id.avatar).setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        photoGrid = (GridView) findViewById(R.id.photo_grid);
        adapter = new PhotoGridAdapter2(this, new File(AppConfig.photoDirectory), true, new PhotoGridAdapter2.PhotoActionListener() {
            @Override
            public void onImageSelected(String path) {
                openPager(path);
            }

            @Override
            public void updateTitle(String title, boolean downloaded) {
            }
        });
        photoGrid.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        appController.attachAdView(adContainer);
        super.onResume();
    }

    public void updateTitleCount(int count) {
        titleView.setText(getString(R.string.downloaded_photos) + " (" + count + ")");
    }

    /**
     * The pager's 'url' mode: every local path in the grid's order, at the chosen one.
     */
    private void openPager(String path) {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            paths.add(((File) adapter.getItem(i)).getAbsolutePath());
        }
        Intent intent = new Intent(this, ViewPagerActivity.class);
        intent.putStringArrayListExtra("url", paths);
        intent.putExtra("position", paths.indexOf(path));
        startActivity(intent);
    }
}
