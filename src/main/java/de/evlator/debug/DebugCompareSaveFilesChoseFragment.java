/*
 * Lists the backup files found in the data save folder in two spinners and shows the days of the
 * two chosen files side by side in a RecyclerView. onCreateView fills aFiles once and gives both
 * spinners the same name adapter, so a spinner position is a direct index into aFiles. Any
 * selection change on either spinner runs compare. compare loads both files through load and
 * passes the pair to the shared list adapter, or clears it when either file is missing.
 */
package de.evlator.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.neunmonate.app.R;
import de.evlator.io.FileManager;
import de.evlator.neunmonate.model.DataFilenameFilter;
import de.evlator.neunmonate.model.Profile;
import de.evlator.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Debug dialog: the user picks an old and a new backup file from the save folder, and their days
 * are listed side by side.
 */
public class DebugCompareSaveFilesChoseFragment extends DialogFragment {

    public static final String TAG = "DebugCompareSaveFilesChoseFragment";

    /**
     * Created once with the fragment; compare only swaps or clears its data, and the RecyclerView
     * keeps this same instance.
     */
    private final DebugRecyclerAdapter aAdapter = new DebugRecyclerAdapter();
    /**
     * Sorted save files; spinner positions index into this array, so it must be set before any
     * compare call.
     */
    private File[] aFiles;
    private Spinner aSpinnerOld;
    private Spinner aSpinnerNew;


    public static DebugCompareSaveFilesChoseFragment newInstance() {
        return new DebugCompareSaveFilesChoseFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_debug_compare_saves, container, false);

        // Filled before the spinners get their listener, because every compare reads aFiles
        // through load.
        aFiles = listSaveFiles();
        final String[] names = new String[aFiles.length];
        for (int i = 0; i < aFiles.length; i++) {
            names[i] = aFiles[i].getName();
        }
        // A single adapter built from aFiles in the same order keeps positions aligned for both
        // spinners. With no files, both spinners stay empty and report no selection, so compare
        // clears the list.
        final ArrayAdapter<String> namesAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_spinner_item, names);
        namesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Either choice compares anew.
        final AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                compare();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                compare();
            }
        };
        aSpinnerOld = layout.findViewById(R.id.spinner_save_old);
        aSpinnerOld.setAdapter(namesAdapter);
        aSpinnerOld.setOnItemSelectedListener(listener);
        aSpinnerNew = layout.findViewById(R.id.spinner_save_new);
        aSpinnerNew.setAdapter(namesAdapter);
        aSpinnerNew.setOnItemSelectedListener(listener);

        final RecyclerView list = layout.findViewById(R.id.recycler_compare);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.addItemDecoration(new DebugRecyclerAdapter.ItemDecoration());
        list.setAdapter(aAdapter);

        return layout;
    }

    /**
     * The backup files of the save folder, sorted by name; none if the folder can't be read.
     */
    private File[] listSaveFiles() {
        final String path = FileManager.getDataSaveDir(getContext());
        // A null path leaves files null, and so does listFiles on a folder that can't be read or
        // isn't a directory.
        final File[] files = path == null ? null : new File(path).listFiles(new DataFilenameFilter());
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /**
     * Shows the two chosen files, or nothing while one is missing or can't be read.
     */
    private void compare() {
        final Profile.ProfileData oldData = load(aSpinnerOld.getSelectedItemPosition());
        final Profile.ProfileData newData = load(aSpinnerNew.getSelectedItemPosition());
        if (oldData == null || newData == null) {
            aAdapter.clearData();
        } else {
            aAdapter.setData(oldData, newData);
        }
    }

    private Profile.ProfileData load(final int position) {
        // A Spinner reports INVALID_POSITION (-1) when nothing is selected, for example when there
        // are no files at all.
        if (position < 0 || position >= aFiles.length) {
            return null;
        }
        try {
            // A read error is logged and treated like a missing file, so compare clears the list
            // rather than showing one side.
            return Profile.ProfileData.fromJSONString(getContext(), FileManager.getContent(aFiles[position]).toString());
        } catch (IOException e) {
            Log.e(this, e);
            return null;
        }
    }
}
