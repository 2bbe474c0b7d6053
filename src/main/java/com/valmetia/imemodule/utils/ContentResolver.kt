package com.valmetia.imemodule.utils

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

/**
 * Retrieves the display file name associated with a given [Uri].
 *
 * This extension function queries the [ContentResolver] to obtain the
 * [OpenableColumns.DISPLAY_NAME] of the file specified by the given [uri].
 * If the name cannot be found, `null` is returned.
 *
 * @receiver The [ContentResolver] used to query file metadata.
 * @param uri The URI of the file whose display name is returned.
 * @return The display name of the file, or `null` if not available.
 */
fun ContentResolver.queryFileName(uri: Uri): String? = query(uri, null, null, null, null)
    ?.use { cursor ->
        // Get the column index of the display name
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // Move the cursor to the first row, then get the value
        if (index < 0 || !cursor.moveToFirst()) return@use null
        // The cursor is closed on every path. The result is null when query returns null, the
        // provider has no display-name column, there are no rows, or the cell itself is null.
        return@use cursor.getString(index)
    }
