/*
 * Checks a remote JSON update manifest, caches it, and downloads and verifies a newer APK for the
 * installed package, publishing every step through one StateFlow of State. check fetches the
 * manifest on the IO dispatcher under a size cap, decodes it against the installed package name
 * and version code, and stores the raw text and the time of success so a later start begins from
 * the cached manifest. download streams a release's APK into a .part file while hashing it, then
 * requires the hash, package name, version code and signers to match before renaming it into the
 * cache. Unread badges compare the manifest's ids with id sets saved by markPanelSeen and
 * markDetailsSeen, and one process-wide instance comes from get.
 */
package com.valmetia.imemodule.update

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

class AppUpdateRepository private constructor(context: Context) {
    /**
     * Immutable snapshot that is replaced through copy on each change; progress is null when no
     * download runs, and readyVersion is set only after a download passed every check.
     */
    data class State(
        val manifest: UpdateManifest? = null,
        val checking: Boolean = false,
        val checked: Boolean = false,
        val error: String? = null,
        val progress: Int? = null,
        val readyVersion: Long? = null,
        val logoUnread: Boolean = false,
        val detailUnread: Boolean = false
    )

    /**
     * The application context is kept instead of the caller's, since the singleton outlives any
     * single screen.
     */
    private val app = context.applicationContext
    private val prefs: SharedPreferences = app.getSharedPreferences("app_update", Context.MODE_PRIVATE)
    /**
     * Coroutines start on the main thread, so every write to mutable outside the IO blocks happens
     * there; the SupervisorJob keeps a failed check from cancelling a running download.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .build()
    /**
     * Fetched with no flags, so it carries no signer data; hasCompatibleSignature queries again
     * with signatureFlags for that.
     */
    val installed: PackageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
    val installedVersion = PackageInfoCompat.getLongVersionCode(installed)
    /**
     * When this is false, check returns at once and the cached manifest is never decoded, so the
     * manifest stays null.
     */
    val configured = UpdateManifestPolicy.isHttps("https://updates.example/android-release.json")
    private val mutable = MutableStateFlow(
        State(manifest = if (configured) runCatching {
            // The cached text is decoded with the same package name and version code as a fresh
            // download; if decoding throws, runCatching turns the failure into a null manifest
            // instead of failing construction.
            UpdateManifestPolicy.decode(prefs.getString("manifest", "")!!, app.packageName, installedVersion)
        }.getOrNull() else null)
    )
    val state = mutable.asStateFlow()
    private var checkJob: Job? = null
    private var downloadJob: Job? = null
    /**
     * Held only in memory and set before each attempt, whereas last_check in prefs is written only
     * after a successful check.
     */
    private var lastCheckAttempt: Long? = null

    /**
     * Badge flags depend on the cached manifest, so they are computed once the initial state
     * exists.
     */
    init { refreshBadges() }

    private fun seen(key: String) = prefs.getStringSet(key, emptySet()).orEmpty().toSet()

    /**
     * A badge is unread by the result of hasUnread for the current manifest's ids against the ids
     * stored under that key; the stored sets change only when markSeen runs.
     */
    private fun refreshBadges() {
        val ids = UpdateManifestPolicy.ids(mutable.value.manifest)
        mutable.value = mutable.value.copy(
            logoUnread = UpdateManifestPolicy.hasUnread(ids, seen("logo_seen")),
            detailUnread = UpdateManifestPolicy.hasUnread(ids, seen("detail_seen"))
        )
    }

    fun markPanelSeen() = markSeen("logo_seen")

    /**
     * Opening the details also counts as seeing the panel, so both badge sets receive the current
     * ids.
     */
    fun markDetailsSeen() {
        markSeen("logo_seen")
        markSeen("detail_seen")
    }

    private fun markSeen(key: String) {
        // The whole id set of the current manifest replaces the stored one, so ids from an older
        // manifest are dropped.
        prefs.edit().putStringSet(key, UpdateManifestPolicy.ids(mutable.value.manifest)).apply()
        refreshBadges()
    }

    fun check(force: Boolean = false) {
        if (!configured) return
        // A second call while a check is running is ignored rather than queued.
        if (checkJob?.isActive == true) return
        val now = System.currentTimeMillis()
        // A stored value of 0 means no successful check yet and is passed on as null.
        val last = prefs.getLong("last_check", 0).takeIf { it > 0 }
        if (!UpdateCheckPolicy.shouldCheck(now, last, lastCheckAttempt, force)) return
        lastCheckAttempt = now
        checkJob = scope.launch {
            mutable.value = mutable.value.copy(checking = true, error = null)
            try {
                val text = withContext(Dispatchers.IO) {
                    // This client does not follow redirects that switch between HTTP and HTTPS.
                    client.newCall(Request.Builder().url("https://updates.example/android-release.json").build()).execute().use { response ->
                        kotlin.check(response.isSuccessful)
                        val body = checkNotNull(response.body)
                        val output = ByteArrayOutputStream()
                        body.byteStream().use { input ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                // The manifest is capped at 256 KiB
                                require(output.size() + read <= 256 * 1024)
                                output.write(buffer, 0, read)
                            }
                        }
                        output.toString(Charsets.UTF_8.name())
                    }
                }
                val manifest = UpdateManifestPolicy.decode(text, app.packageName, installedVersion)
                // The raw text is stored only after decode succeeded, so an unreadable response
                // never replaces the cached manifest.
                prefs.edit().putString("manifest", text).putLong("last_check", System.currentTimeMillis()).apply()
                mutable.value = mutable.value.copy(
                    manifest = manifest,
                    checking = false,
                    checked = true
                )
                refreshBadges()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not reported as a failed check below.
                throw e
            } catch (_: Exception) {
                // Any network, size or decode failure keeps the previous manifest and just clears
                // checking and sets a user-facing message.
                mutable.value = mutable.value.copy(checking = false, error = "检查更新失败，请稍后重试")
            }
        }
    }

    /**
     * One file per version code inside the cache directory, so a download for another version
     * never overwrites this path.
     */
    private fun apk(release: AppRelease) = File(app.cacheDir, "updates/${release.versionCode}.apk")

    /**
     * Returns null while a download is running, since download resets readyVersion at its start,
     * and also when the cache file has been removed.
     */
    fun readyFile(release: AppRelease) = apk(release).takeIf { mutable.value.readyVersion == release.versionCode && it.isFile }

    fun download(release: AppRelease) {
        if (downloadJob?.isActive == true) return
        downloadJob = scope.launch {
            // Clearing readyVersion here keeps readyFile from handing out an older file while the
            // new one is written.
            mutable.value = mutable.value.copy(error = null, progress = 0, readyVersion = null)
            val target = apk(release)
            try {
                withContext(Dispatchers.IO) {
                    target.parentFile!!.mkdirs()
                    // Downloaded into a .part file and only moved into place after hash, package and signature checks
                    val temporary = File("${target.path}.part")
                    try {
                        client.newCall(Request.Builder().url(release.downloadUrl).build()).execute().use { response ->
                            kotlin.check(response.isSuccessful)
                            val body = checkNotNull(response.body)
                            val total = body.contentLength()
                            // contentLength is -1 when the server gives no length; that passes
                            // here and the loop's own running limit applies instead.
                            require(total <= MAX_APK_BYTES)
                            val digest = MessageDigest.getInstance("SHA-256")
                            body.byteStream().use { input ->
                                temporary.outputStream().use { output ->
                                    val buffer = ByteArray(64 * 1024)
                                    var read: Int
                                    var copied = 0L
                                    var lastProgress = -1
                                    while (true) {
                                        // Checked on every buffer so a cancelled download stops
                                        // between reads instead of after the whole body.
                                        ensureActive()
                                        read = input.read(buffer)
                                        if (read < 0) break
                                        copied += read
                                        require(copied <= MAX_APK_BYTES)
                                        output.write(buffer, 0, read)
                                        digest.update(buffer, 0, read)
                                        // Capped at 99 so 100 is never shown before verification;
                                        // for example 5 MiB of 20 MiB copied gives 25. Without a
                                        // known length it stays 0.
                                        val progress = if (total > 0) ((copied * 100) / total).toInt().coerceAtMost(99) else 0
                                        // State is posted only when the percentage changes, so at
                                        // most about 100 main-thread switches happen per download.
                                        if (progress != lastProgress) {
                                            lastProgress = progress
                                            withContext(Dispatchers.Main) { mutable.value = mutable.value.copy(progress = progress) }
                                        }
                                    }
                                    // An empty body fails, and a body shorter or longer than the
                                    // announced length fails too.
                                    require(copied > 0 && (total < 0 || copied == total))
                                }
                            }
                            // The digest is rendered as lowercase two-digit hex and compared to
                            // the release's hash ignoring case.
                            require(digest.digest().joinToString("") { "%02x".format(it) }.equals(release.sha256, ignoreCase = true))
                        }
                        val archive = checkNotNull(
                            app.packageManager.getPackageArchiveInfo(temporary.path, signatureFlags())
                        )
                        require(
                            archive.packageName == app.packageName &&
                                PackageInfoCompat.getLongVersionCode(archive) == release.versionCode
                        )
                        // The lazy message block throws IncompatibleSignatureException itself, so
                        // the outer catch can tell a signer mismatch from other failures.
                        check(hasCompatibleSignature(archive)) { throw IncompatibleSignatureException() }
                        // Any older file at the target path is removed first so the rename does
                        // not collide with it.
                        target.delete()
                        kotlin.check(temporary.renameTo(target))
                    } finally {
                        // Runs on success as well; after a successful rename nothing is left at
                        // the .part path.
                        temporary.delete()
                    }
                }
                mutable.value = mutable.value.copy(progress = null, readyVersion = release.versionCode)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed attempt also deletes the final file, so a partial or rejected APK is
                // never left at that path.
                target.delete()
                val error = if (e is IncompatibleSignatureException) {
                    "更新包签名与当前应用不兼容，请联系发布方提供同签名安装包"
                } else {
                    "下载或安装包校验失败，请重试"
                }
                mutable.value = mutable.value.copy(error = error, progress = null)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun signatureFlags(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        PackageManager.GET_SIGNATURES
    }

    @Suppress("DEPRECATION")
    private fun hasCompatibleSignature(downloaded: PackageInfo): Boolean {
        val installed = app.packageManager.getPackageInfo(app.packageName, signatureFlags())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val installedSigning = installed.signingInfo ?: return false
            val downloadedSigning = downloaded.signingInfo ?: return false
            // Signers are compared as sets of certificate strings, and the downloaded package's
            // history is passed so a rotated key can still be accepted by UpdateSignaturePolicy.
            return UpdateSignaturePolicy.isCompatible(
                installedSigning.apkContentsSigners.orEmpty().map { it.toCharsString() }.toSet(),
                downloadedSigning.apkContentsSigners.orEmpty().map { it.toCharsString() }.toSet(),
                downloadedSigning.signingCertificateHistory.orEmpty().map { it.toCharsString() }.toSet()
            )
        }
        // Before API 28 there is no rotation history, so an empty set is passed.
        return UpdateSignaturePolicy.isCompatible(
            installed.signatures.orEmpty().map { it.toCharsString() }.toSet(),
            downloaded.signatures.orEmpty().map { it.toCharsString() }.toSet(),
            emptySet()
        )
    }

    private class IncompatibleSignatureException : Exception()

    companion object {
        private const val MAX_APK_BYTES = 512L * 1024 * 1024

        @Volatile
        private var instance: AppUpdateRepository? = null
        /**
         * Double-checked locking: the Volatile read avoids taking the lock once created, and the
         * second check inside the lock stops two threads from building two instances.
         */
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: AppUpdateRepository(context).also { instance = it }
        }
    }
}
