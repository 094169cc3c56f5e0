/*
 * Offers four backup actions: load, save, show and export. Load, show and export open
 * SaveDataDialogFragment in the matching mode on the directory from FileManager.getDataSaveDir,
 * while save writes a data file directly and reports the result in a toast. Export needs
 * WRITE_EXTERNAL_STORAGE, so bit flags in aFlags record a pending export while permission is
 * requested, and onResume picks it up once the grant has been recorded.
 */
package de.evlator.neunmonate;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import de.evlator.io.FileManager;
import de.evlator.neunmonate.model.Profile;

import java.io.File;

public class ImportExportFragment extends AbstractFragment {

  public static final String TAG2 = "ImportExportFragment"; //$NON-NLS-1$

  /**
   * Bits combined in aFlags; an export goes ahead from onResume only when both bits are set.
   */
  private static final int FLAG_PERMISSION_WRITE_STORAGE_GRANTED = 1;
  private static final int FLAG_ACTION_EXPORT_DATA = 2;

  private View aRoot;
  private View aViewBtnExport;
  private View aViewBtnSaveData;
  private View aViewBtnShowData;
  private View aViewBtnLoadData;

  private int aFlags;

  public static ImportExportFragment newInstance() {
    return new ImportExportFragment();
  }

  public ImportExportFragment() {
    TAG = "ImportExportFragment"; //$NON-NLS-1$
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    aRoot = inflater.inflate(R.layout.fragment_import_export, container, false);
    return aRoot;
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // If onCreateView did not inflate a root, no buttons are wired.
    if (aRoot == null) {
      return;
    }

    final View close = view.findViewById(R.id.add_data_close);
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        getFragmentManager().popBackStack();
      }
    });

    aViewBtnExport = aRoot.findViewById(R.id.btn_export_data);
    if (aViewBtnExport != null) {
      aViewBtnExport.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          // The export bit is set before the attempt, so if a permission request interrupts it,
          // onResume can continue it later.
          aFlags |= FLAG_ACTION_EXPORT_DATA;
          onExportDataClicked();
        }
      });
    }

    aViewBtnLoadData = aRoot.findViewById(R.id.btn_load_data);
    if (aViewBtnLoadData != null) {
      aViewBtnLoadData.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          onLoadDataClicked();
        }
      });
    }

    aViewBtnSaveData = aRoot.findViewById(R.id.btn_save_data);
    if (aViewBtnSaveData != null) {
      aViewBtnSaveData.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          onSaveDataClicked();
        }
      });
    }

    aViewBtnShowData = aRoot.findViewById(R.id.btn_show_data);
    if (aViewBtnShowData != null) {
      aViewBtnShowData.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          onShowDataClicked();
        }
      });
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // continue a pending export once the permission has been granted
    if ((aFlags & (FLAG_PERMISSION_WRITE_STORAGE_GRANTED | FLAG_ACTION_EXPORT_DATA)) == (FLAG_PERMISSION_WRITE_STORAGE_GRANTED | FLAG_ACTION_EXPORT_DATA)) {
      onExportDataClicked();
    }
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
    // Only the first result is checked, since one permission is requested; the grant only sets a
    // bit, and onResume then starts the export.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      aFlags |= FLAG_PERMISSION_WRITE_STORAGE_GRANTED;
    }
  }

  private void onLoadDataClicked() {
    String lProfilePath = FileManager.getDataSaveDir(getContext());
    // With no save directory the dialog is not shown, and the tap has no visible effect.
    if ((lProfilePath != null) && !lProfilePath.isEmpty()) {
      SaveDataDialogFragment.getInstance(lProfilePath, SaveDataDialogFragment.STATES.STATE_IMPORT)
              .show(getFragmentManager(), "SaveDataDialogFragment");
    }
  }

  private void onSaveDataClicked() {
    File lFile = Profile.ProfileData.createDataFileForSave(getContext());
    if (lFile != null) {

      // The suffix ".9monate" is removed for display, so a file "backup.9monate" is reported as
      // 'backup'.
      Toast.makeText(getContext(), "Sicherung '" + lFile.getName().replace(".9monate", "") + "' erfolgreich angelegt.", Toast.LENGTH_LONG).show();
    }
    else {
      Toast.makeText(getContext(), "Es ist ein Fehler beim Anlegen der Sicherung aufgetreten", Toast.LENGTH_LONG).show();
    }
  }

  private void onExportDataClicked() {
    // If the permission is already held, the bit is set and the method goes on to the export
    // below.
    if (getActivity().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED) {
      aFlags |= FLAG_PERMISSION_WRITE_STORAGE_GRANTED;
    }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      aFlags &= ~FLAG_PERMISSION_WRITE_STORAGE_GRANTED;

      // When a rationale is due, a yes/no dialog explains it first; "yes" requests the permission,
      // and "no" clears the export bit so onResume does not continue.
      if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        final FragmentManager fm = getFragmentManager();
        YesNoDialogFragment yn =
                YesNoDialogFragment.getInstance("Berechtigung", getString(R.string.textExplanationNeedPermissionWriteStorage), "Zulassen", "Jetzt nicht");
        yn.setOnYesNoClickListener(new YesNoDialogFragment.OnYesNoDialogFragmentClickListener() {
          @Override
          public void onYesClicked() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
          }

          @Override
          public void onNoClicked() {
            aFlags &= ~FLAG_ACTION_EXPORT_DATA;
          }
        });
        yn.show(fm, "YES_NO_DIALOG_FRAGMENT");
        // The export bit stays set, so the export can continue from onResume once the permission
        // is granted.
        return;
      }

      // Request code 1 is not checked in onRequestPermissionsResult.
      requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
      return;
    }

    // The bit is cleared before the dialog opens, so a later onResume does not open the export
    // dialog again.
    aFlags &= ~FLAG_ACTION_EXPORT_DATA;

    String lProfilePath = FileManager.getDataSaveDir(getContext());
    if ((lProfilePath != null) && !lProfilePath.isEmpty()) {
      SaveDataDialogFragment.getInstance(lProfilePath, SaveDataDialogFragment.STATES.STATE_EXPORT)
              .show(getFragmentManager(), "SaveDataDialogFragment");
    }
  }

  private void onShowDataClicked() {
    String lProfilePath = FileManager.getDataSaveDir(getContext());
    if ((lProfilePath != null) && !lProfilePath.isEmpty()) {
      SaveDataDialogFragment.getInstance(lProfilePath, SaveDataDialogFragment.STATES.STATE_SHOW)
              .show(getFragmentManager(), "SaveDataDialogFragment");
    }
  }
}
