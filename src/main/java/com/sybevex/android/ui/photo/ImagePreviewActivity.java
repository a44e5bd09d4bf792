/*
 * Pages through photos from a shared PhotoProvider, chosen by the "key" extra, starting at the
 * "index" extra. The "flatten" extra picks either the provider's flattened list or its plain list.
 * When the provider reports new photos, the callback swaps the list into the adapter. Landing
 * within five pages of the end asks the provider for more. Back stores the current page in the
 * provider. Results from the translate and comment screens are passed on as notifications.
 */
package com.sybevex.android.ui.photo;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import bolts.CancellationTokenSource;

import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.KeyValue;
import com.sybevex.android.extra.Notify;
import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.ui.feed.viewer.FeedRecyclerAdapterKt;

import java.util.List;

public class ImagePreviewActivity extends SybevexActivity {
    public static boolean headerFooterVisable = true;

    /**
     * Defaults to true when the intent carries no "flatten" extra.
     */
    private boolean flatten;
    private ImagePreviewViewPager mPager;
    private PreviewSlidePagerAdapter mPagerAdapter;
    private PhotoProvider mPhotoProvider;
    private PhotoProvider.PhotoProviderCallback photoCallback = new PhotoProvider.PhotoProviderCallback() {
        @Override
        public void didFetchPhotos(boolean fromNetwork) {
            // The list is replaced, not merged, so page indexes follow the provider's current
            // order.
            mPagerAdapter.setPhotos(getPhotos());
            mPagerAdapter.notifyDataSetChanged();
        }

        // Fetch failures leave the pager as it is.
        @Override
        public void failedToFetchPhotos(Exception e) {

        }
    };
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Load more photos when nearing the end of the pager
            if (position >= mPagerAdapter.getCount() - 5) {
                // With 20 pages, selecting any of positions 15 to 19 starts a fetch, and each such
                // selection starts another one.
                mPhotoProvider.fetch(true, new CancellationTokenSource());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_preview);

        String key = getIntent().getStringExtra("key");
        mPhotoProvider = PhotoProvider.Companion.getPhotoProvider(key);
        int index = getIntent().getIntExtra("index", 0);
        flatten = getIntent().getBooleanExtra("flatten", true);
        // Paired with removeCallback in onDestroy.
        mPhotoProvider.addCallback(photoCallback);

        mPager = (ImagePreviewViewPager) findViewById(R.id.image_preview_pager);

        mPagerAdapter = new PreviewSlidePagerAdapter(getSupportFragmentManager(), getPhotos());
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(index);
        mPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addCallback in onCreate, so the shared provider drops this screen.
        mPhotoProvider.removeCallback(photoCallback);
    }

    private List<Photo> getPhotos() {
        return flatten ? mPhotoProvider.getFlattenedPhotos() : mPhotoProvider.getPhotos();
    }

    @Override
    public void onBackPressed() {
        // Lets other screens sharing this provider restore the page the user last viewed.
        mPhotoProvider.setCurrentIndex(mPager.getCurrentItem());
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FeedRecyclerAdapterKt.REQUEST_TRANSLATE_CODE && resultCode == RESULT_OK) {
            Notify.notify(this, "TRANSLATE_COMPLETE");
        } else if (requestCode == 1600 && resultCode == RESULT_OK) {
            String photoID = data.getStringExtra("ID");
            if (photoID != null) {
                // The photo id is passed on only when the result carries one.
                Notify.notify(this, "DID_COMMENT", KeyValue.create("ID", photoID));
            }
        }
    }

    private static class PreviewSlidePagerAdapter extends FragmentStatePagerAdapter {
        private List<Photo> photos;

        PreviewSlidePagerAdapter(final FragmentManager fm, final List<Photo> photos) {
            // Only the visible page's fragment is resumed. The others stay at most started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.photos = photos;
        }

        public void setPhotos(List<Photo> photos) {
            this.photos = photos;
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built per position; the state adapter discards off-screen ones and
            // keeps only their saved state.
            return ImagePreviewFragment.newInstance(photos.get(position));
        }

        @Override
        public int getCount() {
            return photos.size();
        }
    }
}
