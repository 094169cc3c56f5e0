package de.evlator.translation

import java.util.Locale

/**
 * Connects one provider with the listeners. Listener keys are stored uppercased with
 * Locale.ENGLISH, so registration and lookup ignore case.
 */
object TranslationService {
    private var sProvider: TranslationProvider? = null

    /**
     * Neue Listener, geordnet nach Absprungschlüssel.
     */
    private var sChangeListeners: MutableMap<String, MutableSet<OnTranslationTextChangeListener>>? = null

    /**
     * Setzt den Provider für die Übersetzungen.
     *
     * @param provider  the translation provider
     */
    @JvmStatic
    fun setTranslationProvider(provider: TranslationProvider) {
        // The provider can be set only once. Passing the same instance again does nothing; a
        // different one throws IllegalStateException.
        if (sProvider == null) {
            synchronized(TranslationService::class.java) {
                if (sProvider == null) {
                    sProvider = provider;
                    sProvider!!.setTranslationServiceCallback(object : TranslationProvider.TranslationServiceCallback {
                        override fun fireOnTranslationTextChanged(key: String, text: String?) {
                            if (sChangeListeners != null) {
                                // The provider may fire with any case. Lookup uses the uppercased
                                // key, while listeners receive the key exactly as fired.
                                val listeners = sChangeListeners!![key.uppercase(Locale.ENGLISH)]
                                if (listeners != null) {
                                    for (changeListener in listeners) {
                                        changeListener.onTranslationTextChanged(key, text)
                                    }
                                }
                            }
                        }

                        override fun hasListeners(): Boolean {
                            if (sChangeListeners != null) {
                                // Emptied sets stay in the map, so each set has to be checked
                                // instead of the map size.
                                for (value in sChangeListeners!!.values) {
                                    if (value.isNotEmpty()) {
                                        return true
                                    }
                                }
                            }
                            return false
                        }
                    }
                    )
                    // Listeners added before the provider existed are announced now, with
                    // fireChanged true so they get the current text. Keys go out in their
                    // uppercased form.
                    if (sChangeListeners != null) {
                        for (entry in sChangeListeners!!.entries) {
                            if (entry.value.isNotEmpty()) {
                                sProvider!!.onTranslationKeyRegistered(entry.key, true)
                            }
                        }
                    }
                }
                else if (sProvider !== provider) {
                    throw IllegalStateException("translation provider is already set")
                }
            }
        }
        else if (sProvider !== provider) {
            throw IllegalStateException("translation provider is already set")
        }
    }

    /**
     * Prüft, ob die Übersetzungen zu dem gewünschten Schlüssel existiert.
     *
     * @param key   the key to check
     *
     * @return `true` if the specified `key` has translations in this provider, otherwise `false`
     */
    @JvmStatic
    fun hasKey(key: String): Boolean {
        // Without a provider no key exists.
        return sProvider != null && sProvider!!.hasKey(key)
    }

    /**
     * Liest die Übersetzung mit dem gegebenen `key` aus.
     *
     * @param key             the key for which the text to fetch
     * @param defaultValue    the default value to return, if there is no translation for the specified `key`
     *
     * @return  the translation or the default value or `null`
     */
    @JvmStatic
    @JvmOverloads
    fun getText(key: String, defaultValue: CharSequence? = key): CharSequence? {
        // Without a provider the default comes back unchanged; by default that is the key itself.
        if (sProvider == null) {
            return defaultValue
        }
        else {
            return sProvider!!.getText(key, defaultValue)
        }
    }

    /**
     * Liest die Übersetzung mit dem gegebenen `key` aus.
     *
     * @param key                   the key for which the text to fetch
     * @param defaultValue          the default value to return, if there is no translation for the specified `key`
     *
     * @return  the translation or the default value or `null`
     */
    @JvmStatic
    @JvmOverloads
    fun getString(key: String, defaultValue: String? = key): String? {
        if (sProvider == null) {
            return defaultValue
        }
        else {
            return sProvider!!.getString(key, defaultValue)
        }
    }

    /**
     * Registriert einen Text-Änderungs-Listener für eine gewünschte Übersetzung.
     *
     * @param key       the key for which the text to be delivered if the text has been changed
     * @param listener  the listener to add
     */
    @JvmStatic
    @Synchronized
    fun addOnTranslationTextChangeListener(key: String, listener: OnTranslationTextChangeListener) {
        if (sChangeListeners == null) {
            // LinkedHashMap keeps keys in registration order.
            sChangeListeners = LinkedHashMap()
        }
        val KEY = key.uppercase(Locale.ENGLISH)
        var listenerSet = sChangeListeners!![KEY]
        if (listenerSet == null) {
            // A key without an entry takes over the set of an entry that has become empty and
            // drops that stale key, so empty entries are recycled instead of piling up. The put
            // happens after the loop, outside the iteration.
            val iterator = sChangeListeners!!.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                if ((entry.value.isEmpty())) {
                    listenerSet = entry.value;
                    iterator.remove()
                    break
                }
            }
            if (listenerSet == null) {
                listenerSet = LinkedHashSet();
            }
            sChangeListeners!![KEY] = listenerSet
        }
        if (listenerSet.add(listener)) {
            // The provider hears only about the first listener of a key, with fireChanged false,
            // so no text is pushed on registration. With no provider yet, setTranslationProvider
            // announces the key later.
            if (listenerSet.size == 1 && sProvider != null) {
                sProvider!!.onTranslationKeyRegistered(KEY, false)
            }
        }
    }

    /**
     * Deregistriert einen Text-Änderungs-Listener für eine bestimmte Übersetzung.
     *
     * @param key       the key for which the text to be delivered if the text has been changed
     * @param listener  the listener to remove
     */
    @JvmStatic
    @Synchronized
    fun removeOnTranslationTextChangeListener(key: String, listener: OnTranslationTextChangeListener) {
        if (sChangeListeners != null) {
            val KEY = key.uppercase(Locale.ENGLISH)
            if (sProvider != null) {
                val listenerSet = sChangeListeners!![KEY]
                if (listenerSet != null) {
                    if (listenerSet.remove(listener)) {
                        // The provider is told only when the last listener of a key leaves.
                        // noMoreListenersAtAll is true when every set in the map is empty. The
                        // empty set stays for reuse by a later add.
                        if (listenerSet.isEmpty()) {
                            var noMoreListenersAtAll = true
                            val iterator: MutableIterator<MutableSet<OnTranslationTextChangeListener>> = sChangeListeners!!.values.iterator()
                            while (iterator.hasNext()) {
                                if ((!iterator.next().isEmpty())) {
                                    noMoreListenersAtAll = false
                                    break;
                                }
                            }
                            sProvider!!.onTranslationKeyUnregistered(KEY, noMoreListenersAtAll)
                        }
                    }
                } else {
                    val listenerSet = sChangeListeners!![KEY]
                    listenerSet?.remove(listener)
                }
            } else {
                // With no provider there is nobody to notify, so the listener is just removed.
                val listenerSet = sChangeListeners!![KEY]
                listenerSet?.remove(listener)
            }
        }
    }

    /**
     * Deregistriert einen Text-Änderungs-Listener für alle Übersetzungen, an denen der gewünschte
     * Listener registriert ist.
     *
     * @param listener  the listener to remove from all keys
     */
    @JvmStatic
    @Synchronized
    fun removeAllOnTranslationTextChangeListener(listener: OnTranslationTextChangeListener) {
        if (sChangeListeners != null) {
            if (sProvider != null) {
                var noMoreListenersAtAll = true
                var keysWithoutListeners: MutableList<String>? = null
                for (entry in sChangeListeners!!.entries) {
                    // Removal changes only the sets, never the map, so iterating the entries stays
                    // valid.
                    if (entry.value.remove(listener)) {
                        if (entry.value.isEmpty()) {
                            if (keysWithoutListeners == null) {
                                keysWithoutListeners = ArrayList()
                            }
                            keysWithoutListeners.add(entry.key)
                        }
                        else {
                            // The flag is decided per entry after that entry's removal, so at the
                            // end it reflects the state once the listener is gone everywhere.
                            noMoreListenersAtAll = false
                        }
                    }
                    else if (!entry.value.isEmpty()) {
                        noMoreListenersAtAll = false
                    }
                }
                if (keysWithoutListeners != null) {
                    for (key in keysWithoutListeners) {
                        // Every key emptied by this call is reported with the same flag.
                        sProvider!!.onTranslationKeyUnregistered(key, noMoreListenersAtAll)
                    }
                    // The listener is already gone from every set after the loop above, so the
                    // final pass is skipped.
                    return
                }
            }
            // Reached with no provider, or when no key was emptied. In the second case the
            // removals above already happened and this pass changes nothing.
            for (value in sChangeListeners!!.values) {
                value.remove(listener)
            }
        }
    }
}
