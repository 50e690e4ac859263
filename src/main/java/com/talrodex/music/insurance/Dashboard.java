/*
 * Builds the home list at creation from the package's own manifest: it reads every declared
 * activity, skips itself, and keeps the activity records and their labels in two parallel lists. A
 * tap's list position then picks the matching record, which is started by explicit component name.
 */
package com.talrodex.music.insurance;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The launcher: lists every screen that the manifest declares, by its title, and opens the one tapped. */
public class Dashboard extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		final List<ActivityInfo> screens = new ArrayList<ActivityInfo>();
		List<CharSequence> titles = new ArrayList<CharSequence>();
		try {
			for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				// Leaving this screen out stops it from listing and reopening itself.
				if (!info.name.equals(getClass().getName())) {
					screens.add(info);
					titles.add(info.loadLabel(getPackageManager()));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup is of this app's own package, so a miss is raised as an error instead of
			// showing an empty list.
			throw new IllegalStateException(e);
		}
		ListView list = (ListView) findViewById(R.id.screens);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions line up with the titles list because both were filled in the same
				// loop.
				startActivity(new Intent().setComponent(new ComponentName(Dashboard.this, screens.get(position).name)));
			}
		});
	}
}
