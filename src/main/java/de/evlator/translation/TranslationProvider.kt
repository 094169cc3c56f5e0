package de.evlator.translation

/**
 * This interface is used to get and register translations.
 */
interface TranslationProvider {
    /**
     * Callback-Methoden für Events vom Übersetzungsdienst.
     */
    interface TranslationServiceCallback {
        /**
         * Callback-Methode für ein Text-Änderung-Event.
         *
         * @param key   the used key to register a listener
         * @param text  the new translation text
         */
        fun fireOnTranslationTextChanged(key: String, text: String?)

        /**
         * Liefert Informationen darüber, ob neue Listener registriert wurden bzw. noch welche vorhanden
         * sind.
         *
         * @return `true` wenn es Listener gibt
         */
        fun hasListeners(): Boolean
    }

    /**
     * Callback-Methode, wenn für einen Schlüssel der erste Listener registriert wurde.
     *
     * @param key         the associated key
     * @param fireChanged `true`, wenn der aktuelle Text geliefert werden soll, sonst `false`
     */
    fun onTranslationKeyRegistered(key: String, fireChanged: Boolean)

    /**
     * Callback-Methode, wenn für einen Schlüssel der letzte Listener deregistriert wurde.
     *
     * @param key                   the associated key
     * @param noMoreListenersAtAll  `true`, wenn global gar keine Listener mehr registriert sind
     */
    fun onTranslationKeyUnregistered(key: String, noMoreListenersAtAll: Boolean)

    /**
     * Prüft, ob die Übersetzungen zu dem gewünschten Schlüssel existiert.
     *
     * @param key                   the key to check
     *
     * @return `true` if the specified `key` has translations in this provider, otherwise `false`
     */
    fun hasKey(key: String): Boolean

    /**
     * Liest die Übersetzung mit dem gegebenen `key` aus.
     *
     * @param key                   the key for which the text to fetch
     * @param defaultValue          the default value to return, if there is no translation for the specified `key`
     *
     * @return  the translation or the default value or `null`
     */
    fun getText(key: String, defaultValue: CharSequence?): CharSequence?

    /**
     * Liest die Übersetzung mit dem gegebenen `key` als String aus.
     *
     * @param key                   the key for which the text to fetch
     * @param defaultValue          the default value to return, if there is no translation for the specified `key`
     *
     * @return  the translation or the default value or `null`
     */
    fun getString(key: String, defaultValue: String?): String?

    /**
     * Registriert einen Callback, um Text-Änderungen für einzelne Übersetzungen mitzubekommen. Dieser
     * Callback darf nur von einem Supportobjekt benutzt werden, wie z. B. dem `TranslationService`.
     *
     * @param callback  the listener for text changes
     */
    fun setTranslationServiceCallback(callback: TranslationServiceCallback)
}
