/*
 * Hosts the app's single screen: a navigation drawer, an optional quick menu and several fragment
 * containers whose content is chosen by menu item ids. setCurrentPresentation routes each id to a
 * fragment in container, overlay_container or overlay_above_all. It uses the id as the fragment
 * tag and as the back stack name, and the back stack listener parses that name again to keep every
 * menu selection in sync. onStartUp picks first start, disclaimer or the main screen, and it runs
 * again whenever remote config changes. The quick menu slides in and out frame by frame, and
 * toasts are drawn into a static container that a handler hides after two seconds.
 */
package de.evlator.neunmonate;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Browser;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.evlator.ads.AdPrison;
import de.evlator.iol.IOLSession;
import de.evlator.neunmonate.model.Profile;
import de.evlator.neunmonate.model.RemoteAppConfig;
import de.evlator.share.ShareAdapter;
import de.evlator.share.ShareContext;
import de.evlator.share.ShareType;
import de.evlator.ui.util.ViewUtil;
import de.evlator.ui.util.WindowInsetsHelper;
import de.evlator.util.Log;

import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements NavigationFragment.NavigationDrawerCallbacks {
	/**
	 * Name of the preferences file holding the "quick_menu" flag. A missing key means the menu is
	 * shown, because onCreate defaults to true and showQuickMenu removes the key rather than
	 * writing true.
	 */
	public static final String PREFERENCES = "activity";

	private static final String TAG = "MainActivity";

	/**
	 * Permission results carrying this request code are passed on to the fragment tagged
	 * "BackupFragment" in onRequestPermissionsResult.
	 */
	static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_EXPORT_DATA = 1;
	static final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Static, and reassigned on each onCreate, so toasts go to the views of the most recently
	 * created activity. Both stay null until setContentView has run, and the toast methods return
	 * early while they are null.
	 */
	private static ViewGroup aMyToastContainer;
	private static Handler aToastHandler;
	/**
	 * Length of one quick menu slide in milliseconds. It is the divisor of animation progress and
	 * is also used when reversing a running slide.
	 */
	private static final long DEFAULT_ANIMATION_DURATION = 250L;

	/**
	 * Kept in a field so onPostResume can call the listener directly and resync the selection
	 * without a real back stack change.
	 */
	private FragmentManager.OnBackStackChangedListener aBackstackChangedListener;

	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationFragment mNavigationDrawerFragment;

	/**
	 * Becomes true once startup has reached the main screen, or when the activity is restored from
	 * saved state. After that, onStartUp returns early unless the ovy hint is still pending.
	 */
	private boolean aStartupDone;
	/**
	 * Passed to testLeave so a fragment that delays leaving can run the back handling again once
	 * leaving is confirmed.
	 */
	private Runnable aBackPressedRunnable = new Runnable() {
		@Override
		public void run() {
			onBackPressed();
		}
	};
	private View aViewMenu;
	private View aViewMenuQuick;
	private View aViewMenuTopOverview;
	private View aViewMenuTopCurve;
	private View aViewMenuTopCalendar;
	/**
	 * Set when the ovy overtake screen is presented and saved under key "a", so a recreated
	 * activity does not show it again.
	 */
	private boolean aOvyOverTakeShown;

	/**
	 * Integer.MIN_VALUE means the quick menu's original top margin has not been captured yet. The
	 * first animateQuickMenu call records it.
	 */
	private int aViewMenuQuickOrigMargin = Integer.MIN_VALUE;
	/**
	 * True while animation frames are still pending. It is cleared when progress reaches 1, or
	 * when a reversal arrives before the first frame.
	 */
	private boolean aViewMenuQuickAnimate;
	private boolean aViewMenuQuickShown = true;
	/**
	 * Uptime in milliseconds at which the current slide started. -1 means the next frame stamps
	 * the start time.
	 */
	private long aViewMenuQuickOffsetTime = -1L;
	/**
	 * Posted to the quick menu view after each frame until the animation ends.
	 */
	private Runnable aViewMenuQuickRunnable = new Runnable() {
		@Override
		public void run() {
			animateQuickMenu();
		}
	};

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back under the same key in onCreate.
		outState.putBoolean("a", aOvyOverTakeShown);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			aOvyOverTakeShown = savedInstanceState.getBoolean("a", aOvyOverTakeShown);
		}
		// The launch intent goes through onNewIntent by hand, so a "restart" extra reloads and
		// recreates, and a temperature reminder is handled the same way as for a running activity.
		AdPrison.triggerInitialize(this);
		onNewIntent(getIntent());
		// With "restart", onNewIntent has already called recreate(), so layout setup is skipped.
		// The extra is removed so the recreated instance does not loop. The "restartDone" flag set
		// there forces onStartUp on the next creation.
		if (getIntent() != null && getIntent().getBooleanExtra("restart", false)) {
			getIntent().removeExtra("restart");
			return;
		}
		setContentView(R.layout.activity_main);
		aMyToastContainer = findViewById(R.id.my_toast);
		// Bound to the main looper. Any message hides the toast, and showToast sends message 0
		// delayed by 2000 ms.
		aToastHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(final Message msg) {
				hideToast();
			}
		};
		// Small and normal screens, and an undefined size, are locked to sensor portrait. Large
		// and xlarge screens keep free rotation.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		// The quick menu exists only in some layouts. Its visibility comes from preferences.
		// Content suppress mask 8 is set only while the menu is shown, and 0 otherwise.
		if ((aViewMenuQuick = findViewById(R.id.menu_quick)) != null) {
			aViewMenuQuickShown = getSharedPreferences(PREFERENCES, MODE_PRIVATE).getBoolean("quick_menu", true);
			if (aViewMenuQuickShown) {
				aViewMenuQuick.setVisibility(View.VISIBLE);
				WindowInsetsHelper.setContentSuppressMask(8);
			} else {
				aViewMenuQuick.setVisibility(View.GONE);
				WindowInsetsHelper.setContentSuppressMask(0);
			}
		} else {
			WindowInsetsHelper.setContentSuppressMask(0);
		}

		final FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(aBackstackChangedListener = new FragmentManager.OnBackStackChangedListener() {
			// Snapshot of the saved cycle and pregnant count taken when the listener is created.
			// Each back stack change compares against it to notice a newly recorded pregnancy.
			int aTestedSaveCycle = Profile.getSavedCycle(), aTestedPregnantCount = Profile.getPregnantCount();
			@Override
			public void onBackStackChanged() {
				final FragmentManager fm = getSupportFragmentManager();
				// The top back stack entry, or null when the stack is empty.
				final FragmentManager.BackStackEntry e = fm.getBackStackEntryCount() > 0? fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1): null;
				if (e != null) {
					final String menuItemId = e.getName();

					if (menuItemId != null) {
						try {
							// Back stack names are menu ids written as decimal strings by
							// setCurrentPresentation. Names that are not numeric are ignored.
							setCurrentMenuItemSelection(Integer.parseInt(menuItemId));
						} catch (final NumberFormatException nfe) {
							// ignore
						}
					}

					// A restored entry re-triggers tracking for whichever fragment is now active.
					final Fragment fragment = AbstractFragment.getActiveFragment(getSupportFragmentManager(), false);

					if (fragment instanceof AbstractFragment) {
						((AbstractFragment) fragment).triggerTracking();
					}
				} else {
					// With an empty stack, the selection follows the main fragment's current tab,
					// or falls back to overview when the active fragment is something else.
					final Fragment fragment = AbstractFragment.getActiveFragment(getSupportFragmentManager(), false);

					if (fragment instanceof MainFragment) {
						setCurrentMenuItemSelection(((MainFragment) fragment).getCurrentTab());

						if (fm.getBackStackEntryCount() == 0) {
							((MainFragment) fragment).triggerTracking();
						}
					} else {
						setCurrentMenuItemSelection(R.id.menu_item_overview);
					}
				}
				// The pregnant count is only checked when the saved cycle changed. The dialog
				// appears only when the count grew, for example from 0 to 1 but not from 1 to 1.
				// The baseline is updated in every case, including when the count drops.
				final int currentSaveCycle = Profile.getSavedCycle();
				if (currentSaveCycle != aTestedSaveCycle) {
					aTestedSaveCycle = currentSaveCycle;
					final int currentPregnantCount = Profile.getPregnantCount();
					if (currentPregnantCount > aTestedPregnantCount) {
						final View inflatedView;
						final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
							.setView(inflatedView = View.inflate(MainActivity.this, R.layout.dialog_pregnant, null))
							.create();
						inflatedView.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}
					aTestedPregnantCount = currentPregnantCount;
					Profile.getPregnantCount();
				}
			}
		});

		if (aViewMenuTopOverview != null) {
			aViewMenuTopOverview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					setCurrentPresentation(R.id.menu_item_overview, true, true);
				}
			});
		}
		if (aViewMenuTopCurve != null) {
			aViewMenuTopCurve.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					setCurrentPresentation(R.id.menu_item_curve, true, true);
				}
			});
		}
		if (aViewMenuTopCalendar != null) {
			aViewMenuTopCalendar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					setCurrentPresentation(R.id.menu_item_calendar, true, true);
				}
			});
		}

		// The drawer fragment is declared in the layout. It is set up below, and later code calls
		// it without a null check.
		mNavigationDrawerFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

		// Cancels the padding of the background drawable with negative margins. For example, a
		// left padding of 12 px gives leftMargin -12, so the view grows outward by the padding on
		// each side.
		final View mainLayout = findViewById(R.id.main_layout);
		if (mainLayout != null) {
			final Drawable mainLayoutBackground = mainLayout.getBackground();
			if (mainLayoutBackground != null) {
				final Rect paddings = new Rect();
				mainLayoutBackground.getPadding(paddings);
				final ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();
				if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
					final ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) layoutParams;
					margins.leftMargin = -paddings.left;
					margins.topMargin = -paddings.top;
					margins.rightMargin = -paddings.right;
					margins.bottomMargin = -paddings.bottom;
				}
			}
		}

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		// A restore without "restartDone" counts as startup already done, and the prompts are
		// skipped. A fresh start or a restart clears the flag and runs onStartUp.
		if (savedInstanceState != null && (getIntent() == null || !getIntent().getBooleanExtra("restartDone", false))) {
			aStartupDone = true;
		} else {
			if (getIntent() != null) {
				getIntent().removeExtra("restartDone");
			}

			onStartUp();
		}
	}

	@Override protected void onStart()
	{
		super.onStart();

		// The observer is registered only between onStart and onStop. A fetch that changes the
		// config calls aObserver, which may run onStartUp again.
		RemoteAppConfig.sObservable.registerObserver(aObserver);
		RemoteAppConfig.fetchConfigIfAvailable();
	}

	@Override protected void onStop()
	{
		RemoteAppConfig.sObservable.unregisterObserver(aObserver);
		super.onStop();
	}

	/**
	 * May run several times, from onCreate and from the config observer. The guard below lets it
	 * continue after startup only in one case: config is loaded, the ovy hint is wanted and has
	 * not been shown yet. In that case it reaches startOvyOvertake.
	 */
	protected void onStartUp()
	{
		final boolean remoteConfigFetched = RemoteAppConfig.getInstance().isRemoteDataLoaded();
		final boolean showOvyOverTake = RemoteAppConfig.getInstance().showOvyHint();

		if (aStartupDone && (!remoteConfigFetched || !showOvyOverTake || aOvyOverTakeShown)) {
			return;
		}

		final SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
		// Missing cycle length or last menstruation start leads to first start. Otherwise an
		// unaccepted disclaimer comes first. Only when both pass is the main screen shown.
		if (Profile.getGlobalCycleLength() == 0 || Profile.getLastMenstruationStart(null) == null) {
			// first start
			setCurrentPresentation(R.id.menu_item_first_start, false);
		} else if (!prefs.getBoolean("disclaimer", false)) {
			setCurrentPresentation(R.id.menu_item_disclaimer, false);
		} else {
			aStartupDone = true;
			Profile.getInstance().updateLastUserCreatedCycleLength(true);
			// Overlays from an earlier first start or disclaimer are hidden before the main
			// fragment is shown.
			AbstractFragment.hideActiveOverlayFragments(getSupportFragmentManager(), true);
			setCurrentPresentation(MainFragment.DEFAULT_ID, false);
			// Without remote config, the remaining prompts wait. The observer calls onStartUp
			// again once config loads.
			if (!remoteConfigFetched) {
				return;
			} else if (showOvyOverTake) {
				if (!aOvyOverTakeShown) {
					startOvyOvertake();
				}
			} else if (!testIntent(getIntent(), true)) {
				if (!prefs.getBoolean("introduction", false)) {
					// Uses the current thread's looper, which is the main thread here. The
					// question appears 200 ms later.
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(MainActivity.this)
								.setTitle("Wollen Sie eine Einführung in die App ansehen?")
								.setPositiveButton("Ja", (dialog, which) -> {
								// The "introduction" flag is written for either answer, so the
								// question is asked only once.
								prefs.edit().putBoolean("introduction", true).apply();
								setCurrentPresentation(R.id.menu_item_help, true, false);
							})
								.setNegativeButton("Nein", (dialog, which) -> prefs.edit().putBoolean("introduction", true).apply())
								.show();
						}
					}, 200L);
				} else if (RememberHelper.shouldNotifyFertility(this) && RememberHelper.getRememberWhatsAppEnabled(this)) {
					final View inflatedView;
					final AlertDialog fertileDialog = new AlertDialog.Builder(this)
						.setView(inflatedView = View.inflate(this, R.layout.dialog_fertile, null))
						.create();
					// The "never" button turns off both the WhatsApp reminder and the fertility
					// notice.
					inflatedView.findViewById(R.id.never).setOnClickListener((View view) -> {
								RememberHelper.setRememberWhatsAppEnabled(this, false);
								RememberHelper.setFertilityNoticeEnabled(this, false);
								fertileDialog.dismiss();
					});
					// The "no" button only marks this fertility notice as seen.
					inflatedView.findViewById(R.id.no).setOnClickListener((View view) -> {
								RememberHelper.markFertilityNoticed(this);
								fertileDialog.dismiss();
					});
					// The "yes" button opens the WhatsApp share flow.
					inflatedView.findViewById(R.id.yes).setOnClickListener((View view) -> {
								shareFertility();
								fertileDialog.dismiss();
					});
					fertileDialog.show();
				}
			}
		}
	}

	private void startOvyOvertake()
	{
		// Guards against a missing config instance and against presenting the overtake twice.
		if ((RemoteAppConfig.getInstance() != null ? RemoteAppConfig.getInstance().showOvyHint() : false) && !aOvyOverTakeShown) {
			aOvyOverTakeShown = true;
			setCurrentPresentation(R.id.menu_item_ovy_overtake, true);
		}
	}

	@SuppressWarnings("UnusedParameters")
	public void onHomeClicked(final View v) {
		setCurrentPresentation(R.id.menu_item_overview, true);
	}

	@SuppressWarnings("UnusedParameters")
	public void onMenuItemClicked(final View v) {
		// The clicked view's id is used as the menu id. setCurrentMenuItemSelection also compares
		// quick menu TextView ids with menu ids, so those ids must match the menu item ids.
		setCurrentPresentation(v.getId(), true);
	}

	@Override
	public void onNavigationDrawerItemSelected(int number) {
		setCurrentPresentation(number, true);
	}

	@SuppressWarnings("UnusedParameters")
	public void onNavClicked(final View v) {
		mNavigationDrawerFragment.toggleDrawer();
	}

	/**
	 * Marks the same id as selected in the drawer, among the quick menu text views and on the top
	 * buttons. All other entries are deselected.
	 */
	private void setCurrentMenuItemSelection(final int menuItemId) {
		if (mNavigationDrawerFragment != null) {
			mNavigationDrawerFragment.selectItemById(menuItemId);
		}

		for (final TextView t : ViewUtil.findViewsByClass(aViewMenuQuick, TextView.class)) {
			t.setSelected(t.getId() == menuItemId);
		}
		if (aViewMenuTopOverview != null) {
			aViewMenuTopOverview.setSelected(menuItemId == R.id.menu_item_overview);
		}
		if (aViewMenuTopCurve != null) {
			aViewMenuTopCurve.setSelected(menuItemId == R.id.menu_item_curve);
		}
		if (aViewMenuTopCalendar != null) {
			aViewMenuTopCalendar.setSelected(menuItemId == R.id.menu_item_calendar);
		}
	}

	@SuppressWarnings("SameParameterValue")
	public void setCurrentPresentation(final int menuItemId, final boolean allowBackstack) {
		setCurrentPresentation(menuItemId, allowBackstack, allowBackstack);
	}

	public void setCurrentPresentation(final int menuItemId, final boolean allowBackstack, final boolean allowAnimate) {
		// The toggle id flips the quick menu without touching fragments or the selection.
		if (menuItemId == R.id.menu_item_toggle_quick_menu) {
			toggleQuickMenu();
		} else {
			final FragmentManager fm = getSupportFragmentManager();
			// A commit after state is saved would throw an IllegalStateException, so the request
			// is dropped.
			if (fm == null || fm.isStateSaved()) {
				return;
			}
			final List<Fragment> fragments = fm.getFragments();

			// Walks from the end and removes each top overlay. When the list is null the start
			// value -1 skips the loop. A fragment may veto leaving; it gets a runnable that
			// repeats this exact call, and this call returns.
			for (int i = (fragments != null ? fragments.size() : -1); --i >= 0; ) {
				final Fragment fragment = fragments.get(i);
				if (fragment == null || fragment.getId() != R.id.overlay_top || fragment.isRemoving()) {
					continue;
				}
				if (!(fragment instanceof AbstractFragment)) {
					continue;
				}
				if (!((AbstractFragment) fragment).testLeave(new Runnable() {
					@Override
					public void run() {
						setCurrentPresentation(menuItemId, allowBackstack, allowAnimate);
					}
				})) {
					// abort
					return;
				}
				fm.beginTransaction().remove(fragment).commit();
			}
			// id used as tag, back stack name and selection; becomes the main id when a new main fragment is created
			int presentationId = menuItemId;
			// Reuses a fragment already tagged with this id, but only if it is not visible. A
			// visible one is treated as absent, so the branches below decide what to do.
			Fragment overlayFragment = fm.findFragmentByTag(Integer.toString(menuItemId));
			if (overlayFragment != null && overlayFragment.isVisible()) {
				overlayFragment = null;
			}
			if (overlayFragment == null) {
				// The ovy overtake is added above everything, with a back stack entry, unless it
				// is already the active overlay. It returns without changing the selection.
				if (menuItemId == R.id.menu_item_ovy_overtake) {
					// special fragment hack
					if (!(AbstractFragment.getActiveFragment(fm, true) instanceof OvyOvertakeFragment)) {
						AbstractFragment.hideActiveOverlayFragments(fm, true);

						final OvyOvertakeFragment f = OvyOvertakeFragment.newInstance();
						// Closing the overtake shows one message dialog whose Ok button does
						// nothing more.
						f.setCloseListener(() -> new AlertDialog.Builder(this).setMessage(getString(R.string.ovy_overtake_07))
								.setPositiveButton("Ok", (dialog, which) -> {
								})
								.show());

						fm.beginTransaction()
								.add(R.id.overlay_above_all, f)
								.addToBackStack(Integer.toString(menuItemId))
								.commit();
					}
					mNavigationDrawerFragment.closeNavDrawer();

					return;
				} else if (menuItemId == R.id.menu_item_first_start || menuItemId == R.id.menu_item_disclaimer) {

					// First start and disclaimer replace overlay_above_all without a back stack
					// entry, so Back cannot skip them. The selection is left unchanged.
					Fragment f = null;

					switch (menuItemId) {
						case R.id.menu_item_first_start:
							f = new FirstStartFragment();
							break;
						case R.id.menu_item_disclaimer:
							f = new DisclaimerFragment();
							break;
					}

					final FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

					tx.replace(R.id.overlay_above_all, f, Integer.toString(menuItemId)).commit();

					return;
				} else if (menuItemId == R.id.menu_item_overview || menuItemId == R.id.menu_item_curve || menuItemId == R.id.menu_item_calendar) {
					// Cases for the three main tabs. If a visible main fragment exists, only its
					// tab changes. A main fragment found by tag also pops every overlay. Otherwise
					// a new main fragment is created and tagged with the main id instead of the
					// tab id.
					Fragment fragment = fm.findFragmentByTag(Integer.toString(R.id.menu_item_main));
					if (fragment == null) {
						fragment = AbstractFragment.getActiveFragment(fm, false);
						if (fragment instanceof MainFragment && !fragment.isHidden()) {
							// propagate the current tab
							((MainFragment) fragment).setCurrentTab(menuItemId);
							overlayFragment = fragment;
						} else {
							overlayFragment = MainFragment.newInstance(menuItemId);
							presentationId = R.id.menu_item_main;
						}
					} else if (fragment instanceof MainFragment && !fragment.isHidden() && !fragment.isRemoving()) {
						((MainFragment) fragment).setCurrentTab(menuItemId);
						// Pops one entry at a time until no overlay is active, so the main
						// fragment's tab change becomes visible.
						while (AbstractFragment.getActiveFragment(fm, true) != null) {
							fm.popBackStackImmediate();
						}
					} else {
						overlayFragment = MainFragment.newInstance(menuItemId);
						presentationId = R.id.menu_item_main;
					}
				} else if (menuItemId == R.id.menu_item_advertorial) {
					// The overlay_container screens toggle. Picking the same item while its
					// fragment is active pops it, and otherwise it is added with a back stack
					// entry. The drawer closes in both cases.
					if (AbstractFragment.getActiveFragment(fm, true) instanceof AdvertorialFragment) {
						fm.popBackStack();
					} else {
						fm.beginTransaction()
								.add(R.id.overlay_container, new AdvertorialFragment())
								.addToBackStack(Integer.toString(menuItemId))
								.commit();
					}

					mNavigationDrawerFragment.closeNavDrawer();

					return;
				} else if (menuItemId == R.id.menu_item_imprint) {
					if (AbstractFragment.getActiveFragment(fm, true) instanceof ImprintFragment) {
						fm.popBackStack();
					} else {
						fm.beginTransaction()
								.add(R.id.overlay_container, new ImprintFragment())
								.addToBackStack(Integer.toString(menuItemId))
								.commit();
					}

					mNavigationDrawerFragment.closeNavDrawer();

					return;
				} else if (menuItemId == R.id.menu_item_privacy) {
					if (AbstractFragment.getActiveFragment(fm, true) instanceof PrivacyFragment) {
						fm.popBackStack();
					} else {
						fm.beginTransaction()
								.add(R.id.overlay_container, new PrivacyFragment())
								.addToBackStack(Integer.toString(menuItemId))
								.commit();
					}

					mNavigationDrawerFragment.closeNavDrawer();

					return;
				} else if (menuItemId == R.id.menu_item_contact) {
					// Contact opens the mail composer through onMailToClicked. Fragments and
					// selection stay as they are.
					onMailToClicked(null, "mailto:app@support.example");
					return;
				} else if (menuItemId == R.id.menu_item_settings) {
					if (AbstractFragment.getActiveFragment(fm, true) instanceof SettingsFragment) {
						fm.popBackStack();
					} else {
						fm.beginTransaction()
								.add(R.id.overlay_container, SettingsFragment.newInstance())
								.addToBackStack(Integer.toString(menuItemId))
								.commit();
					}

					mNavigationDrawerFragment.closeNavDrawer();

					return;
				} else if (menuItemId == R.id.menu_item_remember) {
					if (AbstractFragment.getActiveFragment(fm, true) instanceof RememberFragment) {
						fm.popBackStack();
					} else {
						fm.beginTransaction()
								.add(R.id.overlay_container, new RememberFragment())
								.addToBackStack(Integer.toString(menuItemId))
								.commit();
					}

					mNavigationDrawerFragment.closeNavDrawer();

					return;
				} else if (menuItemId == R.id.menu_item_rating_info) {
					// Fullscreen info screens replace overlay_above_all. The fade and the back
					// stack entry follow the two flags.
					final FragmentTransaction tx = fm.beginTransaction();

					if (allowAnimate) {
						tx.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
					}

					tx.replace(R.id.overlay_above_all, FullscreenInfoFragment.newInstance(menuItemId), Integer.toString(menuItemId));
					if (allowBackstack) {
						tx.addToBackStack(String.valueOf(menuItemId));
					}
					tx.commit();
					return;
				} else if (menuItemId == R.id.menu_item_remember_info) {
					final FragmentTransaction tx = fm.beginTransaction();

					if (allowAnimate) {
						tx.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
					}

					tx.replace(R.id.overlay_above_all, FullscreenInfoFragment.newInstance(menuItemId), Integer.toString(menuItemId));
					if (allowBackstack) {
						tx.addToBackStack(String.valueOf(menuItemId));
					}
					tx.commit();
					return;
				} else if (menuItemId == R.id.menu_item_help) {
					final FragmentTransaction tx = fm.beginTransaction();

					if (allowAnimate) {
						tx.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
					}

					tx.replace(R.id.overlay_above_all, new HelpFragment(), Integer.toString(menuItemId));
					if (allowBackstack) {
						tx.addToBackStack(String.valueOf(menuItemId));
					}
					tx.commit();
					return;
				} else if (menuItemId == R.id.menu_item_forum || menuItemId == R.id.menu_item_hibbellist || menuItemId == R.id.menu_item_wish_for_child) {
					// External links are tracked and then opened in a browser. If no activity can
					// handle the intent, the URL loads in a WebViewFragment placed in the main
					// container below.
					final String url;
					String actionLabelAppendix;
					if (menuItemId == R.id.menu_item_forum) {
						actionLabelAppendix = "forum";
						url = getString(R.string.url_forum);
					} else if (menuItemId == R.id.menu_item_hibbellist) {
						actionLabelAppendix = "hibbelliste";
						url = getString(R.string.url_hibbellist);
					} else if (menuItemId == R.id.menu_item_wish_for_child) {
						actionLabelAppendix = "kinderwunsch";
						url = getString(R.string.url_wish_for_child);
					} else {
						actionLabelAppendix = url = null;
					}

					Application.trackEvent(this, "externalURL", actionLabelAppendix, url);
					IOLSession.logEventViewAppeared(actionLabelAppendix, url, 0);

					try {
						final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
						startActivity(intent);

						mNavigationDrawerFragment.closeNavDrawer();

						return;
					} catch (final ActivityNotFoundException anf) {
						final WebViewFragment w;

						overlayFragment = w = new WebViewFragment();
						w.init(url);
					}
				} else if (menuItemId == R.id.menu_item_cycle_list) {
					if (AbstractFragment.getActiveFragment(fm, true) instanceof CycleListFragment) {
						fm.popBackStack();
					} else {
						fm.beginTransaction()
								.add(R.id.overlay_container, new CycleListFragment())
								.addToBackStack(Integer.toString(menuItemId))
								.commit();
					}

					mNavigationDrawerFragment.closeNavDrawer();

					return;
				} else if (menuItemId == R.id.menu_item_import_export) {
					if (AbstractFragment.getActiveFragment(fm, true) instanceof BackupFragment) {
						fm.popBackStack();
					} else {
						fm.beginTransaction()
								.add(R.id.overlay_container, BackupFragment.newInstance())
								.addToBackStack(Integer.toString(menuItemId))
								.commit();
					}

					mNavigationDrawerFragment.closeNavDrawer();

					return;
				} else {
					// Any other id gets a placeholder fragment in the main container.
					overlayFragment = new PlaceholderFragment();
				}
			}

			if (overlayFragment != null) {
				// A reused fragment that is attached to a container other than the main one is
				// left alone.
				if (overlayFragment.getId() != 0 && overlayFragment.getId() != R.id.container) {
					return;
				}
				AbstractFragment.hideActiveOverlayFragments(fm);

				final FragmentTransaction tx = fm.beginTransaction();

				if (allowAnimate) {
					tx.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
				}

				// The tag is presentationId, so a newly created main fragment gets the main id and
				// the lookup by that tag finds it later.
				tx.replace(R.id.container, overlayFragment, Integer.toString(presentationId));

				if (allowBackstack) {
					tx.addToBackStack(String.valueOf(presentationId));
				}

				tx.commit();
			}

			// Only ids that reach this point update the selection. Every branch that returned
			// earlier keeps the previous selection.
			setCurrentMenuItemSelection(presentationId);
		}
	}

	public void goBackClicked(final View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// An open drawer is closed first. Otherwise the active fragment may delay leaving through
		// testLeave, which re-runs this method via aBackPressedRunnable. The default back handling
		// runs only if the fragment's own onBackPressed returns true.
		if (mNavigationDrawerFragment.isVisible() && mNavigationDrawerFragment.isDrawerOpen()) {
			mNavigationDrawerFragment.closeNavDrawer();
		} else {
			final Fragment fragment = AbstractFragment.getActiveFragment(getSupportFragmentManager(), false);

			if (fragment instanceof AbstractFragment) {
				final AbstractFragment frag = (AbstractFragment) fragment;
				if (frag.testLeave(aBackPressedRunnable)) {
					if (frag.onBackPressed()) {
						super.onBackPressed();
					}
				}
			} else {
				super.onBackPressed();
			}
		}
	}

	private boolean isNetworkUp() {
		boolean connected = false;
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (cm != null) {
			final NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				connected = ni.isConnected();
			}
		}
		return connected;
	}

	@SuppressWarnings("UnusedParameters")
	public void onCheckedChange(final CompoundButton cb, boolean on) {
		// Checked buttons get a bold typeface and unchecked ones a normal typeface, keeping the
		// current typeface family.
		cb.setTypeface(Typeface.create(cb.getTypeface(), on? Typeface.BOLD: Typeface.NORMAL));
	}

	public void onMailToClicked(final View v, final String mailTo) {
		// When the mailto has no subject, the URI is rebuilt with its remaining headers plus a
		// subject of app name and version. For example, a mailto with only a recipient becomes
		// that recipient followed by "?subject=" and the encoded name.
		final MailTo mt = MailTo.parse(mailTo);
		String actualMailTo = mailTo;
		if (mt.getSubject() == null) {
			// append our application name
			final Map<String, String> hdrs = mt.getHeaders();
			final StringBuilder b = new StringBuilder();
			b.append("mailto:");
			b.append(mt.getTo());
			b.append('?');
			// The recipient is already written after the scheme, so the "to" header is dropped to
			// avoid writing it twice.
			hdrs.remove("to");
			hdrs.put("subject", Application.getAppNameAndVersion(this));
			for (final Map.Entry<String, String> entry : hdrs.entrySet()) {
				b.append(Uri.encode(entry.getKey()));
				b.append('=');
				b.append(Uri.encode(entry.getValue()));
				b.append('&');
			}
			// Removes the trailing '&'. The subject is always put into the map, so at least one
			// pair, and so one '&', is always present.
			b.deleteCharAt(b.length() - 1);
			actualMailTo = b.toString();
		}

		// Tracking happens only after the intent starts. If no app can handle it, the error is
		// logged and a toast is shown.
		try {
			final Intent eMailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actualMailTo));
			eMailIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			startActivity(eMailIntent);

			Application.trackEvent(this, "Service", "ShowContact", "sendEmailToSupport");
			IOLSession.logEventViewAppeared("Service", "ShowContact", 0);
		} catch (final ActivityNotFoundException anf) {
			Log.e(this, anf);
			showToast("Es konnte keine passende App für den E-Mailversand gefunden.");
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The hardware menu key toggles the drawer once the drawer fragment exists.
		if (keyCode == KeyEvent.KEYCODE_MENU && mNavigationDrawerFragment != null) {
			mNavigationDrawerFragment.toggleDrawer();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void toggleQuickMenu() {
		if (aViewMenuQuickShown) {
			hideQuickMenu();
		} else {
			showQuickMenu();
		}
	}

	/**
	 * Removing the key restores the default of shown. If a hide is mid-slide, the start time is
	 * shifted so the slide reverses from its current position. Example: a hide started at t, show
	 * is called at t+100, so dt=100 and start becomes t-50. Progress is then 0.6, and the offset
	 * h*(1-0.6)=0.4h matches the hide's 0.4h.
	 */
	public void showQuickMenu() {
		if (aViewMenuQuick != null && !aViewMenuQuickShown) {
			getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().remove("quick_menu").apply();
			aViewMenuQuickShown = true;
			aViewMenuQuick.setVisibility(View.VISIBLE);
			if (aViewMenuQuickAnimate) {
				if (aViewMenuQuickOffsetTime != -1L) {
					final long dt = SystemClock.uptimeMillis() - aViewMenuQuickOffsetTime;
					aViewMenuQuickOffsetTime += dt - (DEFAULT_ANIMATION_DURATION - dt);
				} else {
					// current animation is rolled back already
					aViewMenuQuickAnimate = false;
				}
			} else {
				// A new slide starts. The -1 start time makes the first frame stamp the start.
				aViewMenuQuickAnimate = true;
				aViewMenuQuickOffsetTime = -1L;
				animateQuickMenu();
			}
		}
	}

	public void hideQuickMenu() {
		if (aViewMenuQuickShown && aViewMenuQuick != null) {
			// The mask is cleared as soon as the hide starts. A show restores it only when its
			// slide finishes.
			getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putBoolean("quick_menu", false).apply();
			WindowInsetsHelper.setContentSuppressMask(0);
			aViewMenuQuickShown = false;
			if (aViewMenuQuickAnimate) {
				if (aViewMenuQuickOffsetTime != -1L) {
					final long dt = SystemClock.uptimeMillis() - aViewMenuQuickOffsetTime;
					aViewMenuQuickOffsetTime += dt - (DEFAULT_ANIMATION_DURATION - dt);
				} else {
					// current animation is rolled back already
					aViewMenuQuick.setVisibility(View.GONE);
					aViewMenuQuickAnimate = false;
				}
			} else {
				aViewMenuQuickAnimate = true;
				aViewMenuQuickOffsetTime = -1L;
				animateQuickMenu();
			}
		}
	}

	/**
	 * Moves the menu by dt pixels: h*(1-f) while showing, shrinking to 0, and h*f while hiding,
	 * growing to h. The top margin shrinks by dt and the drawing is translated down by dt.
	 * Example: h=120, hiding at f=0.5 gives dt=60, so topMargin becomes the original minus 60 and
	 * translationY becomes 60.
	 */
	private void animateQuickMenu() {
		if (aViewMenuQuick == null) {
			return;
		}
		final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) aViewMenuQuick.getLayoutParams();
		if (aViewMenuQuickOrigMargin == Integer.MIN_VALUE) {
			aViewMenuQuickOrigMargin = params.topMargin;
		}
		if (aViewMenuQuickAnimate) {
			// Before the first layout the height is 0, so it falls back to the measured height. If
			// that is also 0, the view is measured at the parent's exact width with unbounded
			// height.
			int h = aViewMenuQuick.getHeight();
			if (h == 0) {
				h = aViewMenuQuick.getMeasuredHeight();
				if (h == 0) {
					final View parent = (View) aViewMenuQuick.getParent();

					aViewMenuQuick.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					h = aViewMenuQuick.getMeasuredHeight();
				}
			}
			final long now = SystemClock.uptimeMillis();
			if (aViewMenuQuickOffsetTime == -1L) {
				aViewMenuQuickOffsetTime = now;
			}
			float f = ((float) (now - aViewMenuQuickOffsetTime)) / DEFAULT_ANIMATION_DURATION;
			// Progress is clamped to 0..1, so late frames end exactly at the final position.
			f = Math.max(0, Math.min(1, f));
			// At the end, a shown menu gets the suppress mask back and a hidden menu is set to
			// GONE.
			if (f == 1) {
				if (aViewMenuQuickShown) {
					WindowInsetsHelper.setContentSuppressMask(8);
				} else {
					aViewMenuQuick.setVisibility(View.GONE);
				}
				aViewMenuQuickAnimate = false;
			}
			final int dt = (int) (h * (aViewMenuQuickShown? 1 - f: f));
			params.setMargins(
					params.leftMargin,
					-dt + aViewMenuQuickOrigMargin,
					params.rightMargin,
					params.bottomMargin
			);
			aViewMenuQuick.setLayoutParams(params);
			aViewMenuQuick.setTranslationY(dt);
			// Schedules the next frame only while the animation is still running.
			if (aViewMenuQuickAnimate) {
				aViewMenuQuick.post(aViewMenuQuickRunnable);
			}
		}
	}

	private void shareFertility() {
		// Without WhatsApp only a notice dialog appears. Otherwise the user writes a message that
		// is shared through WhatsApp when the send button is pressed.
		if (!ShareAdapter.isShareTypeAvailable(this, ShareType.WHATSAPP)) {
			new AlertDialog.Builder(this)
				.setMessage("WhatsApp ist nicht installiert")
				.setPositiveButton("Ok", null)
				.show();
		} else {
			final View inflatedView = View.inflate(this, R.layout.dialog_fragment_share_form, null);
			final EditText input = ViewUtil.findViewByClass(inflatedView, EditText.class);

			final ShareAdapter adapter = new ShareAdapter(this) {
				@Override
				public void onShareProgressStarted() {
				}

				@Override
				public void onShareFailed(final String error, final boolean dataLoad) {
					final TextView toast = (TextView) View.inflate(MainActivity.this, R.layout.toast, null);
					toast.setText(error != null? error: "Es ist ein Fehler beim Weiterleiten der Nachricht aufgetreten.");
					showToast(toast);
				}

				@Override
				public void onShareProgressFinished(final String message) {
					// Only a finished share marks the fertility notice as seen. A failure shows a
					// toast with the error, or a default text, and the notice stays due.
					RememberHelper.markFertilityNoticed(MainActivity.this);
				}
			};

			new AlertDialog.Builder(this).setTitle("Nachricht schreiben")
				.setMessage("WhatsApp Nachricht").setView(inflatedView).setPositiveButton("Abschicken",
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface paramDialogInterface,
						final int paramInt)
					{
						final ShareContext context =
							adapter.createShareContext(MainActivity.this, ShareType.WHATSAPP, null, input.getText().toString(), null, null, null, false);
						adapter.share(MainActivity.this, context);
					}
				}).show();
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		if (intent != null && intent.getBooleanExtra("restart", false)) {
			getIntent().putExtra("restartDone", true);
			Profile.reloadProfileData(this);
			recreate();
		} else {
			testIntent(intent, true);
		}
	}

	/**
	 * Handles a temperature reminder in two passes. The first pass posts itself 100 ms later and
	 * returns true. The second does nothing if the add data screen is already active. Otherwise it
	 * hides overlays and opens add data for today on the active fragment.
	 */
	private boolean testIntent(final Intent intent, final boolean delayed) {
		final RememberHelper.Type type = RememberHelper.Type.fromExtras(intent);

		if (type != null && type == RememberHelper.Type.Temperature) {
			if (delayed) {
				getWindow().getDecorView().postDelayed(new Runnable() {
					@Override
					public void run() {
						testIntent(intent, false);
					}
				}, 100L);
				return true;
			} else {
				final Fragment fi = AbstractFragment.getActiveFragment(getSupportFragmentManager(), true);
				if (fi instanceof AddDataTwoStepFragment) {
					return true;
				}
				if (fi != null) {
					AbstractFragment.hideActiveOverlayFragments(getSupportFragmentManager());
				}
				final Fragment fragment = AbstractFragment.getActiveFragment(getSupportFragmentManager(), false);
				if (fragment instanceof AbstractFragment) {
					((AbstractFragment) fragment).toggleAddData(java.util.Calendar.getInstance());
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * When config is loaded and the ovy hint is off, a fullscreen info is tried first. If none is
	 * shown, or the check does not apply, onStartUp runs again.
	 */
	private final DataSetObserver aObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			boolean checkFullscreenOverlay = RemoteAppConfig.getInstance().isRemoteDataLoaded() && !RemoteAppConfig.getInstance().showOvyHint();
			if (!checkFullscreenOverlay || !refreshFullscreenOverlay()) {
				onStartUp();
			}
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public void showToast(final String toastText) {
		// A null or empty text hides any current toast and cancels its pending hide.
		if (toastText == null || toastText.length() == 0) {
			showToast((View) null);
		} else {
			final View v = LayoutInflater.from(this).inflate(R.layout.toast, null);
			// Text is set only if the inflated toast root is the library TextView. Otherwise the
			// view is shown as inflated.
			if (v instanceof de.evlator.ui.TextView) {
				((de.evlator.ui.TextView) v).setText(toastText);
			}
			showToast(v);
		}
	}

	public void showToast(final View toastView) {
		if (aToastHandler == null || aMyToastContainer == null) {
			return;
		}
		// Cancels the pending hide so the new toast gets its full two seconds.
		if (aToastHandler.hasMessages(0)) {
			aToastHandler.removeCallbacksAndMessages(null);
		}
		if (aMyToastContainer.getVisibility() == View.VISIBLE) {
			aMyToastContainer.setVisibility(View.GONE);
		}
		if (toastView != null) {
			// remove old toasts
			if (aMyToastContainer.getChildCount() > 0) {
				// The container holds only one toast at a time.
				aMyToastContainer.removeAllViewsInLayout();
			}

			aMyToastContainer.addView(toastView);
			aMyToastContainer.setVisibility(View.VISIBLE);
			aToastHandler.sendEmptyMessageDelayed(0, 2000L);
		}
	}

	public void hideToast() {
		if (aMyToastContainer == null) {
			return;
		}
		if (aMyToastContainer.getVisibility() == View.VISIBLE) {
			aMyToastContainer.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending hides are dropped and the toast is hidden right away, so no toast stays on
		// screen while paused.
		if (aToastHandler != null) {
			aToastHandler.removeCallbacksAndMessages(null);
		}
		if (aMyToastContainer != null) {
			aMyToastContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		final FragmentManager fm = getSupportFragmentManager();
		if (requestCode == REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_EXPORT_DATA && fm != null) {
			// Results go only to a fragment tagged "BackupFragment". If none is found, they are
			// ignored.
			final Fragment backupFragment = fm.findFragmentByTag("BackupFragment");
			if (backupFragment != null) {
				backupFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Profile.getInstance().updateLastUserCreatedCycleLength(true);
		// Fullscreen infos are checked only once config is loaded and the ovy hint is off.
		if (RemoteAppConfig.getInstance().isRemoteDataLoaded() && !RemoteAppConfig.getInstance().showOvyHint()) {
			refreshFullscreenOverlay();
		}
	}

	private boolean refreshFullscreenOverlay() {
		// The rating info takes precedence over the remember info. The return value tells whether
		// either was shown.
		if (Application.shouldShowRatingInfo(this)) {
			setCurrentPresentation(R.id.menu_item_rating_info, true, false);
			return true;
		}
		if (Application.shouldShowRememberInfo(this)) {
			setCurrentPresentation(R.id.menu_item_remember_info, true, false);
			return true;
		}
		return false;
	}

	@Override
	protected void onPostResume() {
		// Tracking is blocked while super.onPostResume resumes fragments. The listener call
		// afterward then resyncs the selection and triggers tracking for the active fragment.
		Application.setTrackingBlocked(this, true);
		super.onPostResume();
		Application.setTrackingBlocked(this, false);
		if (aBackstackChangedListener != null) {
			aBackstackChangedListener.onBackStackChanged();
		}
	}

	/**
	 * The fallback content for menu ids without a dedicated screen. It only inflates its layout.
	 */
	static public class PlaceholderFragment extends Fragment {
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_placeholder, container, false);
		}
	}
}
