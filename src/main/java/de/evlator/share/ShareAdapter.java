/*
 * Runs at most one share at a time across all adapter instances. A caller first builds a
 * ShareContext for a ShareType with createShareContext, then passes it to share(). share() checks
 * that the target is available and records the context in a class-wide static as the running one.
 * If the context holds a bitmap, it writes that bitmap to external storage on a background task
 * and re-enters itself afterwards. It then launches the intent for the type. Start, finish and
 * failure reach subclasses through abstract callbacks, posted to the main looper when fired from
 * another thread. A share ends with onActivityResult carrying the share request code, with a
 * failure, or right after launch for WHATSAPP.
 */
package de.evlator.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Browser;
import android.text.format.DateFormat;

import de.evlator.io.FileManager;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Subclasses implement the three progress callbacks and must forward their activity's
 * onActivityResult here so that shares can finish.
 */
public abstract class ShareAdapter {

    /** Request-code for identify external activity-result. */
    private static final int REQUEST_CODE_SHARE = 1895760127;

    /**
     * The share in progress, shared by every adapter and guarded by ShareAdapter.class. Null means
     * no share is running.
     */
    private static ShareContext aRunningContext;

    /*
     * utility methods
     */

    public static boolean isShareTypeAvailable(Context pContext, ShareType pShareType) {
        // A null type gives false. Each case asks the package manager whether some activity
        // resolves an intent like the one its share method sends. DEVICE accepts any handler of
        // text/plain.
        if (pShareType != null) {
            switch (pShareType) {
                case GOOGLEPLUS:
                    return pContext
                            .getPackageManager()
                            .resolveActivity(
                                    new Intent(Intent.ACTION_SEND)
                                            .setPackage("com.google.android.apps.plus")
                                            .setType("text/plain"), 0) != null;
                case WHATSAPP:
                    return pContext
                    .getPackageManager()
                    .resolveActivity(
                            new Intent(Intent.ACTION_SEND)
                                    .setPackage("com.whatsapp")
                                    .setType("text/plain"), 0) != null;
                case EMAIL:
                    return pContext
                            .getPackageManager()
                            .resolveActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:")), 0) != null;
                case DEVICE:
                    return pContext
                            .getPackageManager()
                            .resolveActivity(
                                    new Intent(Intent.ACTION_SEND)
                                            .setType("text/plain"), 0) != null;
            }
        }
        return false;
    }

    /**
     * A null type gives false; WHATSAPP is the only type that reports false.
     */
    public static boolean isExternal(ShareType pShareType) {
        if (pShareType != null) {
            switch (pShareType) {
                case GOOGLEPLUS:
                case EMAIL:
                case DEVICE:
                    return true;
            }
        }
        return false;
    }

    /**
     * Walks the ContextWrapper chain until it reaches an Activity. It returns null for any other
     * context, and stops if a wrapper returns itself as its base, which would otherwise loop
     * forever.
     */
    private static Activity getActivity(Context pContext) {
        while (pContext != null) {
            if (pContext instanceof Activity) {
                return (Activity) pContext;
            } else if (pContext instanceof ContextWrapper) {
                final Context tContext = ((ContextWrapper) pContext).getBaseContext();
                if (pContext == tContext) {
                    break;
                } else {
                    pContext = tContext;
                }
            } else {
                break;
            }
        }
        return null;
    }

    /**
     * Only the reference to the temporary picture is dropped; the file on disk stays.
     */
    private static void removeRunningContext(Context pContext) {
        synchronized (ShareAdapter.class) {
            if (aRunningContext != null) {
                aRunningContext.tmpPicture = null;
                aRunningContext = null;
            }
        }
    }

    /*
     * attributes
     */

    protected final Activity aActivity;
    /**
     * Set by fireProgressStart and cleared on finish or failure, so each share fires start and
     * finish at most once.
     */
    private boolean aRunning;
    /**
     * Bound to the activity's main looper, so the callbacks run on that thread.
     */
    private Handler aHandler;

    public ShareAdapter(Activity pActivity) {
        aActivity = pActivity;
        aHandler = new Handler(pActivity.getMainLooper());
    }

    /*
     * callback
     */

    public void onActivityCreate(Bundle pSavedInstanceState) {
    }

    public void onActivityStart() {
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
    }

    /**
     * A second start while a share is running is ignored. The callback runs directly on the main
     * thread and is posted from any other thread.
     */
    synchronized void fireProgressStart() {
        if (!aRunning) {
            aRunning = true;
            if (aHandler.getLooper().getThread() != Thread.currentThread()) {
                aHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        onShareProgressStarted();
                    }
                });
            } else {
                onShareProgressStarted();
            }
        }
    }

    public abstract void onShareProgressStarted();

    /**
     * Runs only while a share is running. So a finish that follows a failure, or a duplicate
     * activity result, has no effect. The running context is cleared before listeners hear of it.
     */
    synchronized void fireProgressFinished(final String message) {
        if (aRunning) {
            removeRunningContext(aActivity);

            aRunning = false;
            if (aHandler.getLooper().getThread() != Thread.currentThread()) {
                aHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        onShareProgressFinished(message);
                    }
                });
            } else {
                onShareProgressFinished(message);
            }
        }
    }

    public abstract void onShareProgressFinished(String message);

    /**
     * Unlike the start and finish methods, this runs regardless of aRunning. A share rejected
     * before it starts, for example an unavailable type, still reaches onShareFailed without any
     * start callback.
     */
    synchronized void fireFailed(Context pContext, final String message,
            final boolean pRetry) {
        if (aHandler.getLooper().getThread() != Thread.currentThread()) {
            aHandler.post(new Runnable() {

                @Override
                public void run() {
                    onShareFailed(message, pRetry);
                }
            });
        } else {
            onShareFailed(message, pRetry);
        }

        removeRunningContext(pContext);

        aRunning = false;
    }

    public abstract void onShareFailed(String pMessage, boolean pRetryable);

    /**
     * Any result code, including cancel, finishes the share with a null message. Results that
     * arrive after the running context was cleared are ignored.
     */
    public synchronized void onActivityResult(Activity pActivity, int pRequestCode, int pResultCode,
            Intent pData) {
        if (aRunningContext != null && pRequestCode == REQUEST_CODE_SHARE) {
            fireProgressFinished(null);
        }
    }

    /*
     * share
     */

    public static Drawable getShareTypeDrawable(Context context, ShareType shareType) {
        return null;
    }

    /**
     * Only GOOGLEPLUS and EMAIL report bitmap support.
     */
    public boolean supportsBitmap(ShareType shareType) {
        if (shareType != null) {
            switch (shareType) {
                case GOOGLEPLUS:
                case EMAIL:
                    return true;
            }
        }
        return false;
    }

    /**
     * Create a share-context.
     * 
     * @param pShareType
     * @param pText
     * @param pPicture
     * @return context that can be used for {@link #share(Context, ShareContext)}.
     */
    public ShareContext createShareContext(Context pContext, ShareType pShareType, String pTitle,
            String pText, Bitmap pPicture, String pLink, String pPictureUrl, boolean pForget) {
        // A null type gives null. Each type copies only the fields its share method reads. A title
        // is kept only for EMAIL and DEVICE, and a bitmap only for GOOGLEPLUS and EMAIL.
        if (pShareType != null) {

            final ShareContext tContext = new ShareContext();

            switch (pShareType) {
                case GOOGLEPLUS:
                    tContext.text = Helper.selectNotEmpty(pText);
                    tContext.picture = pPicture;
                    break;
                case WHATSAPP:
                    tContext.text = Helper.selectNotEmpty(pText);
                    break;
                case EMAIL:
                    tContext.title = Helper.selectNotEmpty(pTitle);
                    tContext.text = Helper.selectNotEmpty(pText);
                    tContext.picture = pPicture;
                    break;
                case DEVICE:
                    tContext.title = Helper.selectNotEmpty(pTitle);
                    tContext.text = Helper.selectNotEmpty(pText);
                    break;
                default:
                    return null;
            }
            // Set for every type that reaches this point, so a returned context always has an
            // adapter and a type.
            tContext.adapter = this;
            tContext.shareType = pShareType;
            return tContext;
        }
        return null;
    }

    /**
     * Shares the text and title to Google+, attaching a generated single-colored JPEG image.
     * 
     * @param shareContext
     */
    private void shareGooglePlus(final Activity context, final ShareContext shareContext) {

        // Draws a 200x200 single-colour bitmap and compresses it to JPEG at quality 100 in memory.
        final ByteArrayOutputStream tByteArrayOutputStream = new ByteArrayOutputStream();
        final Bitmap tBitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);

        Canvas tCanvas = new Canvas(tBitmap);
        tCanvas.drawColor(0xFF7F00FF);
        tBitmap.compress(Bitmap.CompressFormat.JPEG, 100, tByteArrayOutputStream);
        // Recycling is possible here because the JPEG bytes are already in the stream.
        tBitmap.recycle();

        // The bytes are written through FileManager into a file under the external cache
        // directory. That file's Uri becomes the EXTRA_STREAM of the intent.
        final File tCacheDir = context.getExternalCacheDir();
        FileManager.mkdir(tCacheDir);
        
        final File pPictureFile = FileManager.createRandomFile(context.getPackageName(), ".jpg",
                tCacheDir);
        FileManager.putContent(pPictureFile,
                new ByteArrayInputStream(tByteArrayOutputStream.toByteArray()));
        
        final Intent tIntent = new Intent(Intent.ACTION_SEND);
        tIntent.setType("text/plain");
        tIntent.setPackage("com.google.android.apps.plus");
        tIntent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
        tIntent.putExtra(Intent.EXTRA_TEXT, shareContext.text);
        tIntent.putExtra(Intent.EXTRA_TITLE, shareContext.title);
        tIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pPictureFile));

        try {

            // The result comes back through onActivityResult with REQUEST_CODE_SHARE and finishes
            // the share. A missing target is a failure that cannot be retried.
            context.startActivityForResult(tIntent, REQUEST_CODE_SHARE);

        } catch (ActivityNotFoundException e) {
            Log.e(this, e);
            fireFailed(context, "Fehler?", false);
        }
    }

    boolean shareDevice(Activity pActivity, ShareContext pShareContext) {
        // Failing with both fields null can be retried. Either field alone is enough, and a
        // missing one is sent as Helper.EMPTY_STRING.
        if (pShareContext.title == null && pShareContext.text == null) {
            fireFailed(pActivity, "Es wurde kein Text eingeben", true);
            return false;
        }
        try {
            final Intent tIntent = new Intent();

            tIntent.setAction(Intent.ACTION_SEND);
            tIntent.putExtra(Intent.EXTRA_TITLE, (String) Helper.selectNotNull(pShareContext.title, Helper.EMPTY_STRING));
            tIntent.putExtra(Intent.EXTRA_TEXT, (String) Helper.selectNotNull(pShareContext.text, Helper.EMPTY_STRING));
            tIntent.setType("text/plain");
            // Wrapping the intent in a chooser makes the user pick the target app on every share.
            pActivity.startActivityForResult(Intent.createChooser(tIntent, "Teilen über:"),
                    REQUEST_CODE_SHARE);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(this, e);
            fireFailed(pActivity, "Es wurde passende App gefunden.", true);
        }
        return false;
    }
    
    void shareEmail(Activity pActivity, ShareContext pShareContext) {
        // Title and text are URI-encoded into the mailto query. For example, title "a b" becomes
        // subject=a%20b.
        final Intent tIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:?subject=".
                concat(Uri.encode(Helper.selectNotNull(pShareContext.title, Helper.EMPTY_STRING))).
                concat("&body=").
                concat(Uri.encode(Helper.selectNotNull(pShareContext.text, Helper.EMPTY_STRING)))
            ));
        tIntent.putExtra(Browser.EXTRA_APPLICATION_ID, pActivity.getPackageName());

        // pictureFile wins over the temporary file that createPictureFile wrote.
        if (pShareContext.pictureFile != null) {
            tIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pShareContext.pictureFile));
        } else if (pShareContext.tmpPicture != null) {
            tIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pShareContext.tmpPicture));
        }

        try {

            pActivity.startActivityForResult(tIntent, REQUEST_CODE_SHARE);

        } catch (ActivityNotFoundException e) {
            Log.e(this, e);
            fireFailed(pActivity, "Fehler?", false);
        }
    }

    boolean shareWhatsApp(final Activity activity, ShareContext shareContext) {
        Intent tIntent = new Intent(Intent.ACTION_SEND)
            .setPackage("com.whatsapp")
            .setType("text/plain")
            .putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName())
            .putExtra(Intent.EXTRA_TEXT, shareContext.text);
        try {
            // Started without a result, so no onActivityResult arrives. The share is finished
            // right after launch.
            activity.startActivity(tIntent);
            fireProgressFinished(null);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(this, e);
            fireFailed(activity, "Es ist ein Fehler beim Aufrufen von WhatsApp aufgetreten.", false);
        }
        
        return false;
    }

    void createPictureFile(final Context pContext, final ShareContext pShareContext) {

        // The write runs on a background thread; onPostExecute continues the share on the main
        // thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {

                    // try standard pictures-directory
                    File tPicturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    // Falls back to the storage root when the pictures path is not a directory and
                    // either exists as something else or cannot be created.
                    if (!tPicturesPath.isDirectory() && (tPicturesPath.exists() || !tPicturesPath.mkdirs())) {
                        tPicturesPath = null;
                    }
                    
                    // fallback to standard storage
                    if (tPicturesPath == null) {
                        tPicturesPath = Environment.getExternalStorageDirectory();
                    }

                    if (tPicturesPath != null) {
                        // build new filename
                        tPicturesPath = new File(tPicturesPath,
                                pContext.getString(pContext.getApplicationInfo().labelRes) + DateFormat.format(" yyyy-MM-dd kk-mm-ss", System.currentTimeMillis()) + ".png");
                        
                        // create file and save bitmap
                        FileOutputStream tFileOutputStream = new FileOutputStream(tPicturesPath);
                        // tmpPicture is set only after a successful compress; a failed compress
                        // deletes the partial file. An IOException leaves tmpPicture null.
                        if (pShareContext.picture.compress(Bitmap.CompressFormat.PNG, 100, tFileOutputStream)) {
                            tFileOutputStream.close();
                            pShareContext.tmpPicture = tPicturesPath;
                            
                        // delete file, because something failed
                        } else {
                            tFileOutputStream.close();
                            tPicturesPath.delete();
                        }
                    }

                } catch (IOException e) {
                    Log.e(this, e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (pShareContext.tmpPicture != null) {
                    // Re-enters share(). It passes the checks because this context is the running
                    // one and tmpPicture is now set. The repeated fireProgressStart is ignored,
                    // since aRunning is already true.
                    share(pContext, pShareContext);
                } else {
                    // Failing here clears the running context, and the caller may retry.
                    fireFailed(pContext, "Bild konnte nicht zwischengespeichert werden.", true);
                }
            }
        }.execute();
    }

    public void share(Context pContext, ShareContext pShareContext) {
        synchronized (ShareAdapter.class) {
            // A different running context is refused through onShareFailed directly, not
            // fireFailed, so the running share keeps its state. The same context may re-enter, as
            // createPictureFile does.
            if (aRunningContext != null && aRunningContext != pShareContext) {
                onShareFailed("Es läuft noch ein Teilen-Vorgang", false);
                return;
            } else if (!isShareTypeAvailable(pContext, pShareContext.shareType)) {
                fireFailed(pContext, "Hierüber kann leider nicht geteilt werden.", false);
                return;
            }

            final Activity tActivity = ShareAdapter.getActivity(pContext);
            if (tActivity != null) {

                fireProgressStart();

                // Set before the picture write and dispatch, so other shares are rejected
                // meanwhile and onActivityResult can finish this share.
                aRunningContext = pShareContext;

                // The picture has to be on disk before sending, so share() returns here and runs
                // again from onPostExecute. aRunningContext stays set during the write.
                if (pShareContext.picture != null && pShareContext.tmpPicture == null) {
                    createPictureFile(tActivity, pShareContext);
                    return;
                }

                // A share method that fails clears the state through fireFailed. One that succeeds
                // leaves the context running until onActivityResult, except WHATSAPP, which
                // finishes at once.
                switch (pShareContext.shareType) {
                    case GOOGLEPLUS: {
                        shareGooglePlus(tActivity, pShareContext);
                        break;
                    }
                    case EMAIL: {
                        shareEmail(tActivity, pShareContext);
                        break;
                    }
                    case DEVICE: {
                        shareDevice(tActivity, pShareContext);
                        break;
                    }
                    case WHATSAPP: {
                        shareWhatsApp(tActivity, pShareContext);
                        break;
                    }
                    default: {
                        removeRunningContext(pContext);
                        return;
                    }
                }
            } else {
                // startActivityForResult needs an Activity, so any other context fails here.
                fireFailed(pContext, "Es ist ein interner Fehler aufgetreten.", false);
            }
        }
    }

}
