/*
 * Maps widget ids, stored as string keys, to places kept in one JSON file, converting through
 * Place.toJson and Place.fromJson. Every public call takes the same lock and reads the whole file
 * first; put, remove and renameMatching then write the full map back through a temporary file and
 * rename. renameMatching compares Place.key() values, so every widget showing a place with that
 * key gets the new place.
 */
package net.meldanor.wetter.data

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Orte der Widgets, gespeichert je appWidgetId. Alle Zugriffe sind synchronisiert.
 */
object WidgetStore {
    private val lock = Any()

    /**
     * Null when the file is missing or holds no object under this id.
     */
    fun get(context: Context, widgetId: Int): Place? = synchronized(lock) {
        read(context).optJSONObject(widgetId.toString())?.let(Place::fromJson)
    }

    fun put(context: Context, widgetId: Int, place: Place) = synchronized(lock) {
        val all = read(context)
        all.put(widgetId.toString(), place.toJson())
        write(context, all)
    }

    /**
     * Writes the file even when the id had no entry.
     */
    fun remove(context: Context, widgetId: Int) = synchronized(lock) {
        val all = read(context)
        all.remove(widgetId.toString())
        write(context, all)
    }

    /** Alle gespeicherten Orte. */
    fun all(context: Context): List<Place> = synchronized(lock) {
        val all = read(context)
        val result = mutableListOf<Place>()
        val keys = all.keys()
        while (keys.hasNext()) {
            // Values that are not JSON objects are skipped.
            all.optJSONObject(keys.next())?.let { result.add(Place.fromJson(it)) }
        }
        result
    }

    /**
     * Orte ersetzen, die denselben Schluessel tragen. Andere Eintraege bleiben unangetastet.
     * Kein Treffer, keine Schreiblast.
     */
    fun renameMatching(context: Context, key: String, place: Place) = synchronized(lock) {
        val all = read(context)
        var changed = false
        val keys = all.keys()
        val names = mutableListOf<String>()
        // Keys are copied into a list first, so the loop works on a fixed set of keys while
        // entries are replaced.
        while (keys.hasNext()) names.add(keys.next())
        for (k in names) {
            val existing = all.optJSONObject(k) ?: continue
            // Example: widgets 3 and 7 both store a place whose key equals key, so both get the
            // new place and one write follows.
            if (Place.fromJson(existing).key() != key) continue
            all.put(k, place.toJson())
            changed = true
        }
        if (changed) write(context, all)
    }

    private fun read(context: Context): JSONObject {
        val file = file(context)
        if (!file.exists()) return JSONObject()
        return try {
            JSONObject(file.readText())
        } catch (e: Exception) {
            // A missing or unparseable file yields an empty map, so the next write keeps only what
            // the caller adds.
            JSONObject()
        }
    }

    private fun write(context: Context, json: JSONObject) {
        val file = file(context)
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.toString())
        if (file.exists()) file.delete()
        // Same delete-then-rename order as the weather cache, using a separate file name.
        tmp.renameTo(file)
    }

    private fun file(context: Context) = File(context.filesDir, "jw-widgets.json")
}
