package com.valmetia.imemodule.images

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.io.File
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads CDN artwork into image views: from the disk store when cached, otherwise over https from
 * the one host CdnImagePolicy allows. A view shows [placeholder] until its bitmap arrives; when a
 * view is asked for another URL meanwhile, the older result is dropped.
 */
object CdnImageLoader {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS).build()
    }
    @Volatile private var disk: CdnImageDiskStore? = null
    // The URL each view waits for; touched on the main thread only.
    private val requests = WeakHashMap<ImageView, String>()

    fun load(view: ImageView, url: String, maxSize: Int = 1024, placeholder: Int = 0, onResult: ((Boolean) -> Unit)? = null) {
        if (placeholder != 0) view.setImageResource(placeholder)
        requests[view] = url
        if (!CdnImagePolicy.isAllowedUrl(url)) {
            onResult?.invoke(false)
            return
        }
        val store = disk ?: synchronized(this) {
            disk ?: CdnImageDiskStore(File(view.context.applicationContext.cacheDir, "cdn-images")).also { disk = it }
        }
        scope.launch {
            val bitmap = runCatching { decode(store.read(url) ?: download(url, store), maxSize) }.getOrNull()
            withContext(Dispatchers.Main) {
                if (requests[view] != url) return@withContext
                requests.remove(view)
                if (bitmap != null) view.setImageBitmap(bitmap)
                onResult?.invoke(bitmap != null)
            }
        }
    }

    private fun download(url: String, store: CdnImageDiskStore): ByteArray? =
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body ?: return null
            if (body.contentLength() > CdnImageDiskStore.MAX_IMAGE_BYTES) return null
            body.bytes().also { store.write(url, it) }
        }

    /** Decodes at the smallest power-of-two reduction that keeps both sides at least [maxSize]. */
    private fun decode(bytes: ByteArray?, maxSize: Int): Bitmap? {
        if (bytes == null) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= maxSize && bounds.outHeight / (sample * 2) >= maxSize) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
