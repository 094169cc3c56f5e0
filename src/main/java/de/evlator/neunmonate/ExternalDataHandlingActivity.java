/*
 * Imports profile data that was opened from outside the app. A VIEW intent with a content or file
 * URI is read as text and parsed by Profile.ProfileData.fromJSONString into aData, and the warning
 * text names the file. The import button stays disabled until the checkbox is ticked. Pressing it
 * passes aData to importProfileData, whose callback shows a success dialog that restarts
 * MainActivity on dismissal, or a failure dialog that closes this activity. Read errors show a
 * toast and finish at once.
 */
package de.evlator.neunmonate;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import de.evlator.neunmonate.model.Profile;
import de.evlator.ui.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class ExternalDataHandlingActivity extends AppCompatActivity
{
    private static final String TAG = "ExternalDataHandlingActivity";

    /**
     * Parsed data held between reading in importData and saving in doImportData; it stays null
     * until a read succeeds.
     */
    private Profile.ProfileData aData;

    @Override
    protected void onCreate(Bundle aSavedState)
    {
        super.onCreate(aSavedState);

        setContentView(R.layout.activity_external_data_handling);

        final View    lBtnAbort  = findViewById(R.id.btn_abort);
        final View    lBtnImport = findViewById(R.id.btn_import);
        final CheckBox lCheckbox = findViewById(R.id.checkbox);

        if (lBtnAbort != null)
            lBtnAbort.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { finish(); }});

        if (lBtnImport != null)
            lBtnImport.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { doImportData(); }});

        if (lCheckbox != null)
        {
            lCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    // Ticking the checkbox enables the import button, and unticking disables it
                    // again.
                    final View lButton = findViewById(R.id.btn_import);

                    if (lButton != null)
                        lButton.setEnabled(isChecked);
                }
            });

            // Matches the button to the checkbox's starting state, so a restored tick also enables
            // it.
            if (lBtnImport != null)
                lBtnImport.setEnabled(lCheckbox.isChecked());
        }

        // onNewIntent is not called for the intent that launched the activity, so that intent is
        // handed over here by hand.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent aIntent)
    {
        final String lAction = aIntent.getAction();
        final Uri    lUri    = aIntent.getData();

        // Only ACTION_VIEW with a URI is read. Any other intent leaves aData null, so a later
        // import tap shows the error toast and finishes.
        if (Intent.ACTION_VIEW.equals(lAction) && lUri != null && !importData(lUri))
        {
            Toast.makeText(this, "Es ist ein Fehler beim Lesen der Daten aufgetreten!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public String getMimeType(Uri uri)
    {
        String mimeType = null;

        // Content URIs ask the resolver for their type. All other URIs get a type guessed from the
        // lower-cased file extension, which is null when the extension is unknown.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT))
            mimeType = getContentResolver().getType(uri);
        else
        {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString().toLowerCase());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }

        return mimeType;
    }

    private void doImportData()
    {
        if (aData != null)
        {
            // The callback decides what follows: success leads to the restart dialog, failure to
            // the closing dialog.
            Profile.ProfileData.importProfileData(aData, new Profile.ProfileData.ISaveProfileDataCallback()
            {
                public void onProfileDataSave(boolean aSuccess)
                {
                    if (aSuccess)
                        handleImportSuccess();
                    else
                        handleImportFailed();
                }
            });
        }
        else
        {
            Toast.makeText(this, "Es ist ein Fehler beim Lesen der Daten aufgetreten!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private boolean importData(final Uri aUri)
    {
        boolean lSuccess       = false;
        String  lScheme        = aUri.getScheme();
        String  lPath          = aUri.getLastPathSegment();
        // The name is derived from the URI's last path segment; a missing or empty segment leaves
        // the warning text unchanged.
        String  lHumanReadable = (lPath != null && lPath.length() > 0) ? Profile.ProfileData.getHumanReadableFileName(lPath) : null;

        if (lHumanReadable != null)
        {
            final TextView lText = findViewById(R.id.text_import_warning);

            if (lText != null)
                lText.setText(String.format(Locale.GERMAN, getString(R.string.text_import_data_warning_2), lHumanReadable));
        }

        // Other schemes, such as http, are not read, and the method returns false.
        if (ContentResolver.SCHEME_CONTENT.equals(lScheme) || ContentResolver.SCHEME_FILE.equals(lScheme))
        {
            InputStream lInput = null;

            try
            {
                lInput = getContentResolver().openInputStream(aUri);

                if (lInput != null)
                {
                    final StringBuffer   lBuf = new StringBuffer();
                    // InputStreamReader uses the platform default charset, which is UTF-8 on
                    // Android.
                    final BufferedReader lIn  = new BufferedReader(new InputStreamReader(lInput));
                    String               lLine;

                    if (lInput != null)
                        while ((lLine=lIn.readLine()) != null)
                            lBuf.append(lLine+"\n");

                    lInput.close();

                    // aData is overwritten even when parsing yields null, so an earlier successful
                    // read is discarded.
                    aData = Profile.ProfileData.fromJSONString(this, lBuf.toString());

                    if (aData != null)
                        lSuccess = true;
                }
            }
            catch (Throwable e) { e.printStackTrace(); }
            finally
            {
                if (lInput != null)
                    try { lInput.close(); } catch (Throwable e) { e.printStackTrace(); }
            }
        }

        return lSuccess;
    }

    private void handleImportSuccess()
    {
        final InfoDialogFragment lDialog = InfoDialogFragment.getInstance(getString(R.string.text_import_data_title_success), getString(R.string.text_import_data_text_success));

        lDialog.setOnDismissListener(new AbstractDialogFragment.OnDismissListener()
        {
            public void onDismiss(DialogFragment aDialog)
            {
                restartApp();
            }
        });

        lDialog.show(getSupportFragmentManager(), "InfoDialogFragment");
    }

    private void handleImportFailed()
    {
        final InfoDialogFragment lDialog = InfoDialogFragment.getInstance(getString(R.string.text_import_data_title_failed), getString(R.string.text_import_data_text_failed));

        lDialog.setOnDismissListener(new AbstractDialogFragment.OnDismissListener()
        {
            public void onDismiss(DialogFragment aDialog)
            {
                finish();
            }
        });

        lDialog.show(getSupportFragmentManager(), "InfoDialogFragment");
    }

    private void restartApp()
    {
        Intent lIntent = new Intent(this, MainActivity.class);

        lIntent.putExtra("restart", true);
        // NEW_TASK with CLEAR_TOP, plus CLEAR_TASK on HONEYCOMB and later, starts MainActivity in
        // a fresh task. The restart extra is passed along with it.
        lIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(lIntent);
        finish();
    }
}
