/*
 * Keeps an in-memory key-to-text map in a lazily created singleton and reports text changes
 * through the single TranslationServiceCallback it accepts. setTranslations merges a new map into
 * the stored one and fires events only when the callback reports listeners; reads return the
 * default when a key is absent.
 */
package de.evlator.translation

import java.util.LinkedHashMap

class SimpleTranslationProvider
/**
 * Constructor.
 */
private constructor() : TranslationProvider {
	private var callback: TranslationProvider.TranslationServiceCallback? = null

	/**
	 * The current known translations.
	 */
	private val translations = LinkedHashMap<String, String?>()

	/**
	 * Sets the translations.
	 *
	 * @param translations  the translations to be set or to be replaced
	 */
	fun setTranslations(translations: MutableMap<String, String>?) {
		// Holds the field's callback only when it reports listeners; otherwise it stays null.
		var callback: TranslationProvider.TranslationServiceCallback? = null
		if (translations == null || translations.isEmpty()) {
			if (!this.translations.isEmpty()) {
				// Wenn kein Callback gesetzt ist, dann gibt es für die Übersetzungen keine Verwendung, lösche also alle
				val CALLBACK = if (this.callback == null || !this.callback!!.hasListeners()) null else this.callback
				if (CALLBACK == null) {
					this.translations.clear();
				}
				else {
					val it: MutableIterator<String> = this.translations.keys.iterator()
					while (it.hasNext()) {
						val key = it.next()
						// Each key is removed before its null event fires, so a listener querying
						// the provider then finds the key gone.
						it.remove()
						CALLBACK.fireOnTranslationTextChanged(key, null)
					}
				}
			}
		}
		else if (this.translations.isEmpty()) {
			// When nothing is stored yet, all new entries are copied in and each one is announced.
			this.translations.putAll(translations)
			callback = if (this.callback == null || !this.callback!!.hasListeners()) null else this.callback
			if (callback != null) {
				val it: MutableIterator<MutableMap.MutableEntry<String, String?>> = this.translations.entries.iterator()
				while (it.hasNext()) {
					val entry = it.next()
					callback.fireOnTranslationTextChanged(entry.key, entry.value)
				}
			}
		}
		else {
			callback = if (this.callback == null || !this.callback!!.hasListeners()) null else this.callback
			if (callback != null) {
				val it = this.translations.entries.iterator()
				while (it.hasNext()) {
					val entry = it.next()
					// Keys present in both maps fire only if the text differs; for old {a=1,b=2}
					// and new {a=1,b=3,c=4}, only b fires, with 3.
					if (translations.containsKey(entry.key)) {
						val text = translations.get(entry.key)
						if (text != entry.value) {
							entry.setValue(text)
							callback.fireOnTranslationTextChanged(entry.key, text)
						}
					}
					else {
						// Keys missing from the new map are dropped here without an event, unlike
						// the clearing path above, which fires null.
						it.remove();
					}
				}
				// The second pass adds keys found only in the new map, such as c, firing each one.
				for (entry in translations.entries) {
					if (!this.translations.containsKey(entry.key)) {
						this.translations.put(entry.key, entry.value)
						callback.fireOnTranslationTextChanged(entry.key, entry.value)
					}
				}
			}
			else {
				// Wenn kein Callback gesetzt ist, dann gibt es für die alten Übersetzungen keine Verwendung, lösche diese und übernimm die neuen
				this.translations.clear()
				this.translations.putAll(translations)
			}
		}
	}

	// When asked, the current text is delivered at once, falling back to the key itself.
	override fun onTranslationKeyRegistered(key: String, fireChanged: Boolean) {
		if (fireChanged) {
			if (this.callback != null) {
				this.callback!!.fireOnTranslationTextChanged(key, getString(key, key))
			}
		}
	}

	override fun onTranslationKeyUnregistered(key: String, noMoreListenersAtAll: Boolean) {
	}

	override fun hasKey(key: String): Boolean {
		return this.translations.containsKey(key)
	}

	override fun getText(key: String, defaultValue: CharSequence?): CharSequence? {
		val translations: MutableMap<String, String?> = this.translations
		return if (translations.containsKey(key)) translations.get(key) else defaultValue
	}

	override fun getString(key: String, defaultValue: String?): String? {
		val translations: MutableMap<String, String?> = this.translations
		return if (translations.containsKey(key)) translations.get(key) else defaultValue
	}

	@Synchronized
	override fun setTranslationServiceCallback(callback: TranslationProvider.TranslationServiceCallback) {
		// Setting the same callback again is allowed; a different one throws.
		if (this.callback != null && this.callback != callback) {
			throw IllegalStateException("service callback is already set")
		}
		this.callback = callback
	}

	companion object {
		private var sInstance: SimpleTranslationProvider? = null

		@JvmStatic
		val instance: SimpleTranslationProvider
			/**
			 * Gets the only instance of this class.
			 *
			 * @return  the only instance of this class
			 */
			get() {
				// The outer check skips the lock once the instance exists; the inner check stops
				// two threads from both constructing it.
				if (Companion.sInstance == null) {
					synchronized(SimpleTranslationProvider::class.java) {
						if (Companion.sInstance == null) {
							Companion.sInstance = SimpleTranslationProvider()
						}
					}
				}
				return Companion.sInstance!!
			}
	}
}
