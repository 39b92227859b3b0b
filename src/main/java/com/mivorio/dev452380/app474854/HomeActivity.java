/*
 * Builds a ListView in code whose rows come from TITLES. A click on a row below SCREENS.length
 * starts that activity, and any later row runs Googleplay_1617391151_5fc226dda6's runIntent. Both
 * arrays are indexed by the same row position, so their orders must agree.
 */
package com.mivorio.dev452380.app474854;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the four playlist screens and the Google Play link.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Entry i must match the title at TITLES[i], since the clicked position indexes both arrays.
     */
    private static final Class<?>[] SCREENS = {
            Audio64715.class, Audio64716.class, Audio64717.class, Audio64718.class};

    /**
     * One title per screen, then the Google Play entry.
     */
    private static final int[] TITLES = {
            R.string.Audio64715_activity_title, R.string.Audio64716_activity_title,
            R.string.Audio64717_activity_title, R.string.Audio64718_activity_title,
            R.string.google_play};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With four screens, position 4 (the fifth row) is the last TITLES entry and goes to the
        // else branch.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Googleplay_1617391151_5fc226dda6().runIntent(this);
        }
    }
}
