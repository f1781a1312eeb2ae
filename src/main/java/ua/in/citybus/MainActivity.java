/*
 * Hosts the app's main screen: a navigation drawer and one fragment container whose page is chosen
 * by a numeric id (1 tracking map, 2 routes, 3 search, 5 stops). Launch intents, notification taps
 * and drawer items all lead to showPage, which reuses the fragment found by its tag or creates
 * one, then replaces the container and adds the switch to the back stack. Each page reports itself
 * through setCurrentPage when it starts, and that shared currentPage drives back-press handling
 * and the ad-block reaction. onCreate sets up the drawer and fragment manager first, handles the
 * intent only on a fresh start, and then starts remote config, ads and analytics.
 */
package ua.in.citybus;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProviders;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;


import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Iterator;
import java.util.Locale;

import ua.in.citybus.tutorial.AdBlockMonitor;
import ua.in.citybus.data.DbCorrector;
import ua.in.citybus.dialogs.AboutDialogFragment;
import ua.in.citybus.dialogs.BaseDialogFragment;
import ua.in.citybus.dialogs.InfoDialogFragment;
import ua.in.citybus.dialogs.LikeDialogFragment;
import ua.in.citybus.d.FavRoutesSaveDialogFragment;
import ua.in.citybus.d.FavouritesDialogFragment;
import ua.in.citybus.feedback.FeedbackActivity;
import ua.in.citybus.routes.RoutesFragment;
import ua.in.citybus.routes.RoutesSelectDialog;
import ua.in.citybus.search.SearchFragment;
import ua.in.citybus.j.StopsFragment;
import ua.in.citybus.tracking.TrackingMapFragment;
import ua.in.citybus.tracking.TrackingStateViewModel;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.BottomAdController;
import ua.in.citybus.util.LocaleHelper;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;
import ua.in.citybus.preferences.PrefsActivity;
import ua.in.citybus.sumy.R;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
	private FragmentManager fragmentManager;
	private DrawerLayout drawerLayout;
	private int currentPage;
	private BottomAdController purchaseManager;
	/**
	 * Holds the purchase-query subscription so onDestroy can clear it.
	 */
	private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
	/**
	 * Time in ms of the last back press on the map page. Starting at 0 makes the first press only
	 * show the quit toast.
	 */
	private long lastBackPressTime = 0;
	private AdBlockMonitor adBlockMonitor;
	private View favouritesView;
	// One corrector for the activity, so its in-progress flag keeps a second check from starting another run.
	private DbCorrector dbCorrector = new DbCorrector();

	/**
	 * Routes an incoming intent. A page_id extra opens that page, plus the favourites dialog if a
	 * dialog key is present, and returns. A title and message pair logs the open and shows an info
	 * dialog, then falls through to page 1, as an intent without extras also does.
	 */
	private void handleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();

		if(extras != null)
		{
			if(extras.containsKey("page_id"))
			{
				// page_id may arrive as an int or as a string, since notification data is put in
				// as strings, so it is turned into text before parsing. A non-numeric value throws
				// NumberFormatException.
				showPage(Integer.parseInt(String.valueOf(extras.get("page_id"))));

				if(extras.containsKey("dialog"))
					showFavouritesDialog();

				return;
			}
			else if(extras.containsKey("title") && extras.containsKey("message"))
			{
				FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("notification_opened", null);

				InfoDialogFragment dialogFragment = new InfoDialogFragment();
				// The incoming extras themselves become the dialog's arguments, with the icon
				// added.
				extras.putInt("resource_icon", R.drawable.ic_info);
				dialogFragment.setArguments(extras);

				// Showing a dialog after state is saved would throw, so the dialog is skipped
				// instead.
				if(!fragmentManager.isStateSaved())
					dialogFragment.show(fragmentManager, "info_dialog");
			}
		}

		showPage(1);
	}

	/**
	 * Does nothing while the activity is finishing or its state is saved, because a commit then
	 * would throw. A fragment already registered under the tag is reused; otherwise one is built
	 * through its no-arg constructor. If construction fails, the error is printed and no page is
	 * shown.
	 */
	private void showFragment(Class<? extends Fragment> fragmentClass, String tag)
	{
		if(!isFinishing() && (fragmentManager != null && !fragmentManager.isStateSaved()))
		{
			Fragment fragment = fragmentManager.findFragmentByTag(tag);

			if(fragment == null)
				try {fragment = fragmentClass.newInstance();} catch(Exception e) {e.printStackTrace();}

			if(fragment != null)
			{
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, fragment, tag);
				// Every switch is pushed under its tag; onBackPressed reads the stack count to
				// decide when to return to the map.
				fragmentTransaction.addToBackStack(tag);
				fragmentTransaction.commit();
			}
		}
	}

	/**
	 * Either shows the like dialog, when it is enabled and its period has passed, or stops the
	 * tracking fragment's bus manager and finishes. The like-dialog branch leaves the activity
	 * running.
	 */
	private void exitApp()
	{
		if(AppConfig.isLikeDialogEnabled() && Prefs.shouldShowLikeDialog(AppConfig.getLikeDialogShowPeriodMillis()))
		{
			if(!fragmentManager.isStateSaved())
				(new LikeDialogFragment()).show(fragmentManager, "like_dialog");
		}
		else
		{
			TrackingMapFragment tracking = (TrackingMapFragment) fragmentManager.findFragmentByTag("tracking_fragment");
			if(tracking != null) tracking.getBusManager().stop();
			finish();
		}
	}

	/**
	 * The favourites item has its own action view; tapping it opens the save dialog anchored to
	 * that view. Tapping the item row opens the favourites list through onNavigationItemSelected.
	 * The subscriptions item stays hidden unless config enables it.
	 */
	private void initDrawer()
	{
		drawerLayout = findViewById(R.id.drawer_layout);
		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		favouritesView = navigationView.getMenu().findItem(R.id.nav_favourites).getActionView();
		favouritesView.setOnClickListener(view -> showFavouritesSaveDialog(favouritesView));
		navigationView.getMenu().findItem(R.id.nav_subscriptions).setVisible(AppConfig.isSubscriptionsEnabled());
	}

	private void initServices()
	{
		FirebaseRemoteConfig remoteConfig = CityBusApplication.getInstance().getRemoteConfig();

		// cache expiration in seconds
		remoteConfig.fetch(remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0L : 3600L).addOnSuccessListener(
			task -> {
				// Values are activated and applied only after a successful fetch, so a failed
				// fetch keeps the values already in use.
				remoteConfig.activateFetched();
				CityBusApplication.getInstance().applyRemoteConfig();
			});

		if(AppConfig.isAdBottomBannerEnabled())
		{
			// The controller exists only when the bottom banner is enabled. With subscriptions
			// enabled, ads start only if no verified purchase remains or if the query fails.
			purchaseManager = new BottomAdController(this);

			// Replaces the global RxJava error handler, so errors that reach no subscriber are
			// logged instead of crashing the app.
			io.reactivex.plugins.RxJavaPlugins.setErrorHandler(e -> Log.d("mylogs", "Default RX error handler: " + e));

			if(AppConfig.isSubscriptionsEnabled())
			{
				disposables.add(
					purchaseManager.queryPurchases().subscribe(
						purchases -> {
							// Purchases that fail the signature check are removed in place, so the
							// size check below counts only verified ones. Example: of two
							// purchases with one failing, one remains and ads stay off.
							for(Iterator<Purchase> iterator = purchases.iterator(); iterator.hasNext(); )
							{
								Purchase purchase = iterator.next();

								if(!BottomAdController.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature()))
									iterator.remove();
							}

							if(purchases.size() == 0)
								purchaseManager.startAds();
						},
						throwable -> purchaseManager.startAds()));
			}
			else
				purchaseManager.startAds();
		}

		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getApplicationContext());
		analytics.setUserProperty("last_opened_date", Utils.formatDate("dd.MM.yy HH:mm", 0L));
		analytics.setUserProperty("app_version", String.valueOf(120));
	}

	/**
	 * Prefs decides whether the broadcast id is due. The timeout is recorded through
	 * scheduleBroadcast only when the dialog was actually shown, so a show skipped for saved state
	 * leaves the broadcast pending for the next call.
	 */
	private void showStartupDialog()
	{
		InfoDialogFragment dialogFragment = new InfoDialogFragment();
		Bundle broadcastMessage = AppConfig.getBroadcastMessage();

		if(broadcastMessage == null)
			return;

		int id = broadcastMessage.getInt("id");

		if(Prefs.isBroadcastNew(id))
		{
			broadcastMessage.putInt("resource_icon", R.drawable.ic_info);
			dialogFragment.setArguments(broadcastMessage);

			if(fragmentManager != null && !fragmentManager.isStateSaved())
			{
				dialogFragment.show(fragmentManager, "info_dialog");
				Prefs.scheduleBroadcast(id, broadcastMessage.getInt("timeout"));
			}
		}
	}

	private void showFavouritesDialog()
	{
		if(!fragmentManager.isStateSaved())
		{
			FavouritesDialogFragment favDialogFragment = new FavouritesDialogFragment();
			favDialogFragment.show(fragmentManager, "favourites_dialog");
		}
	}

	private void showRoutesSelectDialog()
	{
		if(!fragmentManager.isStateSaved())
		{
			RoutesSelectDialog routesSelectDialog = new RoutesSelectDialog();
			routesSelectDialog.show(fragmentManager, "routes_select_dialog");
		}
	}

	private void onUpdateDialogDismissed()
	{
		// A newer database version brings the upgrade, which also moves the mapping; otherwise a
		// newer mapping alone corrects the routes' tracker ids.
		long dbVersion = AppConfig.getDbVersion();
		long mappingVersion = AppConfig.getMappingVersion();

		// No upgrade or correction starts unless Prefs allows a connection for this context.
		if(!Prefs.isConnectionAllowed(this))
			return;
		if(dbVersion > Prefs.getDbVersion())
			dbCorrector.applyUpgrade(Prefs.getDbVersion(), dbVersion, result -> {});
		else if(mappingVersion > Prefs.getDbMapping())
			dbCorrector.correctRouteCounts(mappingVersion);
	}

	public View getFavouritesView()
	{
		return favouritesView;
	}

	/**
	 * Called when a banner has loaded. No placeholder is shown while an ad loads, so there is
	 * nothing to hide.
	 */
	public void setAdLoading(boolean isLoading)
	{

	}

	public void setCurrentPage(int currentPage)
	{
		this.currentPage = currentPage;
	}

	/**
	 * Changes the map only when page 1 is current and the container holds the tracking map,
	 * turning following on or off with the ad-block state. The analytics event is logged on any
	 * page.
	 */
	public void onAdBlockChanged(boolean hasAdBlock)
	{
		if(currentPage == 1 && fragmentManager != null)
		{
			Fragment container = fragmentManager.findFragmentById(R.id.fragment_container);

			if(container instanceof TrackingMapFragment)
			{
				((TrackingMapFragment) container).setFollowingEnabled(hasAdBlock);
			}
		}

		if(hasAdBlock)
			FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ad_blocked", null);
	}

	/**
	 * Maps each drawer item to a page, screen or dialog. Every branch, unknown ids included,
	 * closes the drawer and reports the selection as handled.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		switch(id)
		{
			case R.id.nav_routes:
				showPage(2);
				break;

			case R.id.nav_search:
				showPage(3);
				break;

			case R.id.nav_stops:
				showPage(5);
				break;

			case R.id.nav_preferences:
				startActivity(new Intent(this, PrefsActivity.class));
				break;

			case R.id.nav_subscriptions:
				Intent subscriptionsIntent = new Intent(this, SubscriptionsActivity.class);
				// Caller 1 makes SubscriptionsActivity come back to this screen with CLEAR_TOP
				// after a purchase.
				subscriptionsIntent.putExtra("caller", 1);
				startActivity(subscriptionsIntent);
				break;

			case R.id.nav_about:
				if(!fragmentManager.isStateSaved())
				{
					AboutDialogFragment aboutDialogFragment = new AboutDialogFragment();
					aboutDialogFragment.show(fragmentManager, "about_dialog");
				}
				break;

			case R.id.nav_favourites:
				showFavouritesDialog();
				break;

			case R.id.nav_share:
				shareApp();
				break;

			case R.id.nav_feedback:
				startActivity(new Intent(this, FeedbackActivity.class));
				break;

			case R.id.nav_exit:
				exitApp();
				break;

			default:
				break;
		}

		drawerLayout.closeDrawer(Gravity.START);
		return true;
	}

	/**
	 * The stored language wraps the context before the activity is attached, so resources load in
	 * that locale. The value "default" keeps the system context unwrapped.
	 */
	@Override
	protected void attachBaseContext(Context newBase)
	{
		String language = Prefs.getAppLanguage();
		Context wrappedContext = language.equals("default") ? newBase : LocaleHelper.applyLocale(newBase, new Locale(language));
		super.attachBaseContext(wrappedContext);
	}

	public DrawerLayout getDrawerLayout()
	{
		return drawerLayout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme has to be set before super.onCreate and setContentView for the window to use
		// it.
		setTheme(R.style.AppTheme_NoActionBar_Translucent);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		MapsInitializer.initialize(getApplicationContext());

		if(Prefs.isKeepScreenOn())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initDrawer();

		// Assigned before showStartupDialog, the ad-block callback and handleIntent, all of which
		// use it.
		fragmentManager = getSupportFragmentManager();

		showStartupDialog();

		// The monitor's callback clears skipAnimation on the tracking map's view model, if that
		// fragment exists, and then opens the route selection dialog.
		adBlockMonitor = new AdBlockMonitor(this, () -> {
			Fragment trackingFragmentContainer = fragmentManager.findFragmentByTag("tracking_fragment");

			if(trackingFragmentContainer instanceof TrackingMapFragment)
			{
				TrackingStateViewModel trackingState = ViewModelProviders.of(trackingFragmentContainer)
					.get(TrackingStateViewModel.class);

				trackingState.skipAnimation = false;
			}

			showRoutesSelectDialog();
		});

		// On recreation the fragment manager restores the page fragment itself, so only the saved
		// page id is read back. Handling the intent again would commit another transaction.
		if(savedInstanceState == null)
		{
			handleIntent(getIntent());
		}
		else
		{
			currentPage = savedInstanceState.getInt("current_page");
		}

		initServices();
	}

	/**
	 * Ids without a case, such as 4, are ignored and leave the current page in place.
	 */
	public void showPage(int pageId)
	{
		Class<? extends Fragment> fragmentClass;
		String tag;

		switch(pageId)
		{
			case 1:
				fragmentClass = TrackingMapFragment.class;
				tag = "tracking_fragment";
				break;

			case 2:
				fragmentClass = RoutesFragment.class;
				tag = "routes_fragment";
				break;

			case 3:
				fragmentClass = SearchFragment.class;
				tag = "search_fragment";
				break;

			case 5:
				fragmentClass = StopsFragment.class;
				tag = "stops_fragment";
				break;

			default:
				return;
		}

		showFragment(fragmentClass, tag);
	}

	public void setDrawerOpen(boolean isOpen)
	{
		if(isOpen)
			drawerLayout.openDrawer(Gravity.START);
		else
			drawerLayout.closeDrawer(Gravity.START);
	}

	public AdBlockMonitor getAdBlockMonitor()
	{
		return adBlockMonitor;
	}

	public void shareApp()
	{
		try
		{
			FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("share", null);

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType(getString(R.string.share_intent_type));
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(), getString(R.string.share_text_formatter), "ua.in.citybus.sumy"));
			startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
		}
		catch(Exception e) {}
	}

	/**
	 * On the first check no update method is stored, so the user picks one in a single-choice
	 * dialog. Any dismissal, with or without OK, continues into the version check, but only OK
	 * saves the choice. Later checks go straight to the version check.
	 */
	public void checkDatabaseUpdate()
	{
		if(!Prefs.hasDbUpdateMethod())
		{
			// index of the preselected update method
			final int[] selectedDbUpdateMethod = {2};

			// The one-element array lets the list listener store the picked index, since a lambda
			// cannot reassign a captured local.
			Dialog dialog = (new AlertDialog.Builder(this))
				.setTitle(R.string.preferences_db_update)
				.setIcon(R.drawable.ic_new_releases)
				.setPositiveButton(R.string.dialog_button_ok, (dialog1, which) -> Prefs.setDbUpdateMethod(selectedDbUpdateMethod[0]))
				.setSingleChoiceItems(R.array.db_update_names, selectedDbUpdateMethod[0], (dialog12, which) -> selectedDbUpdateMethod[0] = which)
				.create();

			// The positive button's handler runs before the dialog dismisses, so the chosen method
			// is stored before the version check.
			dialog.setOnDismissListener(click -> onUpdateDialogDismissed());
			dialog.show();
		}
		else
		{
			onUpdateDialogDismissed();
		}
	}

	/**
	 * Checks run in this order. An open drawer closes first. An empty container, a blocked page or
	 * the ad-block monitor can swallow the press. Then, with one stack entry on a page other than
	 * the map, the map is shown. On the map, a second press within 3.5 s exits. Any other case
	 * pops the stack normally.
	 */
	@Override
	public void onBackPressed()
	{
		if(drawerLayout.isDrawerOpen(Gravity.START))
		{
			drawerLayout.closeDrawer(Gravity.START);
		}
		else
		{
			// Every fragment placed in the container must extend MainPageFragment for this cast.
			MainPageFragment mainPageFragment = (MainPageFragment) fragmentManager.findFragmentById(R.id.fragment_container);
			if(mainPageFragment == null || mainPageFragment.isPageBlocked())
				return;

			if(!AdBlockMonitor.canGoBack())
				return;

			int fragmentCount = fragmentManager.getBackStackEntryCount();
			// Example: on the routes page with one stack entry, back opens the map instead of
			// popping the only entry and emptying the container.
			if(fragmentCount == 1 && currentPage != 1)
			{
				showPage(1);
			}
			else if(currentPage == 1)
			{
				// Example: presses at 10000 and 12000 ms are 2000 ms apart, under 3500, so the
				// second one exits. A gap of 4000 ms only shows the toast again and restarts the
				// window.
				long backPressTime = System.currentTimeMillis();

				// a second press within 3.5 s exits
				if(backPressTime - lastBackPressTime < 3500)
				{
					exitApp();
				}
				else
				{
					Toast.makeText(this, R.string.nav_quit_message, Toast.LENGTH_LONG).show();
					lastBackPressTime = backPressTime;
				}
			}
			else
			{
				super.onBackPressed();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	protected void onDestroy()
	{
		// The ad controller exists only when the banner was enabled. Clearing both disposable sets
		// disposes their subscriptions before the activity is gone.
		if(purchaseManager != null)
			purchaseManager.destroyAd();

		disposables.clear();
		adBlockMonitor.clearDisposables();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// With a single-top launch, a notification tap arrives here instead of creating a new
		// activity, and is handled like a launch intent.
		handleIntent(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Read back in onCreate, because a recreated activity skips handleIntent.
		outState.putInt("current_page", currentPage);
		super.onSaveInstanceState(outState);
	}

	public void showFavouritesSaveDialog(View anchor)
	{
		// At least one route must be selected, otherwise only a toast shows. An anchor, when
		// given, is passed to the dialog through its arguments.
		if(CityBusApplication.getInstance().getSelectedRoutes().size() == 0)
		{
			Utils.showCenteredToast(this, getString(R.string.fav_no_routes), Toast.LENGTH_SHORT);
		}
		else if(!fragmentManager.isStateSaved())
		{
			FavRoutesSaveDialogFragment dialog = new FavRoutesSaveDialogFragment();

			if(anchor != null)
			{
				Bundle args = BaseDialogFragment.createAnchorArgs(anchor);
				dialog.setArguments(args);
			}

			dialog.show(fragmentManager, "fav_routes_save_dialog");
		}
	}
}
