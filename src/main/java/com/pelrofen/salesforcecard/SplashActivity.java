/*
 * Shows a four-page intro on the first start, then opens SalesActivity once two conditions hold:
 * the intro is done and the login session has been restored. isSplashFinished records the first
 * condition and isFirstLoaded the second. Every path that sets either flag calls
 * enterSalesIfReady, so whichever finishes last starts the next screen. After a first start the
 * intro is skipped, and only the session restore gates the move.
 */
package com.pelrofen.salesforcecard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.ui.PageIndicator;
import com.pelrofen.salesforcecard.util.AppPreferences;
import com.pelrofen.salesforcecard.util.LogUtil;

import java.util.ArrayList;

public class SplashActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private PageIndicator pageIndicator;
    /**
     * Counts onPageScrolled callbacks while the last page is shown. It is set to Integer.MIN_VALUE
     * once it has triggered, so it cannot reach the threshold again.
     */
    private int lastPageScrolls;
    private boolean isFirstLoaded;
    private boolean isSplashFinished;

    private LoginViewModel loginViewModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Only on a first start are the pager, indicator and enter button made visible. The other
        // branch leaves them as the layout has them.
        if (AppPreferences.isFirstStart(this)) {
            viewPager = findViewById(R.id.splashViewPager);
            viewPager.setVisibility(View.VISIBLE);
            pageIndicator = findViewById(R.id.splashIndicator);
            // Four markers, matching the four pages initPages builds and the position 3 check for
            // the last page.
            pageIndicator.setMarkersCount(4);
            pageIndicator.setActiveMarker(0);
            pageIndicator.setVisibility(View.VISIBLE);
            initPages();
            View splash = findViewById(R.id.splashEnterSales);
            splash.setVisibility(View.VISIBLE);
            splash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the button ends the intro early. The activity still waits for the
                    // session restore if that has not reported yet.
                    isSplashFinished = true;
                    enterSalesIfReady();
                }
            });
        } else {
            // The splash counts as finished at once. This call does nothing unless the login
            // result is already in, so in practice the observer below triggers the move.
            isSplashFinished = true;
            enterSalesIfReady();
        }
        loginViewModel = new ViewModelProvider(this).get(LoginViewModel.class);
        // Receives the application context, not the Activity.
        loginViewModel.initialize(getApplicationContext());
        loginViewModel.getLoginFinished().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loaded) {
                isFirstLoaded = true;
                enterSalesIfReady();
                LogUtil.logError("loaded");
            }
        });
        // Runs after the observer is registered, so the result of this call reaches
        // enterSalesIfReady.
        loginViewModel.restoreSession();
    }

    private void initPages() {
        ArrayList<View> pages = new ArrayList<>();
        int[] images;
        int[] titles;
        int[] details;
        // Japanese and Korean get their own images and strings; any other value, null included,
        // falls back to the default set.
        String lan = AppPreferences.getInterfaceLanguage(this);
        if ("ja".equals(lan)) {
            images = new int[]{R.drawable.guide_1_jp, R.drawable.guide_2_jp, R.drawable.guide_3_jp, R.drawable.guide_4_jp};
            titles = new int[]{R.string.cc_base_1_title_jp, R.string.cc_base_2_title_jp,
                    R.string.cc_base_3_title_jp, R.string.cc_base_4_title_jp};
            details = new int[]{R.string.cc_base_1_message_jp, R.string.cc_base_2_message_jp,
                    R.string.cc_base_3_message_jp, R.string.cc_base_4_message_jp};
        } else if ("ko".equals(lan)) {
            images = new int[]{R.drawable.guide_1_kr, R.drawable.guide_2_kr, R.drawable.guide_3_kr, R.drawable.guide_4_kr};
            titles = new int[]{R.string.cc_base_1_title_kr, R.string.cc_base_2_title_kr, R.string.cc_base_3_title_kr, R.string.cc_base_4_title_kr};
            details = new int[]{R.string.cc_base_1_message_kr, R.string.cc_base_2_message_kr, R.string.cc_base_3_message_kr, R.string.cc_base_4_message_kr};
        } else {
            images = new int[]{R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3, R.drawable.guide_4};
            titles = new int[]{R.string.cc_base_1_title, R.string.cc_base_2_title, R.string.cc_base_3_title, R.string.cc_base_4_title};
            details = new int[]{R.string.cc_base_1_message, R.string.cc_base_2_message, R.string.cc_base_3_message, R.string.cc_base_4_message};
        };

        // Reads index 0 to 3 of each array, so every language branch must supply exactly four
        // entries.
        for (int i = 0; i < 4; i++) {
            View page = LayoutInflater.from(this).inflate(R.layout.item_splash_page, null);
            ImageView imageView = page.findViewById(R.id.splashImage);
            imageView.setImageResource(images[i]);
            TextView titleText = page.findViewById(R.id.splashTitle);
            titleText.setText(titles[i]);
            TextView detail = page.findViewById(R.id.splashDesc);
            detail.setText(details[i]);
            pages.add(page);
        }
        SplashPagerAdapter adapter = new SplashPagerAdapter();
        adapter.setPages(pages);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // ViewPager reports many scroll callbacks during a single swipe. Requiring more
                // than four on page 3 means the user is dragging past the last page. Example: the
                // fifth callback raises the count to 5, which is greater than 4, so the intro
                // ends.
                if (position == 3) {
                    lastPageScrolls++;
                    if (lastPageScrolls > 4) {
                        // Pins the counter far below the threshold, which stops further callbacks
                        // from calling enterSalesIfReady again from here.
                        lastPageScrolls = Integer.MIN_VALUE;
                        isSplashFinished = true;
                        enterSalesIfReady();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the indicator in step with both swipes and programmatic page changes.
                pageIndicator.setActiveMarker(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
    }

    private void enterSalesIfReady() {
        // Both flags must be set. A call with only one set returns without effect.
        if (isFirstLoaded && isSplashFinished) {
            startActivity(new Intent(SplashActivity.this, SalesActivity.class));
            // Removes the splash from the back stack, so Back from SalesActivity does not return
            // here.
            finish();
        }
    }

    /**
     * Serves a fixed list of prebuilt views. The same view objects are added and removed on each
     * pass, so no page is re-inflated.
     */
    static class SplashPagerAdapter extends PagerAdapter {

        private ArrayList<View> pages = new ArrayList<>();

        public void setPages(ArrayList<View> pages) {
            // Copies the references into the adapter's own list, so later changes to the caller's
            // list do not alter the pages.
            this.pages.clear();
            this.pages.addAll(pages);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the stored view for that position. It relies on instantiateItem having used
            // that same object as the key.
            container.removeView(pages.get(position));
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Identity check that works because instantiateItem returns the page view itself as
            // its key.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

    }
}
