package de.evlator.translation

/**
 * Interface to provide a key to translate a text.
 */
interface Translatable {
    /**
     * Gets the translation key to be used for translation.
     *
     * @return  the translation key or `null`
     */
    /**
     * Sets the translation key.
     *
     * @param key   the translation key to be used or `null`
     */
    var translationKey: String?
}
