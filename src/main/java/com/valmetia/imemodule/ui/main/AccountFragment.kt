/*
 * Builds the account screen in code rather than from a layout. It has a profile card that reflects
 * the stored login session, plus cards of settings rows that open the keyboard, image
 * understanding, authorization, help and update screens. onCreateView assembles the views and
 * keeps references to the text views that change later. onResume refreshes the authorization
 * count, re-checks the stored token with the auth repository and collects update state into the
 * version row. Every session change is shown through renderSession, and onDestroyView cancels the
 * jobs and drops the view references.
 */
package com.valmetia.imemodule.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController

import com.google.android.material.card.MaterialCardView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.auth.AuthException
import com.valmetia.imemodule.auth.AuthInputValidator
import com.valmetia.imemodule.auth.AuthRepository
import com.valmetia.imemodule.auth.AuthSession
import com.valmetia.imemodule.auth.AuthSessionStore
import com.valmetia.imemodule.ui.activity.SettingsActivity
import com.valmetia.imemodule.update.AppUpdateRepository
import com.valmetia.imemodule.update.UpdateActivity
import com.valmetia.imemodule.voice.dictionary.MerchantVoiceDictionarySync

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AccountFragment : Fragment() {

    /**
     * Created on first use because requireContext only works once the fragment is attached. The
     * lazy has no locking, so it relies on single-thread access; all uses here are in lifecycle
     * callbacks, click handlers or lifecycleScope coroutines, which run on the main dispatcher.
     */
    private val sessionStore by lazy(LazyThreadSafetyMode.NONE) { AuthSessionStore(requireContext()) }
    private val authRepository = AuthRepository({ "https://voice.example" })
    /**
     * View references stay nullable so onDestroyView can release them. renderSession and the
     * update collector use safe calls, so they do nothing while these are null.
     */
    private var profileCard: MaterialCardView? = null
    private var profileTitle: TextView? = null
    private var profileSummary: TextView? = null
    private var profileAction: TextView? = null
    private var authorizationSummary: TextView? = null
    private var versionSummary: TextView? = null
    /**
     * Each job is kept so the next start can cancel the previous one instead of running two at
     * once.
     */
    private var verifyJob: Job? = null
    private var updateJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val appContext = requireContext()
        val scroll = NestedScrollView(appContext).apply {
            // Makes the content stretch to at least the viewport height, keeping the white
            // background full-screen on short content.
            isFillViewport = true
            setBackgroundColor(appContext.color(android.R.color.white))
        }
        val content = LinearLayout(appContext).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(appContext.dp(16), appContext.dp(18), appContext.dp(16), appContext.dp(30))
        }

        // profileCard() fills profileCard, profileTitle, profileSummary and profileAction as side
        // effects, so it must run before renderSession at the end of this method.
        content.addView(profileCard())
        content.addView(
            appContext.settingsCard(
                listOf(
                    SettingsRow(R.drawable.ic_menu_keyboard_full, "键盘设置", onClick = {
                        findNavController().navigate(R.id.action_accountFragment_to_settingsFragment)
                    }),
                    SettingsRow(R.drawable.ic_main_file, "图像理解设置", onClick = {
                        startActivity(Intent(appContext, ImageUnderstandingSettingsActivity::class.java))
                    })
                )
            ),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = appContext.dp(24)
            }
        )
        // The trailing text comes from the provider when the card is built. The view is then found
        // by a tag made from the row title, so onResume can update it. If no view carries that
        // tag, the field stays null and the refresh is skipped.
        content.addView(
            appContext.settingsCard(
                listOf(
                    SettingsRow(
                        icon = R.drawable.ic_main_lock,
                        title = "授权管理",
                        trailingProvider = { authorizationSummaryText(appContext) },
                        onClick = {
                            findNavController().navigate(R.id.action_accountFragment_to_permissionsFragment)
                        }
                    )
                )
            ).also { card ->
                authorizationSummary = card.findViewWithTag("settings_trailing:授权管理")
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = appContext.dp(12)
            }
        )
        content.addView(
            appContext.settingsCard(
                listOf(
            SettingsRow(R.drawable.ic_main_help, "帮助中心", onClick = {
                startActivity(Intent(appContext, HelpCenterActivity::class.java))
            }),
            SettingsRow(
                R.drawable.ic_main_file,
                "版本更新",
                trailing = AppUpdateRepository.get(appContext).installed.versionName.orEmpty(),
                onClick = {
                    UpdateActivity.open(appContext)
                }
            )
                )
            ),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = appContext.dp(24)
            }
        )

        scroll.addView(content)
        // Searched from the scroll view after content is attached, so the tagged view is found
        // inside any of the cards.
        versionSummary = scroll.findViewWithTag("settings_trailing:版本更新")
        // Shows the locally stored session at once, before any network verification.
        renderSession(sessionStore.load())
        return scroll
    }

    override fun onResume() {
        super.onResume()
        // Recomputed on every resume, since the count can change while the user is on the
        // permissions screen.
        authorizationSummary?.text = authorizationSummaryText(requireContext())
        verifySession()
        val appUpdates = AppUpdateRepository.get(requireContext())
        // Cancelling the previous collector keeps repeated resumes from stacking collectors.
        // repeatOnLifecycle then stops collection when paused and restarts it on the next resume.
        updateJob?.cancel()
        updateJob = viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                appUpdates.state.collect { state ->
                    // 有未读的更新详情时，在版本号前加红点标记
                    val marker = if (state.detailUnread) "● " else ""
                    // For example, with unread details and a release named 2.0 this gives "● 新版本
                    // 2.0". Without a manifest release and with read details it gives just the
                    // installed name, or an empty string when that name is null.
                    val value = marker + (
                        state.manifest?.release
                            ?.let { "新版本 ${it.versionName}" }
                            ?: appUpdates.installed.versionName.orEmpty()
                        )
                    versionSummary?.text = SpannableString(value).apply {
                        // The span covers index 0 to 1, which is only the dot. It is applied only
                        // when the marker was prepended, so the version text keeps its normal
                        // color.
                        if (state.detailUnread) {
                            setSpan(
                                ForegroundColorSpan(
                                    requireContext().color(R.color.zb_danger)
                                ),
                                0,
                                1,
                                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                }
            }
        }
        appUpdates.check()
    }

    /**
     * Views are destroyed while the fragment itself may live on in the back stack. The jobs are
     * stopped first and the references cleared so nothing writes to dead views.
     */
    override fun onDestroyView() {
        verifyJob?.cancel()
        updateJob?.cancel()
        profileCard = null
        profileTitle = null
        profileSummary = null
        profileAction = null
        authorizationSummary = null
        versionSummary = null
        super.onDestroyView()
    }

    private fun authorizationSummaryText(context: android.content.Context): CharSequence {
        val authorized = PermissionStateReader.authorizedCount(context)
        // For example, 0 shows "未完成授权" and 3 shows "3 项已授权".
        return if (authorized == 0) "未完成授权" else "$authorized 项已授权"
    }

    /**
     * The whole card opens login only while logged out. The action text on the right handles both
     * login and logout through handleAuthAction.
     */
    private fun profileCard(): MaterialCardView {
        val appContext = requireContext()
        return MaterialCardView(appContext).apply {
            profileCard = this
            radius = appContext.dp(16).toFloat()
            strokeWidth = 0
            cardElevation = 0f
            setCardBackgroundColor(appContext.color(R.color.zb_surface))

            val row = LinearLayout(appContext).apply {
                minimumHeight = appContext.dp(76)
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(
                    appContext.dp(14),
                    appContext.dp(14),
                    appContext.dp(14),
                    appContext.dp(14)
                )
                addView(appContext.iconTile(R.drawable.ic_main_person, blue = true, size = 44, radius = 14))
                addView(
                    LinearLayout(appContext).apply {
                        orientation = LinearLayout.VERTICAL
                        profileTitle = appContext.text(
                            "",
                            15,
                            weight = 700
                        )
                        addView(profileTitle)
                        profileSummary = appContext.text("", 11, R.color.zb_muted).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            ).apply { topMargin = appContext.dp(4) }
                        }
                        addView(profileSummary)
                    },
                    LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f
                    ).apply { marginStart = appContext.dp(12) }
                )
                profileAction = appContext.text(
                    "",
                    13,
                    R.color.zb_blue,
                    600
                ).apply {
                    gravity = Gravity.CENTER
                    setPadding(
                        appContext.dp(12),
                        appContext.dp(10),
                        appContext.dp(4),
                        appContext.dp(10)
                    )
                    setOnClickListener { handleAuthAction() }
                }
                addView(profileAction)
            }

            addView(row)
            // setOnClickListener marks the card clickable; renderSession later resets clickable
            // and focusable from the session. The handler re-reads the store rather than trusting
            // the rendered state.
            setOnClickListener {
                if (sessionStore.load() == null) openLogin()
            }
        }
    }

    /**
     * Decides from the stored session at click time, not from the text currently shown.
     */
    private fun handleAuthAction() {
        val session = sessionStore.load()
        if (session == null) openLogin() else confirmLogout(session)
    }

    /**
     * The fragment must be hosted by SettingsActivity; under any other host this cast throws
     * ClassCastException.
     */
    private fun openLogin() {
        (requireActivity() as SettingsActivity).requireAuthentication()
    }

    /**
     * Only the positive button logs out; cancel or dismiss leaves the session untouched.
     */
    private fun confirmLogout(session: AuthSession) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.auth_logout_confirm_title)
            .setMessage(R.string.auth_logout_confirm_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.auth_logout_confirm) { _, _ -> logout(session) }
            .show()
    }

    private fun logout(session: AuthSession) {
        // Cancelling verification first stops an in-flight check from scheduling dictionary sync
        // or re-rendering the profile after logout.
        verifyJob?.cancel()
        MerchantVoiceDictionarySync.clear(requireContext())
        sessionStore.clear()
        renderSession(null)
        // Local state is cleared before the server call, so the UI logs out even offline. The
        // server logout runs in the view lifecycle scope, and runCatching swallows its failures.
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { authRepository.logout(session.token) }
        }
    }

    /**
     * Renders the local session immediately, then verifies the token in the background. Without a
     * stored session it returns without launching anything.
     */
    private fun verifySession() {
        verifyJob?.cancel()
        val localSession = sessionStore.load()
        renderSession(localSession)
        if (localSession == null) return
        verifyJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val profile = authRepository.verify(localSession.token)
                // Saves only if the store still holds the same token, so a logout or new login
                // during the request is not overwritten. A null profile keeps the existing session
                // as stored.
                if (profile != null && sessionStore.load()?.token == localSession.token) {
                    sessionStore.save(profile, localSession.phone, localSession.userName)
                }
                // Dictionary sync is scheduled after any verification that returns without an
                // AuthException, including one with a null profile.
                MerchantVoiceDictionarySync.schedule(requireContext())
                renderSession(sessionStore.load())
            } catch (exception: AuthException) {
                // 只有令牌失效时才清空本地会话，其他失败保留登录状态。
                if (exception.isInvalidToken &&
                    sessionStore.load()?.token == localSession.token
                ) {
                    MerchantVoiceDictionarySync.clear(requireContext())
                    sessionStore.clear()
                    renderSession(null)
                }
            }
        }
    }

    /**
     * For a logged-in user with a blank name, the title is the masked phone. The profile card is
     * clickable and focusable only while logged out.
     */
    private fun renderSession(session: AuthSession?) {
        profileTitle?.text = when {
            session == null -> getString(R.string.auth_logged_out)
            session.userName.isNullOrBlank() -> AuthInputValidator.maskPhone(session.phone)
            else -> session.userName
        }
        profileSummary?.text = when {
            session == null -> getString(R.string.auth_login_summary)
            else -> getString(R.string.auth_logged_in)
        }
        profileAction?.setText(if (session == null) R.string.auth_login else R.string.auth_logout)
        profileCard?.isClickable = session == null
        profileCard?.isFocusable = session == null
    }
}
