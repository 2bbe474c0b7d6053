/*
 * Opens a named pinyin data resource as a buffered stream. It first reads Android assets through
 * the app context and falls back to the classpath when reaching that context throws.
 */
package com.valmetia.imemodule.libs.pinyin4j;

import com.valmetia.imemodule.application.Launcher;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

class ResourceHelper {
    static BufferedInputStream getResourceInputStream(String resourceName) throws IOException {
        // An IOException from assets.open, such as for a missing asset, is not caught here and
        // propagates to the caller.
        try {
            return new BufferedInputStream(Launcher.Companion.getInstance().getContext().getAssets().open(resourceName));
        } catch (RuntimeException androidContextUnavailable) {
            InputStream classpathResource = ResourceHelper.class.getClassLoader().getResourceAsStream(resourceName);
            if (classpathResource == null) {
                // A null classpath stream becomes an IOException that keeps the earlier runtime
                // failure as its cause.
                throw new IOException("Missing pinyin resource: " + resourceName, androidContextUnavailable);
            }
            return new BufferedInputStream(classpathResource);
        }
    }
}
