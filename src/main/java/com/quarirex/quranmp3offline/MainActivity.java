/*
 * Shows the home screen: it builds the list of section titles from string resources and, on a tap,
 * starts the activity at the same position in SECTIONS. The toolbar is turned on and given its
 * title, and the layout is set through the base class's setContentView hook.
 */
package com.quarirex.quranmp3offline;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen: lists the app's sections and opens the one tapped. */
public class MainActivity extends AndromoActivity {

    /**
     * SECTIONS and SECTION_TITLES are parallel: the title at index i is shown for the screen at
     * index i, so both arrays must keep the same length and order.
     */
    static final Class<?>[] SECTIONS = {Html159010.class, Podcast21854.class, Podcast21026.class, Audio90181.class};
    static final int[] SECTION_TITLES = {R.string.Html159010_activity_title, R.string.Podcast21854_activity_title,
            R.string.Podcast21026_activity_title, R.string.Audio90181_activity_title};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.home_activity_title);
        String[] titles = new String[SECTIONS.length];
        for (int i = 0; i < titles.length; i++) titles[i] = getString(SECTION_TITLES[i]);
        ListView sections = (ListView) findViewById(R.id.sections);
        sections.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        sections.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, SECTIONS[position])));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }
}
