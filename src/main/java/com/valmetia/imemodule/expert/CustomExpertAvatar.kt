package com.valmetia.imemodule.expert

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.min

/** The avatar of a custom expert: a square JPEG kept beside its record. */
object CustomExpertAvatar {
    private const val SIZE = 512

    /** Shows [file] when it can be read, else [fallback]. */
    fun load(view: ImageView, file: File?, fallback: Int) {
        val bitmap = file?.takeIf(File::isFile)?.let { BitmapFactory.decodeFile(it.path) }
        if (bitmap != null) view.setImageBitmap(bitmap) else view.setImageResource(fallback)
    }

    /** Reads the picked image, crops its centre square, scales it to 512 px and writes [target]. */
    fun import(context: Context, uri: Uri, target: File) {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("图片无法读取，请换一张")
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IOException("图片无法读取，请换一张")
        val side = min(source.width, source.height)
        val square = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
        val scaled = Bitmap.createScaledBitmap(square, SIZE, SIZE, true)
        target.parentFile?.mkdirs()
        FileOutputStream(target).use {
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 90, it)) throw IOException("图片处理失败，请重试")
        }
    }
}
