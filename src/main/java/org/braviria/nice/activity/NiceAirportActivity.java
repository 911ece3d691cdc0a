/*
 * This activity is the main drawer screen. On creation it checks Google Play services, starts the
 * GCM registration service when they are present, shows a loading dialog and asks
 * DataManagerSingleton to load data, with itself as the callback. Each web-service callback ORs a
 * bit into _launchState. processState shows the content once the bits needed for this launch are
 * all set. The content frame is filled from notification extras, from a deep link or with the
 * flight list, and is later replaced by drawer picks and new intents. A crisis header follows the
 * news DAO, is refreshed by a timer, and stays hidden while the crisis detail fragment is on
 * screen. Between onPause and onResumeFragments, fragment and dialog work is deferred through
 * _isStateAlreadySaved.
 */
package org.braviria.nice.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Arrays;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Flight;
import org.braviria.nice.data.News;
import org.braviria.nice.data.adapter.MenuAdapter;
import org.braviria.nice.data.dao.NewsDAO;
import org.braviria.nice.fragment.AccessFragment;
import org.braviria.nice.fragment.CAPFragment;
import org.braviria.nice.fragment.ContactFragment;
import org.braviria.nice.fragment.DealListFragment;
import org.braviria.nice.fragment.FlightDetailFragment;
import org.braviria.nice.fragment.FlightListFragment;
import org.braviria.nice.fragment.InfosFragment;
import org.braviria.nice.fragment.NewsDetailFragment;
import org.braviria.nice.fragment.NewsListFragment;
import org.braviria.nice.fragment.ParametersFragment;
import org.braviria.nice.fragment.ParkingsFragment;
import org.braviria.nice.fragment.ShopCategoriesFragment;
import org.braviria.nice.fragment.WebViewFragment;
import org.braviria.nice.fragment.dialog.FollowedFlightsDialogFragment;
import org.braviria.nice.fragment.dialog.LoadingDialogFragment;
import org.braviria.nice.fragment.dialog.NoNetworkDialogFragment;
import org.braviria.nice.fragment.dialog.PubDialogFragment;
import org.braviria.nice.gcm.GCMRegistrationIntentService;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.manager.FollowedFlightsManager;
import org.braviria.nice.util.Timer;
import org.braviria.nice.view.CrisisHeaderView;
import org.braviria.nice.view.FollowedFlightsView;

/**
 * The activity receives data-manager callbacks and no-network dialog button clicks, and acts as
 * delegate of the crisis detail fragment. Its View click handler opens the followed-flights
 * dialog.
 */
public class NiceAirportActivity extends AbstractDrawerMenuActivity implements WSCallTaskListener, DialogInterface.OnClickListener, View.OnClickListener, NewsDetailFragment.CrisisFragmentDelegate {

	public static final String FOLLOWED_KEY = "FollowedFlight_";
	public static final String PREFS_FOLLOWED_FLIGHTS = "FollowedFlightsPrefs";
	public static final String FOLLOWED_LAST_KEY = "LastFollowedFlightKey";
	/**
	 * 5 * 60 * 1000 = 300000 ms, five minutes, the period given to the crisis refresh timer.
	 */
	private final int CRISIS_REFRESH_DELAY = 5 * 60 * 1000;
	/**
	 * These values are bits ORed into _launchState. READY (3) is FLIGHTS_INIT | PUB_INIT, what a
	 * normal launch needs. READY_FIRST_LAUNCH (7) also needs TUTO_INIT. CONTENT_DISPLAYED (8) is a
	 * separate bit, written once the content is shown.
	 */
	public static final int START = 0;
	public static final int FLIGHTS_INIT = 1;
	public static final int PUB_INIT = 2;
	public static final int READY = 3;
	public static final int TUTO_INIT = 4;

	public static final int CONTENT_DISPLAYED = 8;
	public static final int READY_FIRST_LAUNCH = FLIGHTS_INIT | TUTO_INIT | PUB_INIT;

	private static final String TAG = "NiceAirportActivity";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private FrameLayout _titleViewContainer;
	private MenuAdapter _menuAdapter;
	private FollowedFlightsDialogFragment _followedFlightsDial;
	private FollowedFlightsView _menuFollowedFlightsview, _actionBarFollowedFlightsView;
	private LoadingDialogFragment _loadingDialog;
	private boolean _isFirstLaunch = false;
	/**
	 * True from onPause until onResumeFragments. In that span the pub dialog is deferred and
	 * processState does nothing.
	 */
	private boolean _isStateAlreadySaved = false;
	/**
	 * Set when showPubDialog could not show the dialog; onResumeFragments shows it later.
	 */
	private boolean _pendingPubDialog = false;

	private CrisisHeaderView _crisisHeader;
	private Timer _crisisUpdateTimer;
	/**
	 * True while the crisis detail fragment is on screen with the drawer closed. While it is set,
	 * showCrisisHeader drops any non-null crisis.
	 */
	private boolean _forceHideCrisisHeader;
	private int _launchState = START;
	/**
	 * False when the activity was launched from a notification or a deep link, so no pub dialog
	 * appears then.
	 */
	private boolean _showPub;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass gets no saved state, so the activity always runs init and the full
		// loading sequence as on a fresh start.
		super.onCreate(null);
		//first we have to check the status of the play services
		if (checkPlayServices()) {
			Log.d(TAG, "will start service");
			// The device is supported to register and retrieve GCM messages.
			Intent i = new Intent(this, GCMRegistrationIntentService.class);
			// The registration service is started only when checkPlayServices returned true.
			startService(i);
			Log.d(TAG, "service started");
		}
		// This lookup needs main_layout, which setDrawerConfiguration sets, to be in place
		// already.
		_crisisHeader = (CrisisHeaderView)findViewById(R.id.crisis_header);
		init();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		//sans extras, on demande l'ouverture du menu
		Intent launchIntent = getIntent();
		if (launchIntent.getExtras() == null) {
			// With no extras, a new bundle replaces any saved state and carries the open flag to
			// the superclass; real saved state is dropped in that case.
			savedInstanceState = new Bundle();
			savedInstanceState.putBoolean("SlidingActivityHelper.open", true);
		}
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//on verifie que les google play services sont a jour
		checkPlayServices();
		// The timer is null until processState has shown the content. onPause stops it, so here it
		// is fired at once and then restarted.
		if (_crisisUpdateTimer != null && _crisisUpdateTimer.isStopped()) {
			_crisisUpdateTimer.fire();
			_crisisUpdateTimer.restart();
		}
	}

	@Override
	public void onResumeFragments(){
		super.onResumeFragments();
		// Cleared before the pending dialog and processState run, since both check it.
		_isStateAlreadySaved = false;
		if(_pendingPubDialog == true){
			_pendingPubDialog = false;
			showPubDialog();
		}
		// A callback that finished the launch while state was saved skipped processState; it is
		// retried here.
		processState();
	}

	@Override
	public void onPause() {
		super.onPause();
		_isStateAlreadySaved = true;
		if (_crisisUpdateTimer != null) {
			_crisisUpdateTimer.stop();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflation happens only when the item is missing, so repeated calls do not add the items
		// twice.
		if(menu.findItem(R.id.followed_flights) == null){
			MenuInflater mi = getMenuInflater();
			mi.inflate(R.menu.base_menu, menu);
			MenuItem flightsMenuItem = menu.findItem(R.id.followed_flights);
			// The same view instance is reused when the menu is rebuilt, since the
			// followed-flights manager may already hold it; its old menu items are cleared first.
			if(_actionBarFollowedFlightsView == null){
				_actionBarFollowedFlightsView = new FollowedFlightsView(this);
			}
			else{
				_actionBarFollowedFlightsView.clearMenuItems();
			}
			flightsMenuItem.setActionView(_actionBarFollowedFlightsView);
			_actionBarFollowedFlightsView.addMenuItem(flightsMenuItem);
			_actionBarFollowedFlightsView.addMenuItem(menu.findItem(R.id.separator));
			// The flights may have arrived first: the manager then exists and takes the view now.
			FollowedFlightsManager manager = ((NiceAirportApplication) getApplication()).getFollowedFlightsManager();
			if(manager != null){
				manager.addFollowedFlightsView(_actionBarFollowedFlightsView);
			}
		}
		return true;
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		Log.d(TAG, "On new intent");
		super.onNewIntent(intent);
		if(intent.hasExtra("Notif")){
			FragmentManager fm = getSupportFragmentManager();
			// processNotif returns null when the crisis fragment is already on screen, or when a
			// URL was sent to an external browser.
			Fragment newFrag = processNotif(intent);
			if (newFrag != null) {
				// The commit goes on the "NotifDetail" back stack, so back returns to the earlier
				// content. commitAllowingStateLoss does not throw if state was already saved.
				fm.beginTransaction().replace(R.id.content_frame, newFrag).addToBackStack("NotifDetail").commitAllowingStateLoss();
			}
		}
		else if(intent.getData() != null){
			Fragment newFrag = processLink(intent.getData());
			// The drawer selection is cleared even when processLink returns null; in that case
			// popBackStackAndDisplayFragment leaves the content as it was.
			_menuAdapter.setSelectedIndex(-1);
			popBackStackAndDisplayFragment(newFrag);
		}
		_drawerLayout.closeDrawer(Gravity.LEFT);
		// The followed-flights dialog is dismissed so the new content is not hidden behind it.
		if(_followedFlightsDial != null && _followedFlightsDial.getDialog() != null && _followedFlightsDial.getDialog().isShowing()){
			_followedFlightsDial.dismissAllowingStateLoss();
		}
	}

	private void updateCrisis () {
		final NewsDAO newsDAO = DataManagerSingleton.getInstance().getNewsDAO();
		newsDAO.fetchCrisisInfo(new WSCallTaskListener() {
			@Override
			public void onWSCallCompleted(Object result, String method) {
				// Short-circuiting casts the result only for FETCH_CRISIS. Any other method or a
				// false result hides the header.
				if (method.equals("FETCH_CRISIS") && (Boolean) result) {
					showCrisisHeader(newsDAO.getCrisisInfo());
				} else {
					showCrisisHeader(null);
				}
			}
		});
	}

	private void initializeCrisisHeader () {
		_crisisHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// If the crisis fragment is already displayed, it is reused through
				// setCrisis(null) rather than a second one being stacked.
				NewsDetailFragment frag = checkCurFragmentIsCrisis();
				if (frag != null) {
					frag.setCrisis(null);
				} else {
					frag = NewsDetailFragment.newInstance(true, true);
					// The delegate gets the fragment's start and stop calls, which hide and
					// restore the header.
					frag.setCrisisFragmentDelegate(NiceAirportActivity.this);
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
					ft.replace(R.id.content_frame, frag);
					ft.addToBackStack(null);
					ft.commit();
				}
				_drawerLayout.closeDrawer(Gravity.LEFT);
			}
		});

		// The timer calls updateCrisis every CRISIS_REFRESH_DELAY. It is built once, because
		// processState calls this method only while _loadingDialog is non-null.
		_crisisUpdateTimer = new Timer(new Runnable() {
			@Override
			public void run () {
				updateCrisis();
			}
		}, CRISIS_REFRESH_DELAY, true);

		final DataManagerSingleton dataManager = DataManagerSingleton.getInstance();
		// If news init is already done, the header is filled from the DAO. Otherwise it is hidden
		// now and waits for DID_INIT_NEWS, acting only on the method "fetchTokenAndInit8".
		if(dataManager.getNewsDAO().isCrisisInit()){
			showCrisisHeader(dataManager.getNewsDAO().getCrisisInfo());
		}
		else{
			showCrisisHeader(null);
			dataManager.addInitListener(new WSCallTaskListener() {
				@Override
				public void onWSCallCompleted(Object result, String method) {
					if(method.equals("fetchTokenAndInit8")){
						showCrisisHeader(dataManager.getNewsDAO().getCrisisInfo());
					}
				}
			}, DataManagerSingleton.DID_INIT_NEWS);
		}
	}

	public boolean isCrisisShown () {
		return _crisisHeader.getVisibility() == View.VISIBLE;
	}

	private void showCrisisHeader (News crisis) {
		// Example: after onCrisisFragmentStarted, a timer refresh that returns a crisis is dropped
		// and the header stays GONE. A null crisis still hides it.
		if (crisis != null && _forceHideCrisisHeader) {
			return;
		}
		if (crisis != null) {
			_crisisHeader.setVisibility(View.VISIBLE);
			_crisisHeader.fillWithCrisis(crisis);
		} else {
			_crisisHeader.setVisibility(View.GONE);
		}
	}

	private NewsDetailFragment checkCurFragmentIsCrisis () {
		NewsDetailFragment result = null;
		FragmentManager fm = getSupportFragmentManager();
		Fragment curFrag = fm.findFragmentById(R.id.content_frame);
		if (curFrag instanceof NewsDetailFragment) {
			NewsDetailFragment frag = (NewsDetailFragment) curFrag;
			if (frag.isCrisisInfo()) {
				result = frag;
			}
		}
		return result;
	}

	@Override
	public void onCrisisFragmentStarted () {
		_forceHideCrisisHeader = true;
		_crisisHeader.setVisibility(View.GONE);
	}

	@Override
	public void onCrisisFragmentStopped () {
		_forceHideCrisisHeader = false;
		// The header is shown again only when the DAO holds crisis info; otherwise it stays GONE,
		// as onCrisisFragmentStarted left it.
		if (DataManagerSingleton.getInstance().getNewsDAO().getCrisisInfo() != null) {
			showCrisisHeader(DataManagerSingleton.getInstance().getNewsDAO().getCrisisInfo());
		}
	}

	@Override
	protected void onDrawerClosed(View drawerView) {
		super.onDrawerClosed(drawerView);
		//le fragment de crise est affiche : on cache le bandeau une fois le menu ferme
		NewsDetailFragment frag = checkCurFragmentIsCrisis();
		// Reusing the delegate callbacks makes _forceHideCrisisHeader follow the drawer as well as
		// the fragment.
		if (frag != null) {
			onCrisisFragmentStarted();
		}
	}

	@Override
	protected void onDrawerOpened(View drawerView) {
		super.onDrawerOpened(drawerView);
		//on reaffiche le bandeau de crise tant que le menu est ouvert
		NewsDetailFragment frag = checkCurFragmentIsCrisis();
		if (frag != null) {
			onCrisisFragmentStopped();
		}
	}

	@Override
	public View setActionBarBackgroundAndTitleView(int backgroundResource, int titleViewLayoutResource) {
		// -1 selects the default blue background instead of a resource.
		if(backgroundResource == -1){
			_toolbar.setBackgroundColor(getResources().getColor(R.color.anca_blue));
		}
		else{
			_toolbar.setBackgroundResource(backgroundResource);
		}

		// -1 puts the default _titleView back and returns null. Any other layout is inflated
		// without attaching, replaces the container's children, and is returned for the caller to
		// fill.
		if(titleViewLayoutResource != -1){
			View newTitleView = getLayoutInflater().inflate(titleViewLayoutResource, _titleViewContainer, false);
			if(newTitleView != null){
				_titleViewContainer.removeAllViews();
				_titleViewContainer.addView(newTitleView);
			}
			return newTitleView;
		}
		else if(_titleView.getParent() == null){
			_titleViewContainer.removeAllViews();
			_titleViewContainer.addView(_titleView);
		}
		return null;
	}

	private void fillContentView(){
		FragmentManager fm = getSupportFragmentManager();
		Fragment newFrag = null;
		//si c'est une notif on bypass l'ecran de liste des vols
		Intent launchIntent = getIntent();
		boolean showFragmentInPopupMode = false, closeDrawer = true;
		// A notification without FlightID and a deep link each pick their own fragment and clear
		// the drawer selection. Everything else starts on the flight list.
		if(launchIntent.hasExtra("Notif")  && !launchIntent.hasExtra("FlightID")){
			_menuAdapter.setSelectedIndex(-1);
			newFrag = processNotif(launchIntent);
		}
		else if(launchIntent.getData() != null){
			_menuAdapter.setSelectedIndex(-1);
			newFrag = processLink(launchIntent.getData());
		}
		else{
			newFrag = new FlightListFragment();
			// Popup mode commits the flight list first, then pushes the flight detail on the
			// "FlightNotif" back stack, so back returns to the list.
			if(launchIntent.hasExtra("Notif")  && launchIntent.hasExtra("FlightID")){
				showFragmentInPopupMode = true;
			}
			else{
				// On a plain launch the drawer stays open, matching the open request made in
				// onPostCreate.
				closeDrawer = false;
			}
		}
		// A null fragment commits nothing and leaves the drawer as it is.
		if(newFrag != null){
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.content_frame, newFrag);
			transaction.commit();
			if(closeDrawer){
				_drawerLayout.closeDrawer(Gravity.LEFT);
			}
		}
		if(showFragmentInPopupMode){
			newFrag = processNotif(launchIntent);
			fm.beginTransaction().replace(R.id.content_frame, newFrag).addToBackStack("FlightNotif").commit();
		}
	}

	private Fragment processNotif(Intent notifIntent){
		Fragment newFrag = null;
		// Extras are checked in this order: FlightID, CrisisPush, NewsNID, inappurl. The first one
		// present wins.
		if(notifIntent.hasExtra("Notif")){
			if(notifIntent.hasExtra("FlightID")){
				String flightID = notifIntent.getStringExtra("FlightID");
				String flightDate = notifIntent.getStringExtra("FlightDate");
				Flight.Way way = (Flight.Way)notifIntent.getSerializableExtra("FlightWay");
				Log.d("NiceAirportActivity", "flightID : " + flightID + "| Way : " + way + " # flightDate : " + flightDate);
				newFrag = FlightDetailFragment.newInstance(flightID, way, flightDate, true);
			}
			else if(notifIntent.hasExtra("CrisisPush")){
				NewsDetailFragment crisisFrag = checkCurFragmentIsCrisis();
				if (crisisFrag != null) {
					crisisFrag.setCrisis(null);
					_drawerLayout.closeDrawer(Gravity.LEFT);
				} else {
					crisisFrag = NewsDetailFragment.newInstance(true, true);
					crisisFrag.setCrisisFragmentDelegate(this);
					newFrag = crisisFrag;
				}
			}
			else if(notifIntent.hasExtra("NewsNID")){
				// -1 comes back only when the NewsNID value is not stored as an int.
				int newsId = notifIntent.getIntExtra("NewsNID", -1);
				newFrag = NewsDetailFragment.newInstance(newsId);
			}
			else if(notifIntent.hasExtra("inappurl")){
				//ouvrir dans un navigateur externe
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// No fragment is returned here, so callers commit nothing.
				intent.setData(Uri.parse(notifIntent.getStringExtra("inappurl")));
				startActivity(intent);
			}
		}
		return newFrag;
	}

	private Fragment processLink(Uri deepLinkUri){
		//on affiche le bon fragment en fonction de l'URI
		Fragment newFrag = null;
		// The host is first mapped to an index, then to a fragment. Any other host leaves -1, and
		// the method returns null.
		int deepLinkDest = -1;
		switch (deepLinkUri.getHost()) {
			case "news":
				deepLinkDest = 0;
				break;
			case "deals":
				deepLinkDest = 1;
				break;
			case "parking":
				deepLinkDest = 2;
				break;
			case "shops":
				deepLinkDest = 3;
				break;
		}

		switch (deepLinkDest) {
			case 0:
				newFrag = new NewsListFragment();
				break;
			case 1:
				newFrag = new DealListFragment();
				break;
			case 2:{
				// Only the path "/book", in any case, opens the booking page; other parking paths
				// return null.
				if(deepLinkUri.getPath().equalsIgnoreCase("/book")){
					String urlReservations = "https://parking-booking.example/booking/cpbookingsearch.aspx";
					String urlParamLang = getResources().getString(R.string.wv_param_lang);
					// The URL is the booking base, then "?", then the wv_param_lang string as the
					// query.
					String completeURL = urlReservations.concat("?" + urlParamLang);
					newFrag = WebViewFragment.newInstance(completeURL, "Reserver_votre_place", getResources().getString(R.string.parkings));
				}
				break;
			}
			case 3:{
				String uriPath = deepLinkUri.getPath();
				if (uriPath != null) {
					// Example: path "/T2" gives ShopCategoriesFragment.newInstance(1); any other
					// path gives 0.
					newFrag = ShopCategoriesFragment.newInstance(uriPath.equalsIgnoreCase("/t2") ? 1 : 0);
				}
				break;
			}
		}
		return newFrag;
	}

	@Override
	protected void setDrawerConfiguration()
	{
		setContentView(R.layout.main_layout);

		_drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		_recyclerView = (RecyclerView)findViewById(R.id.menu_recycler_view);
		_toolbar = (Toolbar)findViewById(R.id.my_toolbar);
		_toolbar.setBackgroundColor(getResources().getColor(R.color.anca_blue));
		_titleViewContainer = (FrameLayout)_toolbar.findViewById(R.id.action_bar_title_container);
		_menuFollowedFlightsview = (FollowedFlightsView)findViewById(R.id.followed_flights);

		Drawable upArrow = _toolbar.getNavigationIcon();
		if(upArrow != null){
			// The toolbar's navigation icon is tinted white through a wrapped drawable.
			DrawableCompat.setTint(DrawableCompat.wrap(upArrow), Color.WHITE);
		}
		setSupportActionBar(_toolbar);
		// The labels come from main_drawer_items; onDrawerItemSelected maps positions in this list
		// to screens.
		_menuAdapter = new MenuAdapter(this, Arrays.asList(getResources().getStringArray(R.array.main_drawer_items)), 0, new AbstractDrawerMenuActivity.DrawerItemClickListener());
		_recyclerView.setHasFixedSize(true);
		_recyclerView.setAdapter(_menuAdapter);
	}

	@Override
	protected boolean onDrawerItemSelected(int position) {
		//la position 9 (reservation) ouvre toujours le navigateur, meme deja selectionnee
		if (position == _menuAdapter.getSelectedIndex() && position != 9) {
			return true;
		}
		Fragment newFragment = null;

		switch (position) {
			case 0:
				newFragment = new FlightListFragment();
				break;
			case 1:
				newFragment = new AccessFragment();
				break;
			case 2:
				newFragment = new ParkingsFragment();
				break;
			case 3:
				newFragment = new ShopCategoriesFragment();
				break;
			case 4:
				newFragment = new DealListFragment();
				break;
			case 5:
				newFragment = new CAPFragment();
				break;
			case 6:
				newFragment = new NewsListFragment();
				break;
			case 7:
				newFragment = new ContactFragment();
				break;
			case 8:
				newFragment = new InfosFragment();
				break;
			case 9:
			{
				// Opens booking_url in a browser. newFragment stays null, so the method returns
				// false while index 9 is still stored.
				Intent urlIntent = new Intent(Intent.ACTION_VIEW);
				urlIntent.setData(Uri.parse(getResources().getString(R.string.booking_url)));
				startActivity(urlIntent);
				break;
			}
			case 10:
				newFragment = new ParametersFragment();
				break;
			default:
				break;
		}
		// The index is stored even when no fragment is shown, as for position 9 and the default
		// case.
		_menuAdapter.setSelectedIndex(position);
		if(newFragment != null){
			popBackStackAndDisplayFragment(newFragment);
		}
		// True only when a new fragment replaced the content here.
		return newFragment != null;
	}

	private void popBackStackAndDisplayFragment(Fragment newFragment){
		if(newFragment == null){
			return;
		}
		// A null name with POP_BACK_STACK_INCLUSIVE pops the whole back stack right away, before
		// the replace is queued.
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction transaction  = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, newFragment);
		transaction.commit();
	}

	@Override
	public void onClick(View v) {
		// The dialog is kept in a field so onNewIntent can dismiss it.
		_followedFlightsDial = new FollowedFlightsDialogFragment();
		_followedFlightsDial.show(getSupportFragmentManager(), "followedDialog");
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices()
	{
		final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		final int resultCode = availability.isGooglePlayServicesAvailable(this);
		// Returns true only on SUCCESS. A resolvable error shows the error dialog with request
		// 9000; anything else finishes the activity. onResume ignores the result, so the dialog
		// reappears on each resume until the error is resolved.
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (availability.isUserResolvableError(resultCode))
			{
				availability.getErrorDialog(this, resultCode,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				Log.i(TAG, "This device is not supported. No Goolge play services found");
				finish();
			}
			return false;
		}
		return true;
	}

	private void checkIsFirstLaunch(){
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		// The default is true and false is written at once, so only a run with no stored flag sees
		// true. _isFirstLaunch keeps that value for this activity instance.
		_isFirstLaunch = sp.getBoolean("FirstLaunch", true);
		if(_isFirstLaunch){//on met le boolean a false, pour symboliser que l'application a deja ete lancee
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("FirstLaunch", false);
			editor.apply();
		}
	}

	private void init(){
		checkIsFirstLaunch();
		//on cree une Dialog que l'on supprimera seulement si tout s'est bien passe au niveau WS
		_loadingDialog = new LoadingDialogFragment();
		_loadingDialog.show(getSupportFragmentManager(), "loadingDialog");
		Intent intent = getIntent();
		// Example: an intent with "Notif" or with data gives false; a plain launcher intent gives
		// true.
		_showPub = !(intent.hasExtra("Notif") || intent.getData() != null);
		DataManagerSingleton dataManagerSingleton = DataManagerSingleton.getInstance();
		// A false return shows the no-network dialog. onClick(DialogInterface, int) retries the
		// same call when a positive button click reaches it.
		if(!dataManagerSingleton.initData(this, getApplicationContext(), _isFirstLaunch)){
			NoNetworkDialogFragment dialog = new NoNetworkDialogFragment();
			dialog.show(getSupportFragmentManager(), "NoNetwork");
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE){
			dialog.dismiss();
			DataManagerSingleton dataManagerSingleton = DataManagerSingleton.getInstance();
			if(!dataManagerSingleton.initData(this, getApplicationContext(), _isFirstLaunch)){
				NoNetworkDialogFragment dialog2 = new NoNetworkDialogFragment();
				dialog2.show(getSupportFragmentManager(), "NoNetwork");
			}
		}
	}

	private void showPubDialog(){
		if (!_showPub) {
			return;
		}
		// If the activity is finishing or its state is saved, showing is deferred through
		// _pendingPubDialog.
		if(!isFinishing() && !_isStateAlreadySaved){
			//on cree le dialog a la volee des qu'il est necessaire et qu'on est sur
			PubDialogFragment pubDial = new PubDialogFragment();
			pubDial.show(getSupportFragmentManager(), "pubDialog");
			Log.d(TAG, "pub is shown ? " + pubDial.isVisible());
			_pendingPubDialog = false;
		}
		else{
			_pendingPubDialog = true;
		}

	}

	//callback du DataManager : definir quoi faire suivant la methode appelee
	@Override
	public void onWSCallCompleted(Object result, String method){
		if(method.equals("fetchFlights") && result != null){
			// A null result leaves the bit clear, so processState never passes and the loading
			// dialog stays. The action-bar view may still be null here; onCreateOptionsMenu hands
			// it to the manager later.
			_launchState = _launchState | FLIGHTS_INIT;
			NiceAirportApplication app = (NiceAirportApplication)this.getApplication();
			app.initializeFollowedFlightsManager(PREFS_FOLLOWED_FLIGHTS, this, _menuFollowedFlightsview, _actionBarFollowedFlightsView);
			updateProgress(50);
			processState();
		}
		else if(method.equals("fetchTokenAndInit2")){
			// The bit is set whatever the result; only a true result shows the pub dialog.
			_launchState = _launchState | PUB_INIT;
			if((Boolean)result){
				showPubDialog();
			}
			// The first launch passes 20 here and 20 more when the tutorial starts; other launches
			// pass 40 here.
			updateProgress(_isFirstLaunch?20:40);
			processState();
		}
		else if(method.equals("fetchTokenAndInit4")){
			_launchState = _launchState | TUTO_INIT;
			// The tutorial starts only on a first launch with a true result, but the bit is set in
			// every case.
			if(_isFirstLaunch && (Boolean)result){
				updateProgress(20);
				Intent intent = new Intent(NiceAirportActivity.this, TutorialActivity.class);
				intent.putExtra("Launching", true);
				startActivity(intent);
			}
			processState();
		}
	}

	private void processState(){
		// Example: a normal launch with flights (1) and pub (2) gives 3, and 3 & READY == READY
		// passes. A first launch also needs 4: 7 & 7 == 7.
		if(_loadingDialog != null && !_isStateAlreadySaved && ((_isFirstLaunch &&
				(_launchState & READY_FIRST_LAUNCH) == READY_FIRST_LAUNCH) || (!_isFirstLaunch && (_launchState & READY) == READY) )){
			//si l'activite n'a pas recue une messge du type onSaveInstanceState
			initializeCrisisHeader();
			fillContentView();
			_loadingDialog.dismiss();
			_loadingDialog = null;
			// _launchState becomes 8, and the null _loadingDialog stops later calls from running
			// this block again.
			_launchState = CONTENT_DISPLAYED;
		}
	}

	private void updateProgress(int increment){
		// After the content is shown the dialog is null, so late callbacks change no progress.
		if(_loadingDialog != null){
			_loadingDialog.updateProgress(increment);
		}
	}
}
