package com.velralio.mdm.mobile.slnx;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;

import java.util.HashMap;

/**
 * The launcher. It hosts the navigation drawer and shows the selected group's HomeScreenFragment,
 * which logs in or opens the settings screen.
 */
public class HomeScreenActivity extends BaseActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Page number to the HomeScreenFragment last built for it.
	 */
	static HashMap<Integer, HomeScreenFragment> pageToFragmentMap = new HashMap<Integer, HomeScreenFragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The drawer fragment in this layout selects page 0 while it is inflated.
		setContentView(R.layout.activity_home_screen);
		verifyStoragePermissions(this);
		NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment)
				getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		navigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		HomeScreenFragment fragment = new HomeScreenFragment();
		Bundle args = new Bundle(4);
		args.putInt("pageNumber", position);
		CharSequence pageTitle = getPageTitle(position);
		args.putString("pageTitle", pageTitle != null ? pageTitle.toString() : "");
		args.putSerializable("projects", SLNX.getGroupProjects());
		args.putSerializable("groups", SLNX.getGroupIDs());
		fragment.setArguments(args);
		pageToFragmentMap.put(position, fragment);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, fragment, "HomeScreenFragment").commit();
	}
}
