/*
 * Backs up user data to a zip file and restores it through the system document pickers. onCreate
 * registers two result launchers. The view built in onCreateView starts an export directly with a
 * timestamped file name, but starts an import only after a confirmation dialog. Each result
 * callback copies the stream on the IO dispatcher inside a loading dialog, and marks that work
 * non-cancellable so it runs to the end even if the fragment goes away. A successful import shows
 * a restart notice and a toast, then calls AppUtil.exit() after a short delay.
 */
package com.valmetia.imemodule.ui.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.valmetia.imemodule.R
import com.valmetia.imemodule.manager.UserDataManager
import com.valmetia.imemodule.ui.main.SettingsRow
import com.valmetia.imemodule.ui.main.color
import com.valmetia.imemodule.ui.main.dp
import com.valmetia.imemodule.ui.main.sectionTitle
import com.valmetia.imemodule.ui.main.settingsCard
import com.valmetia.imemodule.utils.AppUtil
import com.valmetia.imemodule.utils.TimeUtils
import com.valmetia.imemodule.utils.importErrorDialog
import com.valmetia.imemodule.utils.queryFileName
import com.valmetia.imemodule.view.widget.withLoadingDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DictionarySettingsFragment : Fragment() {

    private lateinit var importLauncher: ActivityResultLauncher<String>
    private lateinit var exportLauncher: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Launchers must be registered here, before the fragment starts, because AndroidX throws
        // if registerForActivityResult is called once the fragment has reached the STARTED state.
        importLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            uri ?: return@registerForActivityResult
            val context = requireContext()
            val contentResolver = context.contentResolver
            lifecycleScope.withLoadingDialog(context) {
                withContext(NonCancellable + Dispatchers.IO) {
                    // If the display name cannot be read, the import stops without any message.
                    val importFileName = contentResolver.queryFileName(uri) ?: return@withContext
                    // The check is case-sensitive, so "backup.zip" passes but "backup.ZIP" gets
                    // the file-name error dialog.
                    if (!importFileName.endsWith(".zip")) {
                        importErrorDialog(context, R.string.exception_user_data_filename, arrayOf(importFileName))
                        return@withContext
                    }
                    try {
                        // getOrThrow turns a failed Result from UserDataManager into an exception,
                        // so the catch below reports it. A null stream fails the same way through
                        // the !! operator.
                        contentResolver.openInputStream(uri)!!.use { inputStream ->
                            UserDataManager.import(inputStream).getOrThrow()
                        }
                        // Exit shortly after the import, even if this fragment goes away meanwhile
                        lifecycleScope.launch(NonCancellable + Dispatchers.Main) {
                            // The 400 ms pause gives the notification and toast time to appear
                            // before the exit.
                            delay(400)
                            AppUtil.exit()
                        }
                        // The notification and the toast are UI calls, so they switch from the IO
                        // thread to the main thread.
                        withContext(Dispatchers.Main) {
                            AppUtil.showRestartNotification(context)
                            Toast.makeText(context, R.string.user_data_imported, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        importErrorDialog(context, e)
                    }
                }
            }
        }

        exportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri: Uri? ->
            uri ?: return@registerForActivityResult
            val context = requireContext()
            lifecycleScope.withLoadingDialog(context) {
                withContext(NonCancellable + Dispatchers.IO) {
                    try {
                        context.contentResolver.openOutputStream(uri)!!.use { outputStream ->
                            UserDataManager.export(outputStream).getOrThrow()
                        }
                    } catch (e: Exception) {
                        // Export failures, including a null output stream, are reported through
                        // the same dialog used for import errors.
                        importErrorDialog(context, e)
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val context = requireContext()
        return NestedScrollView(context).apply {
            // isFillViewport stretches the column to the full screen height, so the white
            // background covers it even when the content is short.
            isFillViewport = true
            setBackgroundColor(context.color(android.R.color.white))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(context.dp(16), context.dp(18), context.dp(16), context.dp(30))

                addView(context.sectionTitle(getString(R.string.settings_personal_data)))
                addView(context.settingsCard(listOf(
                    SettingsRow(R.drawable.ic_main_file, getString(R.string.export_user_data), "备份个人词典、输入历史与设置", onClick = {
                        val timestamp = System.currentTimeMillis()
                        exportLauncher.launch("zanbao-ime_${TimeUtils.iso8601UTCDateTime(timestamp)}.zip")
                    }),
                    SettingsRow(R.drawable.ic_main_reader, getString(R.string.import_user_data), "从本地备份恢复个人词典数据", onClick = {
                        confirmImport()
                    })
                )))
            })
        }
    }

    /**
     * For GetContent, the launch argument is a MIME type filter, while the export launcher takes
     * the suggested file name instead. Cancelling the dialog leaves the picker closed.
     */
    private fun confirmImport() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.import_user_data)
            .setMessage(R.string.confirm_import_user_data)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                importLauncher.launch("application/zip")
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
