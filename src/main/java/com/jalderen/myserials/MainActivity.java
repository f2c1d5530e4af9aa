/*
 * Runs the app's main screen: a navigation drawer with two fixed list entries plus user sections
 * loaded from the database, one shared fragment container, and two floating action menus for
 * section and episode actions. onCreate opens the database and starts the Google helpers, then
 * onStart rebuilds the toolbar, floating menus, drawer and a fresh MainFragment every time the
 * activity starts. Drawer picks write the chosen id into the static Utils.CURRENT_SECTION and
 * reload the existing MainFragment through loadSerials. The edit, delete and new-episode actions
 * later read that same id. Section changes go to DBHelper, and then the drawer's section group is
 * rebuilt from the database.
 */
package com.jalderen.myserials;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.jalderen.myserials.utils.AdtSpinnerImage;
import com.jalderen.myserials.utils.DBHelper;
import com.jalderen.myserials.utils.GoogleHelper;
import com.jalderen.myserials.utils.ModGroup;
import com.jalderen.myserials.utils.ModSerials;
import com.jalderen.myserials.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, GoogleApiClient.OnConnectionFailedListener {
	
  NavigationView navigationView = null;
  Toolbar toolbar = null;
  DBHelper dbcon = null;
  ArrayList<ModSerials> listData;
  ArrayList<ModGroup> listModGroup;
  MaterialDialog mDialog;
  FloatingActionMenu big_menu, small_menu;
  MainFragment fragment;
  /**
   * Title of the last user section picked in the drawer; it fills the edit dialog's field and is
   * the delete dialog's content.
   */
  private String KEY_GROUP_NAME = "";
  private SubMenu subMenu = null;
  private List<FloatingActionMenu> menus = new ArrayList<>();
  public static final String KEY_LAST_FRAGMENT = "last_fragment";
  private FragmentRefreshListener fragmentRefreshListener;
  Menu menu;
  /**
   * Static so that setUserToken can reach a context without an instance; it holds the activity
   * that last ran onCreate.
   */
  static Activity mContext;
  public Tracker mTracker;
  private FloatingActionButton ann_new_episode, add_new_section, remove_section, edit_section, fab1;
  private ActionBarDrawerToggle toggle;
 
  	@Override
  	public void onConfigurationChanged(Configuration newConfig) {
  		super.onConfigurationChanged(newConfig);
  	}
  	
	@Override
  	protected void onStart() {
  		super.onStart();
  		toolbar = findViewById(R.id.toolbar);
  		setSupportActionBar(toolbar);
  		
  		assert getSupportActionBar() != null; getSupportActionBar().setTitle(R.string.watch);
  		//FAB code ===========================================================================================
  		big_menu = findViewById(R.id.big_menu);
	    small_menu = findViewById(R.id.small_menu);
	    // The section menu stays hidden until a user section is picked in the drawer.
	    small_menu.setVisibility(View.GONE);
		big_menu.setOnMenuButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the small menu first means the two menus are never open at the same
				// time.
				if (small_menu.isOpened()) {
					small_menu.toggle(true);
				}
				big_menu.toggle(true);
			}
		});
		  menus.add(big_menu);
		  menus.add(small_menu);
		  big_menu.setClosedOnTouchOutside(true);
		  small_menu.setClosedOnTouchOutside(true);
	  
	    ann_new_episode = findViewById(R.id.ann_new_episode);
	    // New episodes need a user section id, so the button stays off until
	    // onNavigationItemSelected picks a section.
	    ann_new_episode.setEnabled(false);
	    add_new_section = findViewById(R.id.add_new_section);
	    remove_section = findViewById(R.id.remove_section);
	    edit_section = findViewById(R.id.edit_section);
	  
	    ann_new_episode.setOnClickListener(clickListener);
	    add_new_section.setOnClickListener(clickListener);
	    remove_section.setOnClickListener(clickListener);
	    edit_section.setOnClickListener(clickListener);
	    //FAB code ===========================================================================================
	    
        
		// DrawerLayout =======================================================================================
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle of the last start is replaced, not added to.
        drawer.removeDrawerListener(toggle);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState draws the hamburger icon to match the drawer's current open or closed state.
        toggle.syncState();
		
        buildNavigationMenu();
		// The field must point at this newest instance, because loadListIfFragment reloads
		// whatever fragment is held here.
		fragment = new MainFragment(Utils.KEY_WATCH);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container, fragment, KEY_LAST_FRAGMENT);
		fragmentTransaction.commit();
  	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On recreation the section is reset to the watch list, because the no-argument
		// MainFragment constructor reads Utils.CURRENT_SECTION.
		if (savedInstanceState != null){
			Utils.CURRENT_SECTION = Utils.KEY_WATCH;
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(mContext).newTracker(R.xml.global_tracker2);	
			}
		// The login state is cached in a static flag, and buildNavigationMenu reads that flag in
		// onStart.
		Utils.USER_IS_LOGIN = Utils.isUserLogined(mContext);
		GoogleHelper.connectGoogleGSM(mContext);
		GoogleHelper.initGoogleApi(this); 
		
		connectDatabase();
	}
	
	private void connectDatabase() {
		try {
			// If creating or opening the database throws, the stack trace is printed and the
			// activity carries on.
			dbcon = new DBHelper(mContext);
			dbcon.createDataBase();
			dbcon.open();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called before dialogs and navigation so that an open floating menu doesn't stay over them.
	 */
	private void closeButtons() {
		if (big_menu.isOpened()) big_menu.toggle(true);
	    if (small_menu.isOpened()) small_menu.toggle(true);
	}
	
	private void buildNavigationMenu(){
  		navigationView = findViewById(R.id.nav_view);
  		updateNavigationMenu();
  		navigationView.setNavigationItemSelectedListener(this);
  		if(Utils.USER_IS_LOGIN){
			// The header's user label is filled only when logged in; onActivityResult fills it
			// after a sign-in.
			TextView emailText = navigationView.getHeaderView(0).findViewById(R.id.userlogin);
			emailText.setText(Utils.getUserDisplayName(mContext));
		}
	}
	
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean toLoadFragment = false;
		// Only the account item is consumed here; every other item goes to super.
		if (id == R.id.action_account) {
			openAccountFragment();
			toLoadFragment = true;
		} 
		if(toLoadFragment)
			return true;
		return super.onOptionsItemSelected(item);
	}
	
	private void openAccountFragment(){
		AccountFragment fragment_new = new AccountFragment();
		FragmentTransaction fragment_t = getSupportFragmentManager().beginTransaction();
		fragment_t.replace(R.id.fragment_container, fragment_new, "AccountFragment");
		// Put on the back stack so that Back returns to the list; loadListIfFragment and
		// clearBackStack pop it.
		fragment_t.addToBackStack(null);
		fragment_t.commit();
	}
	 
    private MenuItem mPreviousMenuItem;
    
	@Override 	
    public boolean onNavigationItemSelected(MenuItem item) {
		closeButtons();
		
		// Items added at runtime by addInSubMenu are made checkable here so that the drawer can
		// highlight them.
		item.setCheckable(true);
        item.setChecked(true);
        
        assert getSupportActionBar() != null; getSupportActionBar().setTitle(item.getTitle());
        
        // Unchecks the item chosen before this one, unless it is chosen again.
        if(mPreviousMenuItem != null && mPreviousMenuItem != item){
            mPreviousMenuItem.setChecked(false);
        }
        mPreviousMenuItem = item;
		// Handle navigation view item clicks here.
		int id = item.getItemId();
		
		// Turned off on every pick and turned back on only in the user-section branch.
		ann_new_episode.setEnabled(false);
		
		if (id == R.id.nav_watch) {
			loadListIfFragment(Utils.KEY_WATCH);
			small_menu.setVisibility(View.GONE);
		} else if (id == R.id.nav_done) {
			loadListIfFragment(Utils.KEY_WATCHED);
			small_menu.setVisibility(View.GONE);
		} else {
			// User section items get their database group id as their menu id in addInSubMenu, so
			// the item id itself is the section id. For example, an item added with id 7 loads
			// group 7.
			loadListIfFragment(id);
			small_menu.setVisibility(View.VISIBLE);
			KEY_GROUP_NAME = (String) item.getTitle();
			ann_new_episode.setEnabled(true);
		}
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}
	
	private void loadListIfFragment(int gid) {
		Utils.CURRENT_SECTION = gid;
		// Pops the top back-stack entry, such as an episode or account screen, so the reloaded
		// list is what shows.
		getSupportFragmentManager().popBackStack();
		fragment.loadSerials(gid);
	}

	private void addInSubMenu(int mId, String name, int iconId, String nums) {
		// Finds the drawable by name. For example, iconId 3 gives ic_playlist_3, which matches the
		// spinner order ic_playlist_0 to ic_playlist_5 whose position is stored as the icon.
		int resId = getResources().getIdentifier("ic_playlist_" + iconId, "drawable", getPackageName());
		// Placing items in group R.id.submenu lets updateNavigationMenu remove them all at once;
		// the action view shows the count in nums.
		MenuItem newItem = menu.add(R.id.submenu, mId, 0, name).setIcon(resId).setActionView(R.layout.nums_in_bar);
    	TextView mTextView = newItem.getActionView().findViewById(R.id.textviewnums);
        mTextView.setText(nums);
	}
	
	
	public void updateNavigationMenu() {
		// The whole group is dropped before the reload, so sections are never added twice.
		navigationView.getMenu().removeGroup(R.id.submenu);

		loadListMenuGroups();
		invalidateNavigationMenu();
	}
	
	private void invalidateNavigationMenu() {
		// Looks for a ListView child in the navigation view and tells its wrapped adapter that the
		// data changed so that the list redraws. If there is no such child, nothing happens.
		int count = navigationView.getChildCount();

		for (int i = 0; i < count; i++) {
			final View child = navigationView.getChildAt(i);
			if (child != null && child instanceof ListView) {
				final ListView menuView = (ListView) child;
				final HeaderViewListAdapter adapter = (HeaderViewListAdapter) menuView.getAdapter();
				final BaseAdapter wrapped = (BaseAdapter) adapter.getWrappedAdapter();
				wrapped.notifyDataSetChanged();
			}
		}
	}
	
	private void loadListMenuGroups(){
		listModGroup = DBHelper.getGroup(mContext);
		int size_category = listModGroup.size();
		menu = navigationView.getMenu();
		if (size_category > 0) {
			for (int i = 0; i < size_category; i++) {
				ModGroup item = listModGroup.get(i);
	    		// Ids and icon numbers are stored as text and parsed here; a non-numeric value
	    		// throws NumberFormatException.
	    		addInSubMenu(Integer.parseInt(item.getId()), item.getName(), Integer.parseInt(item.getIcon()), item.getNum());
			}
		}
	}
	
	private void showEditAlertDialog() {
		MaterialDialog.Builder dialog = new MaterialDialog.Builder(mContext);
		dialog.title(R.string.edit_section);
		dialog.positiveText(R.string.save);
		dialog.customView(R.layout.alert_dialog, false);
		dialog.negativeText(R.string.cancel);
		
		// The alert_dialog layout is shared with the new-section dialog.
		final View mView = dialog.build().getCustomView();
		Spinner sp = mView.findViewById(R.id.alertSpinner);
		TextView tw = mView.findViewById(R.id.textView2);
		final EditText input = mView.findViewById(R.id.alertEditText);
		input.setText(KEY_GROUP_NAME);
		// Editing changes only the name, so the icon spinner and its label are hidden.
		sp.setVisibility(View.GONE);
		tw.setVisibility(View.GONE);
		
		dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
		 						  @Override
		 						  public void onClick(MaterialDialog dialog, DialogAction which) {
										// The name is saved as typed, under the section in
										// Utils.CURRENT_SECTION; an empty one is refused, as in the
										// new-section dialog.
										if (TextUtils.isEmpty(input.getText())) {
											Toast.makeText(mContext, R.string.enter_section, Toast.LENGTH_SHORT).show();
											return;
										}
										KEY_GROUP_NAME = input.getText().toString();
										DBHelper.EditGroup(mContext, KEY_GROUP_NAME, Utils.CURRENT_SECTION);
										// Analytics event that carries the new name as its label
										// and the section id as its value.
										mTracker.send(new HitBuilders.EventBuilder().setCategory("Section").setAction("Save").setLabel(KEY_GROUP_NAME).setValue(Utils.CURRENT_SECTION).build());
										getSupportActionBar().setTitle(KEY_GROUP_NAME);
										updateNavigationMenu();
		 						  }
		 						}).build();
		dialog.show();
	}

	private void showDeleteAlertDialog() {
		MaterialDialog dialog = new MaterialDialog.Builder(mContext).title(R.string.del_section)
		 .positiveText(R.string.delete)
		 .content(KEY_GROUP_NAME)
		 .negativeText(R.string.cancel)
		 .onPositive(new MaterialDialog.SingleButtonCallback() {
		 						  @Override
		 						  public void onClick(MaterialDialog dialog, DialogAction which) {
				 					  Toast.makeText(mContext, R.string.saved, Toast.LENGTH_SHORT).show();
				 					  // Deletes the group whose id is in Utils.CURRENT_SECTION,
				 					  // which is the section last picked in the drawer.
				 					  DBHelper.DeleteGroup(mContext, Integer.toString(Utils.CURRENT_SECTION));
				 					  updateNavigationMenu();
				 					  // Acts as a tap on the watch entry, so the list, title,
				 					  // floating menus and checked item all return to the watch
				 					  // list.
				 					  onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_watch));
		 						  }
		 						})
		 .build();
		dialog.show();
	}

	private void showAlertNewSection() {		
		closeButtons();
		
		MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
		builder.title(R.string.new_section);
		builder.customView(R.layout.alert_dialog, true);
		builder.positiveText(R.string.add_new);
		builder.negativeText(R.string.cancel);
		// With autoDismiss off, an empty name keeps the dialog open to show the field error. For
		// that reason both buttons dismiss through mDialog themselves.
		builder.autoDismiss(false);

		final View mView = builder.build().getCustomView();
		
		final Spinner sp = mView.findViewById(R.id.alertSpinner);
		// Six icons, so the selected position from 0 to 5 is what InsertGroup stores as the icon
		// number.
		AdtSpinnerImage adapter = new AdtSpinnerImage(mContext, 
	        	new Integer[]{R.drawable.ic_playlist_0, R.drawable.ic_playlist_1,
	                          R.drawable.ic_playlist_2, R.drawable.ic_playlist_3,
	                          R.drawable.ic_playlist_4, R.drawable.ic_playlist_5});
	    sp.setAdapter(adapter);
		
		builder.onPositive(new MaterialDialog.SingleButtonCallback() {
		 						  @Override
		 						  public void onClick(MaterialDialog dialog, DialogAction which) {
				 					  EditText input = mView.findViewById(R.id.alertEditText);
				 					  String name = input.getText().toString();
				 					  if (TextUtils.isEmpty(name)) {
				 						  input.setError(getString(R.string.enter_section));
		 							  } else {
				 						  int iconId = sp.getSelectedItemPosition();
				 						  // The returned id becomes the menu item id and the
				 						  // analytics value.
				 						  int mId = DBHelper.InsertGroup(mContext, name, iconId);
				 						  Toast.makeText(mContext, R.string.added_category, Toast.LENGTH_SHORT).show();
				 						 mTracker.send(new HitBuilders.EventBuilder().setCategory("Section").setAction("Add").setLabel(name).setValue(mId).build());
				 						  addInSubMenu(mId, name, iconId, "0");
				 						  mDialog.dismiss();
				 						  // The group is then rebuilt from the database, so the
				 						  // drawer shows what was stored.
				 						  updateNavigationMenu();
				 					  }
		 						  }
		 						});
		builder.onNegative(new MaterialDialog.SingleButtonCallback() {
		 						  @Override
		 						  public void onClick(MaterialDialog dialog, DialogAction which) {
		 							  	mDialog.dismiss();
		 						  }
		 						});
		// Stored so that the button callbacks above can dismiss this exact dialog.
		mDialog = builder.show();
	}
	
	/**
	 * Shared by the four floating buttons and told apart by view id; any open menu is closed
	 * first.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeButtons();
		    switch (v.getId()) {
		    case R.id.edit_section:
		    	showEditAlertDialog();
		    	break;
		    case R.id.remove_section:
		    	showDeleteAlertDialog();
		    	break;
		    case R.id.ann_new_episode:
		    	// Passes -1 in the serial-id slot, where MainFragment passes the id of a tapped
		    	// serial.
		    	EpisodeFragment fragment_new = new EpisodeFragment(Utils.CURRENT_SECTION,-1);
		    	FragmentTransaction fragment_t = getSupportFragmentManager().beginTransaction();
				fragment_t.replace(R.id.fragment_container, fragment_new, "NewFragmentTag");
				fragment_t.addToBackStack(null);
				fragment_t.commit();
				break;
		    case R.id.add_new_section:
				showAlertNewSection();
				break;
		    default:
		    	break;
		    }
		}
	};
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
	    // Empties the back stack before saving, so a restored activity never brings back episode
	    // or account screens.
	    clearBackStack();
	    super.onSaveInstanceState(savedInstanceState);
	}
	 
	private void clearBackStack(){
	    FragmentManager fragmentManager = getSupportFragmentManager();
	    while (fragmentManager.getBackStackEntryCount() != 0) {
	        // Each pop runs at once, so the count drops every pass until the stack is empty.
	        fragmentManager.popBackStackImmediate();
	    }
	} 
	
	// Result of the Google sign-in request
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code RC_GET_TOKEN is handled; other results just go to super. The account name goes
        // into the drawer header, and the account screen's static dialog is closed if open.
        if (requestCode == Utils.RC_GET_TOKEN) {
        	// The display name is taken from the sign-in result data.
        	String Username = GoogleHelper.getAccountData(this, data);
			TextView emailText = navigationView.getHeaderView(0).findViewById(R.id.userlogin);
			emailText.setText(Username);
			if (AccountFragment.mDialog != null) AccountFragment.mDialog.dismiss();
        }
    }
    
    @Override
    protected void onDestroy() {
        // The Google client is tied to this activity and the helper holds a database handle: the
        // next activity makes its own.
        GoogleHelper.mGoogleApiClient = null;
        dbcon.close();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a connected client is detached from auto-management and disconnected.
        if (GoogleHelper.mGoogleApiClient != null && GoogleHelper.mGoogleApiClient.isConnected())   {
        	GoogleHelper.mGoogleApiClient.stopAutoManage(this);
            GoogleHelper.mGoogleApiClient.disconnect();
        }
    }
    
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
	}
    
    @Override
	protected void onResume() {
	        super.onResume();
	        // The receiver is registered in onResume and removed in onPause, so it listens only
	        // while the activity is in the foreground.
	        GoogleHelper.registerReceiver(mContext);
	}
	
	@Override
	protected void onPause() {
	        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(GoogleHelper.mRegistrationBroadcastReceiver);
	        // The flag is cleared to match the unregistering just done.
	        GoogleHelper.isReceiverRegistered = false;
	        super.onPause();
	}
	
	public static void setUserToken(String token, int data){
		// Uses the context of the last activity that ran onCreate, so it depends on onCreate
		// having run at least once.
		Utils.setUserToken(mContext, token, data);
    }
	
	/**
	 * Stores a callback that fragments can set and read; this class only keeps it and hands it
	 * out.
	 */
	public FragmentRefreshListener getFragmentRefreshListener() {
        return fragmentRefreshListener;
    }
    
    public void setFragmentRefreshListener(FragmentRefreshListener fragmentRefreshListener) {
        this.fragmentRefreshListener = fragmentRefreshListener;
    }
	
    public interface FragmentRefreshListener{
        void onRefresh();
    }
}
