package de.evlator.translation

/**
 * text may be null when the provider drops the translation for the key.
 */
interface OnTranslationTextChangeListener {
    /**
     * Called if the text associated with the given `key` has received a change.
     *
     * @param key   the used key to register this listener
     * @param text  the new translation text
     */
    fun onTranslationTextChanged(key: String, text: String?)
}
