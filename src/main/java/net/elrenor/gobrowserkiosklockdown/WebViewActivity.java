/*
 * Kiosk browser screen that shows web content in a ViewPager of KioskState fragments, with one
 * custom tab in a TabLayout for each page. The TabLayout is linked to the pager without
 * auto-refresh, so addTab and removeTab keep the adapter's fragment list, the tab list and
 * tabCount in step by hand. Each tab's outer view carries its current index as a tag, which
 * removeTab reads and renumbers. Settings read through AppUtils decide whether tabs, the add
 * button, close buttons and the screensaver are enabled. A Handler posts the screensaver after a
 * timeout; onResume and every user interaction restart that countdown, and onStop cancels it.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import net.elrenor.gobrowserkiosklockdown.adapter.BaseFragmentAdapter;
import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate and used for building tab views and reading settings.
     */
    public Context context;

    //Screensaver variables
    public long screensaverTimeout = 0;
    /**
     * Static handle on the most recently created instance, assigned in onCreate.
     */
    public static WebViewActivity instance;
    public ImageView screensaverView;

    //MultiTab variables
    public int tabCount = 0;
    /**
     * Fixed view ids reused by every tab view. They are unique only within one tab, so lookups are
     * always made on a single tab's custom view. textViewId is not assigned in this class and
     * keeps its default.
     */
    public static int closeButtonId = 1;
    public static int textViewId;
    public static int tabContainerId = 3;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    /**
     * Holds one fragment per tab. Its list order must match the TabLayout's tab order, because
     * both are indexed by the same tag.
     */
    TabPagerAdapter pagerAdapter;
    ImageView addButton;
    HorizontalScrollView tabScroll;
    public Boolean enabled = true;
    /**
     * Static copy of the support action bar, set in onCreate and used by onUserInteraction.
     */
    public static ActionBar actionBar;
    public static LayoutInflater inflater;

    /**
     * Posted on handler by resetScreensaverTimer and cancelled by stopScreensaverTimer.
     */
    private Runnable screensaverRunnable = new Runnable() {
        public void run() {
            showScreensaver();
        }
    };

    /**
     * Used only to schedule and cancel screensaverRunnable, since handleMessage does nothing. It
     * is created on the thread that constructs the activity, which is the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    //Crate the first Tab
    private void setupFirstTab() {
        // Cria a view do conteudo da aba.
        final RelativeLayout rl = createTabView();
        // Tab 0 already exists because setupWithViewPager created it from the adapter's single
        // fragment, so setupPager must run first.
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        //Set the Tab name and view
        tab.setCustomView(rl);
        // createTabView has already raised tabCount, so this tab's tag is 1 while its custom
        // view's tag is 0. removeTab reads only the custom view's tag.
        tab.setTag(tabCount);
        // This one listener, registered here, styles every tab, including those added later by
        // addTab.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getCustomView() != null) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        tab.getCustomView().findViewById(tabContainerId).
                                setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorBackground)));
                    }
                    tab.getCustomView().findViewById(tabContainerId).setBackgroundColor(context.getResources().getColor(R.color.colorBackground));
                    // setBackgroundResource replaces the plain color set just above, so a selected
                    // tab ends with the tab_background drawable, tinted on API 21 and later.
                    tab.getCustomView().findViewById(tabContainerId).setBackgroundResource(R.drawable.tab_background);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getCustomView() != null) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        tab.getCustomView().findViewById(tabContainerId).setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                    }
                    tab.getCustomView().findViewById(tabContainerId).setBackgroundColor(context.getResources().getColor(R.color.white));
                    // Unselected tabs get tab_button_background, with a white tint on API 21 and
                    // later.
                    tab.getCustomView().findViewById(tabContainerId).setBackgroundResource(R.drawable.tab_button_background);
                }
            }
        });

        //For the first tab, hide the close button if only one tab exists
        if (AppUtils.getBooleanSetting(WebViewActivity.this, "closetabs", true)) {
            // Only tab 0's close button is toggled, and it is hidden when it is the only tab so
            // the last tab cannot be closed. The setting check is needed because without close
            // buttons findViewById would return null here.
            if (tabLayout.getTabCount() == 1)
                tabLayout.getTabAt(0).getCustomView().findViewById(closeButtonId).setVisibility(View.GONE);
            else
                tabLayout.getTabAt(0).getCustomView().findViewById(closeButtonId).setVisibility(View.VISIBLE);
        }

        //Add Onclick Listener for the Add Tab button
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds a tab only while tabCount differs from the allowed_browser_tabs setting.
                // With a limit of 3, tabCount goes 1, 2, 3 and then the button stops adding. With
                // the default of 0, tabCount is already at least 1, so adding is never blocked.
                if (tabCount != AppUtils.getIntSetting(context, "allowed_browser_tabs", 0)) {
                    {
                        addTab();
                        addButton.setClickable(true);
                    }
                }
            }
        });
    }

    //Create a new Tab
    public void addTab() {

        // The fragment is added before the tab so the adapter and the TabLayout stay the same
        // length and the new tab's index matches its new page.
        pagerAdapter.addFragment(new KioskState());
        pagerAdapter.notifyDataSetChanged();

        final RelativeLayout rl = createTabView();
        TabLayout.Tab tab = tabLayout.newTab();

        tab.setCustomView(rl);
        tab.setTag(tabCount);

        // Passing true selects the new tab, and the shared selection listener then styles it.
        tabLayout.addTab(tab, true);

        if (AppUtils.getBooleanSetting(WebViewActivity.this, "closetabs", true)) {
            if (tabLayout.getTabCount() == 1)
                tabLayout.getTabAt(0).getCustomView().findViewById(closeButtonId).setVisibility(View.GONE);
            else
                tabLayout.getTabAt(0).getCustomView().findViewById(closeButtonId).setVisibility(View.VISIBLE);
        }

        // Delayed 200 ms so the new tab has been laid out before the strip scrolls to its right
        // end. For example, a 1500 px strip on a 1080 px display scrolls to x = 420.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tabScroll.scrollTo((tabScroll.getChildAt(0).getMeasuredWidth() - getWindowManager().getDefaultDisplay().getWidth()), 0);
            }
        }, 200);
    }

    //Displays the full screen screensaver using the current wallpaper of the device
    public void showScreensaver() {
        // Stores into the static inflater field as well as using it.
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_full_screen,
                (ViewGroup) findViewById(R.id.root));

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);

        builder.setView(layout);

        ImageView imageView = layout.findViewById(R.id.screensaverPop);
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        // The screensaver image is the device's current wallpaper drawable.
        imageView.setImageDrawable(wallpaperManager.getDrawable());

        final AlertDialog dialog = builder.create();

        dialog.show();

        // Tapping the image closes the dialog and schedules the next screensaver.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetScreensaverTimer();
            }
        });
    }

    //Creates a complete view consisting of the Tab name, colors, styles, and the close button
    public RelativeLayout createTabView() {
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Outer view whose tag holds the tab's index, which removeTab uses as the position in both
        // the adapter and the TabLayout.
        final RelativeLayout rv = new RelativeLayout(context);
        rv.setLayoutParams(layoutParams);
        rv.setTag(tabCount);
        rv.setFocusableInTouchMode(true);

        RelativeLayout.LayoutParams containerParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        containerParams.setMargins(0, 10, 0, 0);

        final RelativeLayout rl = new RelativeLayout(context);
        rl.setVerticalGravity(RelativeLayout.CENTER_VERTICAL);
        // The shared id lets the selection listener find this container inside any tab's custom
        // view.
        rl.setId(tabContainerId);
        rl.setTag(tabContainerId);
        rl.setLayoutParams(containerParams);
        rl.setBackgroundResource(R.drawable.tab_background);
        rv.addView(rl);

        RelativeLayout.LayoutParams textParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // With close buttons enabled, the title sits left of the button, so a long title is cut
        // short before it (single line, ellipsized at the end).
        if (AppUtils.getBooleanSetting(WebViewActivity.this, "closetabs", true))
            textParams.addRule(RelativeLayout.LEFT_OF, closeButtonId);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        textParams.setMargins(10, 0, 0, 0);

        // Index of the tab being built, captured before tabCount is raised at the end.
        final int id = tabCount;
        // These arrays only ever hold the one view at index id.
        final TextView[] tv = new TextView[id + 1];
        tv[id] = new TextView(WebViewActivity.this);

        tv[id].setSingleLine();
        tv[id].setEllipsize(TextUtils.TruncateAt.END);
        tv[id].setFocusable(true);
        tv[id].setText("New Tab");
        tv[id].setTag(textViewId);
        tv[id].setId(textViewId);
        tv[id].setTextColor(getResources().getColor(R.color.black));
        tv[id].setTextSize(16);
        tv[id].setLayoutParams(textParams);
        tv[id].setPadding(8, 0, 0, 0);

        rl.addView(tv[id]);

        if (AppUtils.getBooleanSetting(WebViewActivity.this, "closetabs", true)) {
            RelativeLayout.LayoutParams buttonParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            final ImageView[] imageView = new ImageView[id + 1];
            imageView[id] = new ImageView(WebViewActivity.this, null, android.R.attr.buttonBarButtonStyle);
            imageView[id].setLayoutParams(buttonParams);
            imageView[id].setImageResource(R.drawable.ic_clear);
            imageView[id].setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView[id].setTag(closeButtonId);
            imageView[id].setId(closeButtonId);
            imageView[id].setClickable(true);
            imageView[id].setFocusable(true);
            //Add Onclick Listener for each Tab's Close button that will allow the user to close the desired tab
            imageView[id].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the outer view rather than a fixed index, so the tag is read at click
                    // time, after any renumbering by earlier removals.
                    removeTab(rv);
                }
            });
            rl.addView(imageView[id]);

        }
        // Incremented for every tab view built, including the first one from setupFirstTab.
        tabCount++;
        return rv;
    }

    //Removes the desired tab and adjusts the remaining tabs accordingly
    public void removeTab(RelativeLayout layout) {
        // The tag index addresses the fragment first and then the tab, relying on both lists being
        // in the same order.
        pagerAdapter.removeFragment(Integer.parseInt(layout.getTag().toString()));
        pagerAdapter.notifyDataSetChanged();
        // The selection is read before removal so it can be restored afterwards.
        int selected = tabLayout.getSelectedTabPosition();

        tabLayout.removeTab(tabLayout.getTabAt(Integer.parseInt(layout.getTag().toString())));
        tabCount--;
        // Renumbers the tabs after the removed one. Example: with tags 0,1,2,3 and tabCount 4,
        // closing tag 1 leaves tabCount 3. The loop then runs i = 1..2 and turns tags 2,3 into 1,2
        // to match their new positions.
        for (int i = Integer.parseInt(layout.getTag().toString()); i < tabCount; i++) {
            String tag = tabLayout.getTabAt(i).getCustomView().getTag().toString();
            int newtag = Integer.parseInt(tag) - 1;
            tabLayout.getTabAt(i).getCustomView().setTag(newtag);
        }
        // A removed index equal to the new tab count means the last tab was closed, so the new
        // last tab is selected.
        if (Integer.parseInt(layout.getTag().toString()) == tabLayout.getTabCount()) {
            tabLayout.getTabAt(tabLayout.getTabCount() - 1).select();
        }
        // Otherwise the earlier selection is kept by position, stepping back one if that position
        // is now past the end.
        if (Integer.parseInt(layout.getTag().toString()) < tabLayout.getTabCount()) {
            if (selected < tabLayout.getTabCount()) {
                tabLayout.getTabAt(selected).select();
            } else {
                tabLayout.getTabAt(selected - 1).select();
            }
        }

        // Same close-button rule as in addTab, so when one tab is left its close button is hidden
        // again.
        if (AppUtils.getBooleanSetting(WebViewActivity.this, "closetabs", true)) {
            if (tabLayout.getTabCount() == 1)
                tabLayout.getTabAt(0).getCustomView().findViewById(closeButtonId).setVisibility(View.GONE);
            else
                tabLayout.getTabAt(0).getCustomView().findViewById(closeButtonId).setVisibility(View.VISIBLE);
        }
    }

    public void resetScreensaverTimer() {
        // Cancelling first stops repeated calls from stacking several pending screensavers. A
        // timeout of 0 leaves nothing scheduled.
        handler.removeCallbacks(screensaverRunnable);
        if (screensaverTimeout != 0) {
            handler.postDelayed(screensaverRunnable, screensaverTimeout);
        }
    }

    //Place the Fragment into a ViewPager
    public void setupPager(final ViewPager viewPager) {
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new KioskState());

        // Keeps up to three pages alive on each side of the current one, so those pages are not
        // rebuilt on tab switches.
        viewPager.setOffscreenPageLimit(3);

        // Returning true consumes touches at the pager itself, so its own swipe handling never
        // runs and pages change only through tab selection.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        viewPager.setAdapter(pagerAdapter);
    }

    public void stopScreensaverTimer() {
        handler.removeCallbacks(screensaverRunnable);
    }

    // Navigate back through the web history before leaving the activity
    @Override
    public void onBackPressed() {
        // Goes back through the static KioskState web view's history while it has entries, and
        // runs the default back behavior only when none remain.
        if (KioskState.webView.canGoBack()) {
            KioskState.webView.goBack();
        } else {
            super.onBackPressed();

        }
    }

    //On the activity's first load. Initialize Tab and WebView layouts
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both window features are requested before setContentView, as the Window API requires.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_web_view);
        context = this;
        instance = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        viewPager = findViewById(R.id.viewpager);
        screensaverView = findViewById(R.id.screensaver);
        // Order matters here. The adapter must be set before setupWithViewPager creates tab 0, and
        // setupFirstTab needs addButton and tabScroll to be found first.
        setupPager(viewPager);
        tabLayout = findViewById(R.id.tabs);
        // With autoRefresh false, the TabLayout does not rebuild its tabs when the adapter
        // changes, so addTab and removeTab manage the tabs themselves.
        tabLayout.setupWithViewPager(viewPager, false);
        addButton = findViewById(R.id.add_button);
        tabScroll = findViewById(R.id.horizontalscroll);

        if (!AppUtils.getBooleanSetting(WebViewActivity.this, "addtabs", true))
            addButton.setVisibility(View.INVISIBLE);

        actionBar = getSupportActionBar();

        setupFirstTab();

        // The tab strip shows only when showtabs is on and activation_status is nonzero.
        if (!AppUtils.getBooleanSetting(WebViewActivity.this, "showtabs", false)) {
            tabScroll.setVisibility(View.GONE);
        } else {
            if (AppUtils.getIntSetting(this, "activation_status", 0) == 0)
                tabScroll.setVisibility(View.GONE);
        }

        if (AppUtils.getBooleanSetting(context, "screensaver", false)) {
            if (AppUtils.getIntSetting(context, "screensaver_timeout", 0) != 0) {
                // The setting is in minutes, so 5 becomes 5 * 60 * 1000 = 300000 ms. Otherwise the
                // timeout stays 0, which disables the screensaver.
                screensaverTimeout = AppUtils.getIntSetting(context, "screensaver_timeout", 0) * 60 * 1000;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the screensaver countdown each time the activity returns to the foreground.
        resetScreensaverTimer();
        FirebaseSettingsSync.getInstance().init(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels any pending screensaver while the activity is not visible.
        stopScreensaverTimer();
    }

    @Override
    public void onUserInteraction() {
        // Called for every touch, key or trackball event. When a screensaver is configured, it
        // restores the web view and reapplies the toolbar settings.
        if (screensaverTimeout != 0) {
            screensaverView.setVisibility(View.GONE);
            KioskState.webView.setVisibility(View.VISIBLE);

            // There are three cases. fullscreenmode hides both the status bar and the action bar.
            // alwayshidetoolbar without fullscreenmode only clears the fullscreen flag. With
            // neither setting, the flag is cleared and the action bar is shown.
            if (AppUtils.getBooleanSetting(context, "fullscreenmode", false)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                actionBar.hide();
            }
            if (AppUtils.getBooleanSetting(context, "alwayshidetoolbar", false) && !AppUtils.getBooleanSetting(context, "fullscreenmode", false)) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            if (!AppUtils.getBooleanSetting(context, "fullscreenmode", false) && !AppUtils.getBooleanSetting(context, "alwayshidetoolbar", false)) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                actionBar.show();
            }
        }
        // Every interaction restarts the countdown, whether or not a screensaver is configured.
        resetScreensaverTimer();
    }

    public class TabPagerAdapter extends BaseFragmentAdapter {

        /**
         * Backing list for the pager; positions here are the tab indices stored in the tab views'
         * tags.
         */
        private final List<Fragment> fragments = new ArrayList<Fragment>();

        /**
         * @param fm fragment manager passed to the base adapter.
         */
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Adds a fragment to the pager adapter.
         *
         * @param fragment fragment shown in a tab
         */
        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

        public void removeFragment(int pos) {
            fragments.remove(pos);
        }

        @Override
        public CharSequence getPageTitle(int position) { //tab name
            // Returns no title because each tab draws its own label in its custom view.
            return null;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // A fragment already dropped from the list is also passed to removeItem after the base
            // class destroys it.
            if (getItemPosition(object) == POSITION_NONE)
                removeItem(position);
        }

        /**
         * Returns POSITION_NONE for a fragment missing from the list, otherwise its current index.
         */
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE tells the pager to destroy a removed fragment on
            // notifyDataSetChanged. Returning the current index lets the remaining fragments move
            // to their new slots.
            final int position = fragments.indexOf(object);
            if (position == -1)
                return POSITION_NONE;
            else
                return position;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
