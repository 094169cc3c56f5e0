/*
 * Sets the duration of the default transition by reflection, reaching up to three static fields
 * named sDefaultTransition: the platform TransitionManager's and those of two support-library
 * classes loaded by name. Each run block stands alone and catches every Throwable, so a class,
 * field or method that is absent is skipped without stopping the later blocks.
 */
package de.evlator.support.transition

import android.os.Build
import android.transition.Transition
import android.transition.TransitionManager

object TransitionManagerUtil {
    fun setDefaultDuration(duration: Long) {
        run {
            // The platform transition framework exists from KitKat on, so on older releases this
            // block is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    val declaredField = TransitionManager::class.java
                        .getDeclaredField("sDefaultTransition")
                    declaredField.setAccessible(true)
                    // Passing null reads the static field; a value that is not a Transition
                    // throws, and the catch below swallows it.
                    val transition = declaredField[null] as Transition
                    transition.setDuration(duration)
                } catch (ignore: Throwable) {
                }
            }
        }
        run {
            try {
                // return@run leaves only this block, so the next block still runs.
                val classLoader = TransitionManagerUtil::class.java.classLoader ?: return@run
                val declaredField = classLoader.loadClass("android.support.transition.TransitionManagerPort")
                    .getDeclaredField("sDefaultTransition")
                declaredField.setAccessible(true)
                val transition = declaredField[null]
                // These classes are known only by name here, so setDuration is looked up with a
                // primitive long parameter and invoked reflectively.
                classLoader.loadClass("android.support.transition.TransitionPort")
                    .getMethod("setDuration", java.lang.Long.TYPE)
                    .invoke(transition, duration)
            } catch (ignore: Throwable) {
            }
        }
        run {
            try {
                val classLoader = TransitionManagerUtil::class.java.classLoader ?: return@run
                val declaredField = classLoader.loadClass("android.support.transition.TransitionManager")
                    .getDeclaredField("sDefaultTransition")
                declaredField.setAccessible(true)
                val transition = declaredField[null]
                classLoader.loadClass("android.support.transition.Transition")
                    .getMethod("setDuration", java.lang.Long.TYPE)
                    .invoke(transition, duration)
            } catch (ignore: Throwable) {
            }
        }
    }
}
