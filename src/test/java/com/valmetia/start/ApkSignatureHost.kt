package com.valmetia.start

import android.content.pm.SigningInfo
import java.io.FileDescriptor
import java.io.FileInputStream
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/*
 * The host's part of APK signature verification, for PackageManager.getPackageArchiveInfo with
 * GET_SIGNING_CERTIFICATES as a device answers it. Both shadows are registered for every run in
 * robolectric.properties.
 */

/**
 * The platform's android.util.apk maps the APK file
 * into memory (Os.mmap and a DirectByteBuffer), which the JVM under Robolectric cannot do. This
 * reads the same bytes of the same file through the descriptor and hands them to the digester, so
 * the platform's verifier checks a v2/v3 signature over the real bytes.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    @RealObject
    private lateinit var real: Any

    @Implementation
    protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val fd = field("mFd") as FileDescriptor
        val start = field("mFilePosition") as Long
        val buffer = ByteBuffer.allocate(size)
        // The stream is not closed: the descriptor belongs to the verifier.
        val channel = FileInputStream(fd).channel
        while (buffer.hasRemaining()) {
            check(channel.read(buffer, start + offset + buffer.position()) >= 0) { "APK ends before its signed data" }
        }
        buffer.flip()
        val consume = Class.forName("android.util.apk.DataDigester", false, real.javaClass.classLoader)
            .getDeclaredMethod("consume", ByteBuffer::class.java)
        consume.isAccessible = true
        try {
            consume.invoke(digester, buffer)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    private fun field(name: String): Any? =
        real.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(real)
}

/**
 * Robolectric's own SigningInfo shadow answers only signers a test sets on it, so the signers the
 * verifier found in an archive (or that a package was installed with) were never seen. With this
 * empty shadow in its place the platform's SigningInfo answers from its signing details.
 */
@Implements(SigningInfo::class)
class ShadowPlatformSigningInfo
