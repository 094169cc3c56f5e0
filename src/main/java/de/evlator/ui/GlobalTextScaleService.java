package de.evlator.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;

public class GlobalTextScaleService {
    // Fields ======================================================================================

    // -- Class Members --------------------------------------------------------

    private static final IGlobalTextScaleObserver[] EMPTY = new IGlobalTextScaleObserver[0];

    /**
     * The scale is read once per process and then served from memory. Later changes to the
     * preference made outside setTextScale are not seen.
     */
    private static boolean textScaleLoaded;

    private static float textScale;

    /**
     * A plain list: adding the same observer twice makes it notified twice, and each remove drops
     * only one entry.
     */
    private static ArrayList<IGlobalTextScaleObserver> observers = new ArrayList<>();

    // Constructors ================================================================================

    private GlobalTextScaleService() {
        // Diese Klasse kann nicht instanziiert werden
    }

    // Methods =====================================================================================

    /**
     * Registriert einen Observer, der bei {@link #setTextScale(Context, float)} aufgerufen wird mit der
     * gesetzten textScale. Registrierte Observer müssen durch {@link #unregisterObserver(IGlobalTextScaleObserver)} aus der
     * Liste der Observer genommen werden.
     * 
     * @param observer Observer
     * @return {@code true}, wenn der Observer erfolgreich registriert wurde, ansonsten {@code false}
     */
    public static boolean registerObserver(final IGlobalTextScaleObserver observer) {
        return observers.add(observer);
    }

    /**
     * Deregistriert einen Observer, der vorher durch {@link #registerObserver(IGlobalTextScaleObserver)} registriert wurde.
     * 
     * @param observer Observer
     * @return {@code true}, wenn der Observer erfolgreich deregistriert wurde, ansonsten {@code false}
     */
    public static boolean unregisterObserver(final IGlobalTextScaleObserver observer) {
        return observers.remove(observer);
    }

    /**
     * Liefert den Wert für die globale Text-Skalierung.
     * 
     * @param context Context
     * @return Text-Skalierung
     */
    public static float getTextScale(final Context context) {
        if (!textScaleLoaded) {
            // 1.0 when nothing is stored.
            textScale = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getFloat("textScale", 1.0f);
            textScaleLoaded = true;
        }
        return textScale;
    }

    /**
     * Setzt die globale Text-Skalierung
     * 
     * @param context Context
     * @param inScale Verkleinerungs-/Vergrößerungsfaktor
     */
    public static void setTextScale(final Context context, final float inScale) {
        // Reading first ensures the comparison is against the stored value. An equal value writes
        // nothing and notifies no one.
        if (getTextScale(context) != inScale) {
            textScale = inScale;
            final SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
            // 1 is the default, so the key is removed instead of storing it.
            if (textScale == 1) {
                editor.remove("textScale");
            } else {
                editor.putFloat("textScale", inScale);
            }
            // apply writes asynchronously; commit blocks and is used only where apply is not
            // available.
            if (Build.VERSION.SDK_INT >= 9) {
                editor.apply();
            } else {
                editor.commit();
            }
            // Iterates over a copy, so observers may unregister during the callback.
            for (final IGlobalTextScaleObserver observer : observers.toArray(EMPTY)) {
                observer.onGlobalTextScaleChanged(inScale);
            }
        }
    }

    public interface IGlobalTextScaleObserver {
        /**
         * Methode, welche aufgerufen wird, sobald die Text-Skalierung gesetzt wurde.
         * 
         * @param inScale Neue Text-Skalierung
         */
        void onGlobalTextScaleChanged(float inScale);
    }
}
