/*
 * Lists profile backup files from the app's save folder in a RecyclerView and turns the adapter's
 * clicks into creating, deleting, importing or mailing a backup. On every resume it first tries to
 * move backup files from the public downloads folder into the save folder, asking for the write
 * storage permission on Android 6 and later, and then refreshes the list. Export needs the same
 * permission. When the permission is missing, the file is kept in aFileToExport and the state is
 * held as bits in aFlags. The permission callback then sets the granted bit, and the next onResume
 * restarts the export.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.io.FileManager;
import de.evlator.neunmonate.model.BackupRecyclerAdapter;
import de.evlator.neunmonate.model.DataFilenameFilter;
import de.evlator.neunmonate.model.Profile;
import de.evlator.util.Log;

import java.io.File;

/**
 * <p>{@link AbstractFragment} for managing backups of {@link de.evlator.neunmonate.model.Profile Profiles}.</p>
 * <p>User can export, import, add or delete backups.</p>
 * <p>Moving backups from the downloads folder and exporting backups need the WRITE_EXTERNAL_STORAGE permission.</p>
 */
public class BackupFragment extends AbstractFragment implements BackupRecyclerAdapter.IViewClickListener {

  public static final String TAG2 = "BackupFragment";

  private static final String TRACK_EVENT_CATEGORY_BACKUP        = "Backup";
  private static final String TRACK_EVENT_ACTION_CREATE_BACKUP   = "CreateBackup";

  /**
   * Bits combined in aFlags. The granted bit and the export-action bit together form
   * FLAG_EXPORT_DATA_GRANTED (0x1 | 0x2 = 0x3), and onResume needs all of it set before it
   * restarts a pending export.
   */
  private static final int FLAG_PERMISSION_WRITE_STORAGE_GRANTED = 0x00000001;
  private static final int FLAG_ACTION_EXPORT_DATA               = 0x00000002;
  private static final int FLAG_EXPORT_DATA_GRANTED              = FLAG_ACTION_EXPORT_DATA | FLAG_PERMISSION_WRITE_STORAGE_GRANTED;
  private static final int FLAG_ACTION_READ_EXTERNAL_STORAGE     = 0x00000004;
  /**
   * Set once a permission request or explanation dialog for the downloads move has been shown, so
   * later resumes do not ask again until the permission is found granted.
   */
  private static final int FLAG_READ_EXTERNAL_STORAGE_REQUESTED  = 0x00000008;

  /**
   * Bit set made of the FLAG_ constants, held only by this fragment instance.
   */
  private int aFlags;

  /**
   * Backup waiting to be exported while the permission is requested; exportData resets it once the
   * export goes ahead.
   */
  private File aFileToExport;
  /**
   * Save folder path from FileManager, set in onViewCreated, handed to the adapter and used as the
   * prefix for files moved out of the downloads folder.
   */
  private String aSaveFolderPath;

  private BackupRecyclerAdapter aAdapter;

  private View aRoot;

  private RecyclerView aRecyclerView;

  public static BackupFragment newInstance() {
    return new BackupFragment();
  }

  public BackupFragment() {
    TAG = TAG2;
    TRACK_TAG = "/BackupView";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    aViewType = 5;
    aAdInFragmentLayout = false;

  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {

    aRoot = inflater.inflate(R.layout.fragment_backup_ng, container, false);

    return aRoot;

  }

  @Override
  public void onViewCreated(View view,
                            Bundle savedInstanceState) {

    super.onViewCreated(view, savedInstanceState);

    // Without an inflated root no adapter is created, so refresh and onAdRequestFired then do
    // nothing.
    if(aRoot == null) {

      return;

    }

    aSaveFolderPath = FileManager.getDataSaveDir(getContext());

    aRecyclerView = view.findViewById(R.id.recyclerView);

    if(aRecyclerView != null) {

      // The fragment is passed twice: as the host and as the IViewClickListener that receives the
      // create, delete, import, export and close clicks.
      aAdapter = new BackupRecyclerAdapter(BackupFragment.this, aSaveFolderPath, BackupFragment.this);

      aRecyclerView.setAdapter(aAdapter);

      aRecyclerView.addItemDecoration(new BackupRecyclerAdapter.ItemDecoration());

    }

  }

  @Override
  public void onDestroyView() {

    // The field is cleared at once, while this local copy stays reachable by the delayed Runnable,
    // which removes the adapter from the view 2000 ms later.
    final RecyclerView recyclerView = aRecyclerView;

    if(recyclerView != null) {

      aRecyclerView = null;

      // detach the adapter after a delay of 2 seconds
      recyclerView.postDelayed(new Runnable() {

        @Override
        public void run() {

          recyclerView.setAdapter(null);

        }

      }, 2000L);

    }

    if(aAdapter != null) {

      // Clearing the listener stops the adapter from calling back into this fragment after its
      // view is gone.
      aAdapter.setViewClickListener(null);

      aAdapter = null;

    }

    super.onDestroyView();

  }

  @Override
  public void onResume() {

    super.onResume();

    // Runs before refresh so that files moved from the downloads folder already appear in the
    // list.
    moveBackupsFromExternalStorageToSafeFolder();

    refresh();

    // Restarts an export that was waiting for permission. For example, exportData without
    // permission leaves aFlags at 0x2. After the grant callback it is 0x3, so 0x3 & 0x3 == 0x3 and
    // the remembered file is exported.
    if((aFlags & FLAG_EXPORT_DATA_GRANTED) == FLAG_EXPORT_DATA_GRANTED) {

      if(aFileToExport != null && aFileToExport.exists()) {

        exportData(aFileToExport);

      }

    }

  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {

    // requestCode is not checked, because both requests in this class use code 1, and only the
    // first result is read. A denial leaves the flags unchanged.
    if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

      aFlags |= FLAG_PERMISSION_WRITE_STORAGE_GRANTED;

    }

  }

  /**
   * Moves each file accepted by DataFilenameFilter from the public downloads folder into the save
   * folder, but only when write permission is held or the device runs below Android 6. Without the
   * permission on Android 6 and later, it shows an explanation dialog or the system request once
   * and returns. The move then happens on a later resume after the grant.
   */
  private void moveBackupsFromExternalStorageToSafeFolder() {

    int permissionCheck = getActivity().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if(permissionCheck == PackageManager.PERMISSION_GRANTED) {

      aFlags |= FLAG_PERMISSION_WRITE_STORAGE_GRANTED;
      // Clearing the requested bit means that a later revocation leads to a new request instead of
      // a silent skip.
      aFlags &= ~FLAG_READ_EXTERNAL_STORAGE_REQUESTED;

    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      aFlags &= ~FLAG_PERMISSION_WRITE_STORAGE_GRANTED;

      // The user was already asked since the last grant, so repeated resumes do not prompt again.
      if((aFlags & FLAG_READ_EXTERNAL_STORAGE_REQUESTED) != 0) {

        return;

      }

      // The explanation dialog appears only when the system reports an earlier refusal; its Yes
      // button issues the actual request.
      if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        FragmentManager fragmentManager = getFragmentManager();
        YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.getInstance(
                "Berechtigung",
                getString(R.string.textExplanationNeedPermissionWriteStorage),
                "Zulassen",
                "Jetzt nicht");

        yesNoDialogFragment.setOnYesNoClickListener(new YesNoDialogFragment.OnYesNoDialogFragmentClickListener() {

          @Override
          public void onYesClicked() {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

              requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

            }

          }

          @Override
          public void onNoClicked() {

            aFlags &= ~FLAG_ACTION_READ_EXTERNAL_STORAGE;

          }

        });

        yesNoDialogFragment.show(fragmentManager, "YES_NO_DIALOG_FRAGMENT");

        // Marked as requested as soon as the dialog is shown, whatever the user answers.
        aFlags |= FLAG_READ_EXTERNAL_STORAGE_REQUESTED;

        return;

      }

      // First request, without an explanation; the answer arrives in onRequestPermissionsResult.
      requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

      aFlags |= FLAG_READ_EXTERNAL_STORAGE_REQUESTED;

      return;

    }

    aFlags &= ~FLAG_ACTION_READ_EXTERNAL_STORAGE;

    // Reached only with the permission granted or below Android 6.
    File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    if(downloadsFolder != null && downloadsFolder.isDirectory()) {

      File[] files = downloadsFolder.listFiles(new DataFilenameFilter());

      if(files != null) {

        for(File f : files) {

          // The path is built by plain concatenation, so aSaveFolderPath has to end with a
          // separator for the file to land inside the folder.
          File saveFile = new File(aSaveFolderPath + f.getName());

          // A failure on one file is logged, and the loop goes on with the next file.
          try {

            boolean success = FileManager.move(f, saveFile, true);

            if(!success) {

              Log.e(this, "failed to move downloaded file to save folder");

            }

          } catch (Throwable e) {

            e.printStackTrace();

            Log.e(this, "failed to move downloaded file to save folder");

          }

        }

      }

    }

  }

  /**
   * Reloads the backup list through the adapter; does nothing once the view is destroyed and the
   * adapter released.
   */
  private void refresh() {

    if(aAdapter != null) {

      aAdapter.update();

    }

  }

  /**
   * Asks for confirmation, showing the human-readable backup name, and deletes only on Yes, with a
   * success or error toast. Nothing happens if the file no longer exists.
   */
  private void deleteData(final File file) {

    if(file.exists()) {

      final String name = Profile.ProfileData.getHumanReadableFileName(file.getName());

      FragmentManager fragmentManager = getFragmentManager();
      YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.getInstance("Backup löschen",
                                                                                "Willst Du das Backup vom " + name + " wirklich löschen?",
                                                                                "JA",
                                                                                "NEIN");
      yesNoDialogFragment.setOnYesNoClickListener(new YesNoDialogFragment.OnYesNoDialogFragmentClickListener() {

        @Override
        public void onYesClicked() {

          try {

            // A false return and a SecurityException both end in the same error toast; the list is
            // refreshed only after a successful delete.
            boolean result = file.delete();

            if (result) {

              Toast.makeText(getContext(),
                      "Backup vom " + name + " wurde erfolgreich gelöscht.",
                      Toast.LENGTH_LONG).show();

              refresh();

            } else {

              Toast.makeText(getContext(),
                      "Es ist ein Fehler beim Löschen des Backups vom " + name + " aufgetreten.",
                      Toast.LENGTH_LONG).show();

            }

          } catch (SecurityException e) {

            e.printStackTrace();

            Toast.makeText(getContext(),
                    "Es ist ein Fehler beim Löschen des Backups vom " + name + " aufgetreten.",
                    Toast.LENGTH_LONG).show();

          }

        }

        @Override
        public void onNoClicked() {

          // nothing to do

        }

      });

      yesNoDialogFragment.show(fragmentManager, "YES_NO_DIALOG_FRAGMENT");

      // The dialog does not block, so this refresh runs right after showing it, before the user
      // answers.
      refresh();

    }

  }

  /**
   * Hands the backup file to ExternalDataHandlingActivity through an explicit ACTION_VIEW intent
   * with a file URI. A missing file is ignored silently, and a missing target activity gives an
   * error toast.
   */
  private void importData(final File file) {

    if(file.exists()) {

      Uri fileUri = Uri.fromFile(file);

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.putExtra("com.android.browser.application_id", getContext().getPackageName());
      // An explicit component, so no chooser appears and only that activity can receive the
      // intent.
      intent.setClassName("de.neunmonate.app", "de.evlator.neunmonate.ExternalDataHandlingActivity");
      intent.setData(fileUri);

      try {

        startActivity(intent);

      } catch (ActivityNotFoundException e) {

        Toast.makeText(getContext(),
                "Es ist ein Fehler beim Importieren der Daten aufgetreten.",
                Toast.LENGTH_LONG).show();

      }

    }

  }

  /**
   * Creates a new backup through Profile.ProfileData and reports the result; a null file means
   * creation failed. The list is refreshed in both cases.
   */
  private void onSaveDataClicked() {

    File out = Profile.ProfileData.createDataFileForSave(getContext());

    if (out != null) {

      String name = Profile.ProfileData.getHumanReadableFileName(out.getName());
      Toast.makeText(getContext(),
              "Backup vom " + name + " erfolgreich angelegt.",
              Toast.LENGTH_LONG).show();

    } else {

      Toast.makeText(getContext(),
              "Es ist ein Fehler beim Anlegen des Backups aufgetreten",
              Toast.LENGTH_LONG).show();

    }

    refresh();

  }

  /**
   * Mails a copy of the backup. After the permission check, the file is copied to FileManager's
   * temporary external folder, a FileProvider URI is made for the copy, and a chooser for an
   * ACTION_SEND intent opens. If the permission is missing on Android 6 and later, the file is
   * remembered and the method returns; onResume calls it again after the grant.
   */
  private void exportData(final File file) {

    // first check if file exists
    if(!file.exists()) {

      Toast.makeText(getContext(),
              "Beim Vorbereiten der Daten ist ein Fehler aufgetreten.",
              Toast.LENGTH_LONG).show();
      return;

    }

    // Set before the permission check so that onResume can recognise a deferred export. It is
    // cleared when the export goes ahead or when the user declines the explanation dialog.
    aFlags |= FLAG_ACTION_EXPORT_DATA;

    // check permission for writing to external storage
    int permissionCheck = getActivity().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if(permissionCheck == PackageManager.PERMISSION_GRANTED) {

      aFlags |= FLAG_PERMISSION_WRITE_STORAGE_GRANTED;

    } else {

      // Below Android 6 a missing permission is not requested, and the code goes on to the copy
      // below.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

        aFlags &= ~FLAG_PERMISSION_WRITE_STORAGE_GRANTED;

        // Remembered for onResume, which resumes the export only if this file still exists.
        aFileToExport = file;

        if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

          FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
          YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.getInstance(
                  "Berechtigung",
                  getString(R.string.textExplanationNeedPermissionWriteStorage),
                  "Zulassen",
                  "Jetzt nicht");

          yesNoDialogFragment.setOnYesNoClickListener(new YesNoDialogFragment.OnYesNoDialogFragmentClickListener() {

            @Override
            public void onYesClicked() {

              if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);

              }

            }

            @Override
            public void onNoClicked() {

              aFlags &= ~FLAG_ACTION_EXPORT_DATA;

            }

          });

          yesNoDialogFragment.show(fragmentManager, "YES_NO_DIALOG_FRAGMENT");

          return;

        } else {

          requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);

          return;

        }

      }

    }

    // The export runs now, so the pending state is reset and a later resume does not start it a
    // second time.
    aFlags &= ~FLAG_ACTION_EXPORT_DATA;

    String month = null;
    aFileToExport = null;

    if(file.exists()) {

      File destinationExternalStorage = new File(FileManager.getTmpExternalStorageForSaveData(), file.getName());
      boolean success = FileManager.copy(file, destinationExternalStorage);

      if(!success) {

        Log.e(TAG, "copy file failed");

        Toast.makeText(getContext(),
                "Beim Vorbereiten der Daten ist ein Fehler aufgetreten.",
                Toast.LENGTH_LONG).show();

        return;

      }

      // A name that cannot be derived only shortens the subject; the export still continues.
      try {

        month = Profile.ProfileData.getHumanReadableFileName(file.getName());

      } catch (Throwable e) {

        e.printStackTrace();

      }

      if(TextUtils.isEmpty(month)) {

        Log.e(TAG, "getting name from save file failed");

      }

      // With a derived name N the subject becomes "Mein Zyklus Backup vom N"; without a name it
      // stays at the base text.
      StringBuilder subject = new StringBuilder("Mein Zyklus Backup");

      if(month != null && month.length() > 0) {

        subject.append(" vom ");
        subject.append(month);

      }

      // The copy, not the original in the save folder, is attached.
      Uri attachmentURI = getFileUri(destinationExternalStorage);

      if(attachmentURI == null) {

        Log.e(TAG, "getting content uri from file failed");

        Toast.makeText(getContext(),
                "Beim Vorbereiten der Daten ist ein Fehler aufgetreten.",
                Toast.LENGTH_LONG).show();

        return;

      }

      Intent mailIntent = new Intent(Intent.ACTION_SEND);
      mailIntent.setType("message/rfc822");
      mailIntent.putExtra(Intent.EXTRA_EMAIL, "");
      mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject.toString());
      mailIntent.putExtra(Intent.EXTRA_TEXT, "");
      mailIntent.putExtra(Intent.EXTRA_STREAM, attachmentURI);
      mailIntent.putExtra("com.android.browser.application_id", getActivity().getPackageName());
      // Lets the chosen mail app read the attachment's content URI.
      mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      try {

        startActivity(Intent.createChooser(mailIntent, "Send mail..."));

      } catch (ActivityNotFoundException e) {

        Toast.makeText(getContext(),
                "Es konnte keine App für das Versenden von E-Mails gefunden werden.",
                Toast.LENGTH_LONG).show();

      }

    }

  }

  /**
   * Returns a content URI for the file under the "de.evlator.neunmonate" provider authority, or
   * null when FileProvider rejects the file, for example because it lies outside the paths
   * configured for that provider.
   */
  private Uri getFileUri(File file) {

    try {

      return FileProvider.getUriForFile(getContext(),
              "de.evlator.neunmonate",
              file.getAbsoluteFile());

    } catch (Throwable e) {

      e.printStackTrace();

    }

    return null;

  }

  @Override
  public void onCloseClicked() {

    // Leaves the backup screen by popping the latest back-stack entry.
    getFragmentManager().popBackStack();

  }

  @Override
  public void onCreateBackupClicked() {

    // Tracked before the backup is created, so the event is recorded even when creation fails.
    Application.trackEvent(getContext(), TRACK_EVENT_CATEGORY_BACKUP, TRACK_EVENT_ACTION_CREATE_BACKUP, "createBackup");

    onSaveDataClicked();

  }

  @Override
  public void onDeleteBackupClicked(File fileToDelete) {

    // Null files from the adapter are ignored here and in the import and export callbacks.
    if(fileToDelete != null) {

      deleteData(fileToDelete);

    }

  }

  @Override
  public void onImportBackupClicked(File fileToImport) {

    if(fileToImport != null) {

      importData(fileToImport);

    }

  }

  @Override
  public void onExportBackupClicked(File fileToExport) {

    if(fileToExport != null) {

      exportData(fileToExport);

    }

  }

  /**
   * <p>When ad request is fired we update the adapter to update the ad view.</p>
   */
  @Override
  protected void onAdRequestFired() {

    if(aAdapter != null) {

      aAdapter.notifyDataSetChanged();

    }

  }

}
