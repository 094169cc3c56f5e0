/*
 * Lists backup files from one folder and lets the user act on them in one of three modes: export a
 * file through a share chooser, import it through a VIEW intent, or delete it. getInstance stores
 * the folder path and the mode's ordinal in the fragment arguments, and onCreateView reads them
 * back into aState and aSaveFolderPath. Each onResume calls refresh, which does four things: it
 * re-reads the folder into aItems, switches between the empty hint and the list, rebuilds the
 * adapter, and sets the row click handler for the mode. Deleting first asks through
 * YesNoDialogFragment, and after a successful delete refresh runs again.
 */
package de.evlator.neunmonate;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import de.evlator.io.FileManager;
import de.evlator.neunmonate.model.DataFilenameFilter;
import de.evlator.ui.TextView;
import de.evlator.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SaveDataDialogFragment extends AbstractDialogFragment {
  public static final String    TAG = "SaveDataDialogFragment";

                                /**
                                 * The mode travels through the Bundle as an ordinal and is read
                                 * back with values()[ordinal], so the constant order must match on
                                 * both sides. NUM_STATE acts as the "no mode" default.
                                 */
                                enum STATES { STATE_EXPORT, STATE_IMPORT, STATE_SHOW, NUM_STATE};

  /**
   * Stays NUM_STATE until the arguments are read. In that state rows get a click listener, but the
   * switch has no case for it, so taps do nothing.
   */
  private                       STATES aState = STATES.NUM_STATE;

  /**
   * With a null path refresh skips the folder scan and always shows the empty hint.
   */
  private                       String aSaveFolderPath;

  private                       View aViewEmpty;

  private                       ListView aListView;

  /**
   * Replaced only when there are items. An ArrayAdapter built on a List works on that same list,
   * so clearing aItems also empties an adapter that is already set.
   */
  private                       ListAdapter aAdapter;

  /**
   * Pairs a save file with the label shown in its row. The overridden getView sets the label from
   * name, not from toString.
   */
  private class Item {
    File    file;
    String  name;

    Item(File f, String n){ file = f; name = n; }
  }

  /**
   * Created on the first refresh of an existing directory and then cleared and refilled on later
   * refreshes. It stays null when the folder never existed as a directory.
   */
  private                       ArrayList<Item>   aItems;

  /**
   * The values go into arguments rather than fields so that they are still there when the
   * framework recreates the fragment.
   */
  public static SaveDataDialogFragment getInstance(final String pSaveFolderPath, final STATES pState) {
                                SaveDataDialogFragment frag = new SaveDataDialogFragment();
// Set arguments
                                Bundle args = new Bundle();
                                args.putString("folder", pSaveFolderPath);
                                args.putInt("state", pState.ordinal());
                                frag.setArguments(args);

                                return frag;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

// Get root view
    View view                   = inflater.inflate(R.layout.dialog_fragment_save_data, container);

    aViewEmpty                  = view.findViewById(R.id.no_save_data);
    aListView                   = view.findViewById(R.id.list_view);


// Get arguments
                                Bundle args = getArguments();
    if(args != null) {
      // A missing "state" key falls back to NUM_STATE's ordinal.
      aState                    = STATES.values()[args.getInt("state", STATES.NUM_STATE.ordinal())];
      aSaveFolderPath           = args.getString("folder", null);
    }

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

// Refresh
    refresh();
  }

  /**
   * Called from onResume and after a successful delete. The view fields must already be set by
   * onCreateView.
   */
  private void refresh() {
    boolean empty               = true;
    if(aSaveFolderPath != null) {
      try {

// Refresh items
                                File saveFolder = new File(aSaveFolderPath);
        if(saveFolder.isDirectory()) {
          // listFiles returns null on an I/O error, and that case is checked below so the list
          // just stays empty.
          File[] files          = saveFolder.listFiles(new DataFilenameFilter());
          if(aItems == null) {
            aItems              = new ArrayList<>();
          } else {
            aItems.clear();
          }
          if(files != null) {
            // File compares by path, and all entries share one folder, so this sorts them by file
            // name.
            Arrays.sort(files);
            for(File file : files) {
              aItems.add(new Item(file, file.getName()));
            }
          }
        }

      } catch(SecurityException e) {
        // A SecurityException while checking or listing the folder is only logged. The empty flag
        // is then taken from whatever aItems holds.
        e.printStackTrace();
      }

      empty                     = aItems == null || aItems.isEmpty();
    }

    // No save data hint
    setEmpty(empty);

// Create adapter
    if(aItems != null && aItems.size() > 0) {
                                // The same mode check picks the row layout here and again in
                                // getView, so recycled rows always come from the layout of the
                                // current mode.
                                aAdapter = new ArrayAdapter<Item>(getContext(), (aState == STATES.STATE_SHOW ? R.layout.item_data_show_delete : R.layout.item_data_saves), R.id.text, aItems) {
                                  @Override
                                  public View getView(int position, View convertView, ViewGroup parent) {
// Create view if needed
                                    if(convertView == null) {
                                      if(aState == STATES.STATE_SHOW) {
                                        convertView         = LayoutInflater.from(getContext()).inflate(R.layout.item_data_show_delete, parent, false);
                                      } else {
                                        convertView          = LayoutInflater.from(getContext()).inflate(R.layout.item_data_saves, parent, false);
                                      }
                                    }

                                    final Item item         = getItem(position);

                                  // Delete button
                                    View viewDel            = convertView.findViewById(R.id.btn_delete);
                                    // Rows in the export and import layouts may not have a delete
                                    // button. Where one exists it is hidden outside show mode.
                                    if(viewDel != null) {
                                      viewDel.setVisibility(aState == STATES.STATE_SHOW ? View.VISIBLE : View.GONE);
                                      if(aState == STATES.STATE_SHOW) {
                                        // The handler reads the file from the button's tag instead
                                        // of capturing the item. The tag is reset on every bind,
                                        // so a recycled row deletes the file it currently shows.
                                        viewDel.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                            if (v != null && v.getTag() instanceof File) {
                                              deleteData((File) v.getTag());
                                            }
                                          }
                                        });
                                      }
                                      viewDel.setTag((item != null ? item.file : null));
                                    }

                                  // Set text at given position into corresponding view
                                    TextView view           = convertView.findViewById(R.id.text);
                                    if(view != null) {
                                      view.setText((item != null ? item.name : null));
                                    }

                                  // Tag view with the save file
                                    convertView.setTag((item != null ? item.file : null));
                                    return convertView;
                                  };
                                };
    }

    if(aListView != null) {
      aListView.setAdapter(aAdapter);
      // Only the export and import modes react to row taps. Show mode removes the listener so a
      // tap cannot trigger either action.
      if(aState != STATES.STATE_SHOW) {
        aListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row's tag holds the File that getView set, and a null tag from a missing item is
            // skipped.
            if(view != null && view.getTag() instanceof File) {
              switch(aState) {
              case STATE_EXPORT:
                exportData((File)view.getTag());
                break;

              case STATE_IMPORT:
                importData((File)view.getTag());
                break;
              }
            }
          }
        });
      } else {
        aListView.setOnItemClickListener(null);
      }
    }
  }

  private void exportData(final File pFile) {
    // A file that vanished since the last refresh is ignored without a message.
    if(pFile.exists()) {

    // Copy data into user accessible directory
      File copy                 = new File(FileManager.getTmpExternalStorageForSaveData(), pFile.getName());
      // If the copy fails, the method logs it, shows a toast and returns before any intent is
      // built.
      if(!FileManager.copy(pFile, copy)) {
        Log.e(TAG, "copy file failed");
        Toast.makeText(getContext(), "Beim Vorbereiten der Daten ist ein Fehler aufgetreten.", Toast.LENGTH_LONG).show();
        return;
      }

    // Create intent
      final Uri uri             = FileProvider.getUriForFile(getContext(), "de.evlator.neunmonate", copy);
      Intent send               = new Intent(Intent.ACTION_SEND);
      send.setType("text/plain");
      send.putExtra(Intent.EXTRA_EMAIL, "");
      send.putExtra(Intent.EXTRA_SUBJECT, "");
      send.putExtra(Intent.EXTRA_TEXT, "");
      send.putExtra(Intent.EXTRA_STREAM, uri);
      // This flag gives the app chosen in the chooser temporary read access to the content URI.
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    // Check if any app can handle
      try {
        startActivity(Intent.createChooser(send, "Send mail..."));
      } catch (ActivityNotFoundException e) {
        Toast.makeText(getContext(), "Es konnte keine App für das Versenden von EMails gefunden werden.", Toast.LENGTH_LONG).show();
      }
    }
  }


  private void importData(final File pFile) {
    if(pFile.exists()) {
      final Uri uri             = Uri.fromFile(pFile);
      Intent intent             = new Intent(Intent.ACTION_VIEW);
      intent.putExtra("com.android.browser.application_id", getContext().getPackageName());
      intent.setClassName("de.neunmonate.app", "de.evlator.neunmonate.ExternalDataHandlingActivity");
      intent.setData(uri);

    // Check if it can be handled
      try {
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(getContext(), "Es ist ein Fehler beim Importieren der Daten aufgetreten.", Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * The method itself only opens the confirmation dialog. The file is removed in onYesClicked, and
   * the No branch does nothing.
   */
  private void deleteData(final File pFile) {
    if(pFile.exists()) {
    // Ask user if he is sure to delete data
      FragmentManager fragmentManager = getFragmentManager();
                                YesNoDialogFragment diag = YesNoDialogFragment.getInstance("Sicherung löschen",
                                    "Wollen Sie die Sicherung wirklich löschen?", "JA", "NEIN");
                                diag.setOnYesNoClickListener(new YesNoDialogFragment.OnYesNoDialogFragmentClickListener() {
        @Override
        public void onYesClicked() {
                                            // Builds the label used in the toasts. For example,
                                            // "backup.9monate" becomes "backup"; replace removes
                                            // every occurrence, not only a trailing one.
                                            String name         = pFile.getName().replace(".9monate", "");
          try {
            if(pFile.delete()) {
              Toast.makeText(getContext(), "Sicherung '"+name+"' wurde erfolgreich gelöscht.", Toast.LENGTH_LONG).show();
              // A successful delete rescans the folder so the row disappears. A failed delete
              // leaves the list unchanged.
              refresh();
            } else {
              Toast.makeText(getContext(), "Es ist ein Fehler beim Löschen der Sicherung '"+name+"' aufgetreten.", Toast.LENGTH_LONG).show();
            }
          } catch(SecurityException fnf) {
            fnf.printStackTrace();
            Toast.makeText(getContext(), "Es ist ein Fehler beim Löschen der Sicherung '"+name+"' aufgetreten.", Toast.LENGTH_LONG).show();
          }
        }

        @Override
        public void onNoClicked() {

        }
      });
      diag.show(fragmentManager, YesNoDialogFragment.TAG);
    }
  }

  /**
   * The hint and the list are always shown one at a time, never both.
   */
  private void setEmpty(final boolean pEmpty) {
    if(aViewEmpty != null) aViewEmpty.setVisibility(pEmpty ? View.VISIBLE : View.GONE);
    if(aListView != null) aListView.setVisibility(pEmpty ? View.GONE : View.VISIBLE);
  }

}
