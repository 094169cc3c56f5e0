/*
 * Runs a three-step offboarding flow inside one container view. The steps are an introduction, a
 * step that copies the profile data file into the public Downloads folder, and a step that opens a
 * store page for another app. aStep and aBackupDone are saved in the instance state and restored
 * in onCreate. refresh runs from onResume, after every step change and after a backup, and
 * rebuilds the container for the current step. Closing notifies the optional IOnCloseListener
 * unless the last step was reached; the back key notifies it the same way without popping.
 */
package de.evlator.neunmonate;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import de.evlator.io.FileManager;
import de.evlator.neunmonate.model.Profile;
import de.evlator.util.Log;

import java.io.File;

public class OvyOvertakeFragment extends AbstractFragment {

	/**
	 * Callback for a close before the last step. close and onBackPressed skip it once aStep is the
	 * store step.
	 */
	public interface IOnCloseListener {
		void onFragmentClosed();
	}

	private static final String TAG = "OvyOvertakeFragment";
	/**
	 * Category, action and labels passed to Application.trackEvent. Each label marks one step
	 * view, the backup success or the store button click.
	 */
	private static final String TRACK_EVENT_CATEGORY = "Popup";
	private static final String TRACK_EVENT_ACTION = "Offboarding";
	private static final String TRACK_EVENT_LABEL_VIEW_WELCOME = "WelcomeView";
	private static final String TRACK_EVENT_LABEL_BACKUP_SUCCESS = "BackupSuccess";
	private static final String TRACK_EVENT_LABEL_VIEW_BACKUP = "BackupView";
	private static final String TRACK_EVENT_LABEL_VIEW_PLAY_STORE = "AppstoreView";
	private static final String TRACK_EVENT_LABEL_OVY_PLAY_STORE_CLICKED = "AppStoreOvyClicked";

	/**
	 * Step values held in aStep. refresh throws on any other value, such as an unknown step
	 * restored from saved state.
	 */
	private static final int STEP_INTRODUCTION = 1;
	private static final int STEP_CREATE_BACKUP = 2;
	private static final int STEP_OVY_PLAY_STORE = 3;
	private static final String ARG_STEP = "arg_step";
	private static final String ARG_BACKUP_DONE = "arg_backup_done";

	public static OvyOvertakeFragment newInstance() {
		return new OvyOvertakeFragment();
	}

	public void setCloseListener(final IOnCloseListener pListener) {
		listener = pListener;
	}

	/**
	 * Current step and whether a backup copy succeeded. Both survive recreation through
	 * onSaveInstanceState and onCreate, and aBackupDone enables the next button on the backup
	 * step.
	 */
	private int aStep = STEP_INTRODUCTION;
	private boolean aBackupDone = false;
	private IOnCloseListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			aStep = savedInstanceState.getInt(ARG_STEP, STEP_INTRODUCTION);
			aBackupDone = savedInstanceState.getBoolean(ARG_BACKUP_DONE, false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ARG_STEP, aStep);
		outState.putBoolean(ARG_BACKUP_DONE, aBackupDone);
	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
		// Inflate the layout for this fragment
		return pInflater.inflate(R.layout.fragment_ovy_overtake_container, pContainer, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// If request is cancelled, the result arrays are empty.
		// The close fragment method is only called when the permissions was denied
		if (grantResults.length > 0) {
			// An explicit denial closes the flow. A grant does nothing further, so the user has to
			// press the backup button again.
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					close();
				}
			}
		}
	}

	/**
	 * Returns true only when the write storage permission is already held. Otherwise, on API 23
	 * and up, it shows a yes/no rationale dialog whose yes requests the permission and whose no
	 * closes the flow, or it requests the permission directly. Below API 23 it does nothing. In
	 * every not-held case it returns false, and the answer to a request arrives later in
	 * onRequestPermissionsResult.
	 */
	private boolean checkPermission() {
		if (getActivity().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (Build.VERSION.SDK_INT >= 23) {
				if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					final FragmentManager aFM = getActivity().getSupportFragmentManager();
					// An existing dialog instance is closed first, so only one rationale dialog is
					// on screen.
					if (YesNoDialogFragment.hasInstance(aFM)) {
						YesNoDialogFragment.closeInstance(aFM);
					}
					final YesNoDialogFragment aDlg = YesNoDialogFragment.getInstance(
							"Berechtigung",
							getString(R.string.textExplanationNeedPermissionWriteStorage),
							"Zulassen",
							"Jetzt nicht"
					);
					aDlg.setOnYesNoClickListener(new YesNoDialogFragment.OnYesNoDialogFragmentClickListener() {
						@Override
						public void onYesClicked() {
							if (Build.VERSION.SDK_INT >= 23) {
								requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
							}
						}

						@Override
						public void onNoClicked() {
							close();
						}
					});
					aDlg.show(aFM, "YES_NO_DIALOG_FRAGMENT");

				} else {
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				}
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Builds the layout for aStep. The backup step also checks the permission on each refresh, so
	 * entering or resuming that step prompts for it again until it is granted.
	 */
	private void refresh() {
		switch (aStep) {
			case STEP_INTRODUCTION:
				buildIntroductionLayout();
				break;

			case STEP_CREATE_BACKUP:
				buildCreateBackupLayout();
				checkPermission();
				break;

			case STEP_OVY_PLAY_STORE:
				buildOvyPlayStoreLayout();
				break;

			default:
				throw new IllegalStateException("Cannot create OvyOvertakeFragment");
		}
	}

	private void buildIntroductionLayout() {
		// Each build method reuses the container's first child if its id matches the step's
		// layout, so repeated refreshes keep the existing view. A different child clears the
		// container. A fresh inflate also logs the step's view event, once per inflate.
		final ViewGroup aContainer = getView() != null ? getView().findViewById(R.id.container) : null;
		if (aContainer != null) {
			final LayoutInflater aInflater = LayoutInflater.from(aContainer.getContext());

			// check Child View
			View aChild = aContainer.getChildCount() > 0 ? aContainer.getChildAt(0) : null;
			if (aChild != null && aChild.getId() != R.id.ovy_introduction) {
				aContainer.removeAllViews();
				aChild = null;
			}

			// Prepare Content
			if (aChild == null) {
				// new child view
				aChild = aInflater.inflate(R.layout.fragment_ovy_overtake_introduction, aContainer, false);

				// set listener
				final View aNextButton = aChild.findViewById(R.id.btn_next);
				if (aNextButton != null) {
					// Next moves to the backup step; setStep ignores a request for the step
					// already showing.
					aNextButton.setOnClickListener(clickedView -> setStep(STEP_CREATE_BACKUP));
				}
				final View aCloseButton = aChild.findViewById(R.id.btn_close);
				if (aCloseButton != null) {
					aCloseButton.setOnClickListener(clickedView -> close());
				}


				aContainer.addView(aChild);

				Application.trackEvent(getContext(), TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION, TRACK_EVENT_LABEL_VIEW_WELCOME);
			}
		}
	}

	private void buildCreateBackupLayout() {
		final ViewGroup aContainer = getView() != null ? getView().findViewById(R.id.container) : null;
		if (aContainer != null) {
			final LayoutInflater aInflater = LayoutInflater.from(aContainer.getContext());

			// Prepare Content
			View aChild = aContainer.getChildCount() > 0 ? aContainer.getChildAt(0) : null;
			if (aChild != null && aChild.getId() != R.id.ovy_create_backup) {
				aContainer.removeAllViews();
				aChild = null;
			}
			if (aChild == null) {
				aChild = aInflater.inflate(R.layout.fragment_ovy_overtake_create_backup, aContainer, false);

				// set listener
				final View aNextButton = aChild.findViewById(R.id.btn_next);
				if (aNextButton != null) {
					aNextButton.setOnClickListener(clickedView -> setStep(STEP_OVY_PLAY_STORE));
				}

				final View aCloseButton = aChild.findViewById(R.id.btn_close);
				if (aCloseButton != null) {
					aCloseButton.setOnClickListener(clickedView -> close());
				}

				final View aCreateBackupButton = aChild.findViewById(R.id.btn_create_backup);
				if (aCreateBackupButton != null) {
					aCreateBackupButton.setOnClickListener(clickedView -> createPublicBackup());
				}

				aContainer.addView(aChild);

				Application.trackEvent(getContext(), TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION, TRACK_EVENT_LABEL_VIEW_BACKUP);
			}

			// These state parts are updated on every refresh, not only after a fresh inflate. Next
			// is enabled, and the done text and icon are shown, only once aBackupDone is true.
			final View nextButton = aChild.findViewById(R.id.btn_next);
			if (nextButton != null) {
				nextButton.setEnabled(aBackupDone);
			}

			final View aBackupCreateDoneTextView = aChild.findViewById(R.id.text_create_backup_done);
			if (aBackupCreateDoneTextView != null) {
				aBackupCreateDoneTextView.setVisibility(aBackupDone ? View.VISIBLE : View.GONE);
			}

			final View aBackupDoneIcon = aChild.findViewById(R.id.icon_backup_done);
			if (aBackupDoneIcon != null) {
				aBackupDoneIcon.setVisibility(aBackupDone ? View.VISIBLE : View.GONE);
			}
		}
	}

	private void buildOvyPlayStoreLayout() {
		final ViewGroup aContainer = getView() != null ? getView().findViewById(R.id.container) : null;
		if (aContainer != null) {
			final LayoutInflater aInflater = LayoutInflater.from(aContainer.getContext());

			// Prepare Content
			View aChild = aContainer.getChildCount() > 0 ? aContainer.getChildAt(0) : null;
			if (aChild != null && aChild.getId() != R.id.ovy_play_store) {
				aContainer.removeAllViews();
				aChild = null;
			}
			if (aChild == null) {
				aChild = aInflater.inflate(R.layout.fragment_ovy_overtake_ovy_play_store, aContainer, false);

				// set listener
				final View aPlayStoreButton = aChild.findViewById(R.id.btn_play_store);
				if (aPlayStoreButton != null) {
					aPlayStoreButton.setOnClickListener(clickedView -> toThePlayStore());
				}

				final View aCloseButton = aChild.findViewById(R.id.btn_close);
				if (aCloseButton != null) {
					aCloseButton.setOnClickListener(clickedView -> close());
				}

				aContainer.addView(aChild);

				Application.trackEvent(getContext(), TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION, TRACK_EVENT_LABEL_VIEW_PLAY_STORE);
			}
		}
	}

	/**
	 * Refreshes only on an actual change, so a repeated request for the same step does not
	 * rebuild.
	 */
	private void setStep(final int pStep) {
		if (pStep != aStep) {
			aStep = pStep;
			refresh();
		}
	}

	/**
	 * Notifies the listener only before the last step, then pops the back stack whatever the step.
	 */
	private void close() {
		if (aStep != STEP_OVY_PLAY_STORE && listener != null) {
			listener.onFragmentClosed();
		}
		getFragmentManager().popBackStack();
	}

	/**
	 * Copies the file from Profile.ProfileData.createDataFileForSave into the public Downloads
	 * folder under the same file name and makes the copy readable by all. The source is deleted in
	 * every branch once it is made. Without the permission it returns at once and leaves the
	 * request to checkPermission.
	 */
	private void createPublicBackup() {
		if (!checkPermission()) {
			return;
		}

		final File aSrcFile = Profile.ProfileData.createDataFileForSave(getContext());
		if (aSrcFile != null && aSrcFile.exists() && aSrcFile.isFile()) {
			// Create a new Backup File to the Downloads Folder
			final File aDstFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), aSrcFile.getName());
			if (FileManager.copy(aSrcFile, aDstFile)) {
				if (aDstFile.exists() && aDstFile.isFile()) {
					try {
						// setReadable(true, false) grants read access to everyone, not only the
						// owner. A failure here is only printed and does not stop the success
						// path.
						aDstFile.setReadable(true, false);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				try {
					FileManager.deleteRecursive(aSrcFile);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				// The flag is set before refresh, so the backup layout enables next and shows the
				// done marker.
				aBackupDone = true;

				Application.trackEvent(getContext(), TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION, TRACK_EVENT_LABEL_BACKUP_SUCCESS);

				refresh();

			} else {
				// On a failed copy both the source and any partial destination file are removed;
				// errors while deleting are ignored.
				Log.e(TAG, "copy file failed");
				Toast.makeText(getContext(), "Beim Kopieren der Daten ist ein Fehler aufgetreten.", Toast.LENGTH_LONG).show();

				// Delete Temp workaround file
				try {
					FileManager.deleteRecursive(aSrcFile);
				} catch (Throwable t) {

				}

				// delete the temp copy on destination
				try {
					FileManager.deleteRecursive(aDstFile);
				} catch (Throwable t) {

				}
			}
		} else {
			// A missing or non-regular source file shows an error toast, and deleting whatever
			// path was returned is still tried.
			Toast.makeText(getContext(), "Es ist ein Fehler beim Anlegen des Backups aufgetreten", Toast.LENGTH_SHORT).show();

			try {
				FileManager.deleteRecursive(aSrcFile);
			} catch (Throwable t) {

			}
		}
	}

	/**
	 * Opens the store link with a view intent. EXTRA_APPLICATION_ID carries the package name, so a
	 * browser can reuse its window for this app's intents. When no app handles the intent, the
	 * error is logged and nothing else happens.
	 */
	private void toThePlayStore() {
		if (getContext() == null) {
			return;
		}

		Application.trackEvent(getContext(), TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION, TRACK_EVENT_LABEL_OVY_PLAY_STORE_CLICKED);

		try {
			final Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ovyapp.page.link/eisprungkalender"));
			aIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
			startActivity(aIntent);

		} catch (ActivityNotFoundException e) {
			Log.e(this, e);
		}
	}

	@Override
	protected boolean onBackPressed() {
		// Back reports the close like close does, only before the last step, but does not pop the
		// back stack itself.
		if (aStep != STEP_OVY_PLAY_STORE && listener != null) {
			listener.onFragmentClosed();
		}
		// do not fullfill the default pop
		return true;
	}
}
