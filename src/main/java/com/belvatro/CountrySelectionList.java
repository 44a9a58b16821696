/*
 * Presents a country picker screen. It loads countries, gives each one a section letter from the
 * first character of its pinyin form, sorts them with a pinyin comparator, and shows them in a
 * sticky-header list. A SideBar of A–Z letters calls back into onTouchingLetterChanged, which
 * jumps the list to the first country for that letter through the adapter. In onCreate, initViews
 * must run before the toolbar and sidebar are wired up, and the adapter must exist before
 * indexCountries hands it the sorted list.
 */
package com.belvatro;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.b0_2;

import com.belvatro.stickyheaderlist.StickyListHeadersListView;

import com.dorbedex.dorbedex.R;

import java.util.ArrayList;
import java.util.Collections;

import g3.PinyinComparator;
import g3.PinyinHelper;
import h3.Country;
import p3.Tracker;
import q2.CountryAdapter;
import vc.ActivityHelper;
import vc.CountryLoader;
import vc.LocaleWrapper;
import vc.ShowOnceHelper;

public class CountrySelectionList extends AppCompatActivity implements SideBar.OnTouchingLetterChangedListener {
    private static final String CLASS_NAME = "com.belvatro.CountrySelectionList";

    private PinyinComparator pinyinComparator;
    private PinyinHelper pinyinHelper;
    private SideBar sideBar;
    private TextView letterDialog;
    private StickyListHeadersListView countryList;
    private CountryAdapter adapter;

    private Tracker tracker;

    private Toolbar toolbar;

    /**
     * Set to true on every pause, then replaced in onStart by whatever ShowOnceHelper.showOnce
     * returns for this screen.
     */
    private boolean adShown = false ;


    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        countryList = findViewById(R.id.country_listview);
        sideBar = findViewById(R.id.sideBar);
        letterDialog = findViewById(R.id.dialog);
    }

    private void onNavigationClick(View v) {
        ActivityHelper.finishActivity(this);
    }


    /**
     * Assigns the sort letters first and then sorts. Each name must yield a non-empty pinyin
     * string, because substring(0, 1) fails on an empty one. For example, pinyin "zhongguo" gives
     * the letter "Z".
     */
    private void indexCountries(ArrayList<Country> countries) {
        for (Country _country : countries) {
            String pinyin = pinyinHelper.toPinyin(_country.getName());
            String sortString = pinyin.substring(0, 1).toUpperCase();
            _country.setSortLetters(sortString);
        }

        // Sorting waits until every country has its letter, so the comparator sees complete data.
        // The adapter then receives the same reordered list.
        Collections.sort(countries, pinyinComparator);
        adapter.updateList(countries);

    }

    private void setupActionBar() {
        getSupportActionBar().v(true);
        getSupportActionBar().x(true);
        getSupportActionBar().F(R.string.select_country);

        // TalkBack stuff:
        toolbar.setContentDescription(getString(R.string.select_country));
        b0_2.r0(toolbar, true);
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context with the saved language before the activity reads any strings, so
        // the title and the list use that locale.
        super.attachBaseContext(LocaleWrapper.wrapContext(context, LocaleWrapper.getSavedLanguage(context)));
    }


    @Override
    public void onTouchingLetterChanged(String s) {

        // getPositionForSection finds the first list row for the touched letter. A result of -1
        // means no country has that letter, so the list stays where it is.
        int position = adapter.getPositionForSection(s.charAt(0));
        if (position != -1) {
            countryList.setSelection(position);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracker = new Tracker();
        ActivityHelper.attachTracker(tracker, this);

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_select_country);

        initViews();
        setSupportActionBar(toolbar);
        setupActionBar();

        pinyinHelper = PinyinHelper.getInstance();
        pinyinComparator = new PinyinComparator();

        sideBar.setTextView(letterDialog);
        sideBar.setOnTouchingLetterChangedListener(this);

        CountryLoader loader = new CountryLoader();

        final ArrayList<Country> countries = loader.loadCountries(this);
        // The adapter is created and attached before indexCountries runs, because that method
        // pushes the sorted list into it.
        adapter = new CountryAdapter(this, countries);
        countryList.setAdapter(adapter);
        indexCountries(countries);

        toolbar.setNavigationOnClickListener((View v) -> onNavigationClick(v));
    }


    @Override
    protected void onPause() {
        super.onPause();
        adShown = true ;
    }

    @Override
    public void onStart() {
        super.onStart();
        adShown = ShowOnceHelper.showOnce(this, CLASS_NAME, tracker, adShown) ;
    }

}
