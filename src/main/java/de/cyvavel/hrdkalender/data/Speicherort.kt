package de.cyvavel.hrdkalender.data

import android.content.Context

/**
 * Using applicationContext means no Activity is held through the returned context.
 */
object Speicherort {
    /**
     * Liefert den gerätegeschützten Speicherkontext der Anwendung.
     */
    fun kontext(context: Context): Context = context.applicationContext.createDeviceProtectedStorageContext()
}
