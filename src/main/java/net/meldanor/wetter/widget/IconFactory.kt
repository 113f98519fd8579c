package net.meldanor.wetter.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.caverock.androidsvg.SVG

/**
 * Renders the Meteocons SVGs (assets/meteocons/) to in-memory ARGB Bitmaps using
 * AndroidSVG and caches them by icon name.
 *
 * The document width/height are overridden so every icon is rendered at the
 * target size.
 */
object IconFactory {
    /**
     * Each icon is a 64×64 ARGB_8888 bitmap, so 64 × 64 × 4 = 16384 bytes per cached entry.
     */
    private const val SIZE = 64
    /**
     * All reads and writes happen inside synchronized(cache), and entries are never evicted.
     */
    private val cache = HashMap<String, Bitmap>()

    /** Bitmap map keyed by the requested icon names. A name without an asset gets
     *  the not-available icon; names that cannot be rendered are omitted. */
    fun bitmaps(context: Context, names: Collection<String>): Map<String, Bitmap> {
        val out = HashMap<String, Bitmap>()
        // Names whose render failed get no entry, so callers must handle a missing key.
        for (n in names) bitmap(context, n)?.let { out[n] = it }
        return out
    }

    private fun bitmap(context: Context, name: String): Bitmap? = synchronized(cache) {
        cache[name]?.let {            // recycled entries are dropped and rendered again
            if (!it.isRecycled) return it
            cache.remove(name)
        }
        // The asset is opened twice on a miss: once here to check it exists and again below to
        // render it.
        val resolved = if (exists(context, name)) name else "not-available"
        val cached = cache[resolved]
        if (cached != null && !cached.isRecycled) { cache[name] = cached; return cached }
        // A recycled fallback is dropped so it is rendered again under both keys.
        if (cached != null) cache.remove(resolved)
        try {
            context.assets.open("meteocons/$resolved.svg").use { stream ->
                val svg = SVG.getFromInputStream(stream)
                svg.documentWidth = SIZE.toFloat()
                svg.documentHeight = SIZE.toFloat()
                val bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
                svg.renderToCanvas(Canvas(bmp))
                cache[resolved] = bmp
                cache[name] = bmp   // key == original: repeat lookups hit, render once
                return bmp
            }
        } catch (e: Exception) {
            // Nothing is cached on failure, so the next call tries the render again.
            return null
        }
    }

    private fun exists(context: Context, name: String): Boolean = try {
        context.assets.open("meteocons/$name.svg").close(); true
    } catch (_: Exception) { false }
}
