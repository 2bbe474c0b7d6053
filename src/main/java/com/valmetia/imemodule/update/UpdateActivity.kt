package com.valmetia.imemodule.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.valmetia.imemodule.ui.main.dp
import com.valmetia.imemodule.ui.main.rounded
import com.valmetia.imemodule.ui.main.text
import java.io.File
import kotlinx.coroutines.launch

/**
 * The account screen's "版本更新" page: checks the release manifest, shows the release notes and
 * any feature notice, downloads the package with its progress, and hands the package that
 * AppUpdateRepository has verified to the system installer through the update FileProvider.
 */
class UpdateActivity : AppCompatActivity() {
    private val repository by lazy(LazyThreadSafetyMode.NONE) { AppUpdateRepository.get(this) }
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var notes: TextView
    private lateinit var notice: TextView
    private lateinit var action: TextView
    // The version last handed to the installer, so each verified package opens it once by itself.
    private var handedVersion: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(24))
        }
        content.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(this@UpdateActivity.text("‹", 32, android.R.color.black).apply {
                gravity = Gravity.CENTER
                contentDescription = "返回"
                setOnClickListener { finish() }
            }, LinearLayout.LayoutParams(dp(44), dp(52)))
            addView(this@UpdateActivity.text("版本更新", 20, android.R.color.black, 700))
        })
        content.addView(text("当前版本 ${repository.installed.versionName.orEmpty()}", 14, android.R.color.darker_gray), topParams(12))
        status = text("", 17, android.R.color.black, 600)
        content.addView(status, topParams(16))
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        content.addView(progress, topParams(12))
        notes = text("", 15, android.R.color.black, lineHeight = 24)
        content.addView(notes, topParams(16))
        notice = text("", 15, android.R.color.darker_gray, lineHeight = 24)
        content.addView(notice, topParams(16))
        action = text("", 16, android.R.color.white, 600).apply {
            gravity = Gravity.CENTER
            background = rounded(android.R.color.holo_blue_dark, 99)
        }
        content.addView(action, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(24) })
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.WHITE)
            addView(content)
        })

        // Collected until the page is destroyed.
        lifecycleScope.launch { repository.state.collect(::render) }
        // Opening the page reads the details, and asking for it is a check on demand.
        repository.markDetailsSeen()
        repository.check(force = true)
    }

    private fun render(state: AppUpdateRepository.State) {
        val release = state.manifest?.release
        val ready = release?.let { repository.readyFile(it) }
        status.text = when {
            state.error != null -> state.error
            state.checking -> "正在检查更新…"
            state.progress != null -> "正在下载 ${state.progress}%"
            ready != null -> "安装包已校验，请在系统安装器中完成升级"
            release != null -> "发现新版本 ${release.versionName}"
            state.checked -> "已是最新版本"
            else -> ""
        }
        progress.visibility = if (state.progress != null) View.VISIBLE else View.GONE
        progress.progress = state.progress ?: 0
        notes.visibility = if (release != null) View.VISIBLE else View.GONE
        notes.text = release?.notes.orEmpty()
        val feature = state.manifest?.notice
        notice.visibility = if (feature != null) View.VISIBLE else View.GONE
        notice.text = feature?.let { "${it.title}\n${it.body}" }.orEmpty()
        action.visibility = if (release != null && state.progress == null) View.VISIBLE else View.GONE
        action.text = if (ready != null) "立即安装" else release?.prompt.orEmpty()
        action.setOnClickListener {
            if (release == null) return@setOnClickListener
            repository.readyFile(release)?.let(::install) ?: repository.download(release)
        }
        if (release != null && ready != null && handedVersion != release.versionCode) {
            handedVersion = release.versionCode
            install(ready)
        }
    }

    /** Hands the verified package to the system installer, which reads it through the FileProvider. */
    private fun install(file: File) {
        val uri = FileProvider.getUriForFile(this, "$packageName.updates", file)
        startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    private fun topParams(value: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(value) }

    companion object {
        /** Opens the page; from a Context that is not an Activity it starts in a new task. */
        fun open(context: Context) {
            context.startActivity(Intent(context, UpdateActivity::class.java).apply {
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }
}
