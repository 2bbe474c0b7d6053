/*
 * Runs a multi-page setup screen covering privacy acceptance, enabling and selecting the input
 * method, choosing experts, giving expert context, microphone permission and the assistant role,
 * and finishes with RESULT_OK once nothing is pending. showStep is the one place pages change: it
 * stores currentStep, resets the shared frame and hands off to a per-page builder that fills
 * stepContent and wires the primary button. Progress made outside the activity is noticed by
 * refreshFromSystem, which runs on the next start or focus gain after onPause has set a flag, and
 * by a polling runnable while the keyboard picker is open. The first page comes from saved state,
 * an intent extra or SetupFlowResolver over a snapshot of current settings. The same kind of
 * snapshot decides whether onPause posts a reminder notification.
 */
package com.valmetia.imemodule.ui.setup

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.core.widget.NestedScrollView

import com.valmetia.imemodule.R
import com.valmetia.imemodule.auth.AuthSessionStore
import com.valmetia.imemodule.auth.InstallationIdentity
import com.valmetia.imemodule.databinding.ActivitySetupBinding
import com.valmetia.imemodule.expert.CommunicationExpert
import com.valmetia.imemodule.expert.ExpertPickerBackdropDrawable
import com.valmetia.imemodule.expert.ExpertPickerView
import com.valmetia.imemodule.expert.ExpertSelectionStore
import com.valmetia.imemodule.expert.KnowledgeGenerationClient
import com.valmetia.imemodule.expert.ensureExpertPickerBackdrop
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.main.CustomExpertEditorActivity
import com.valmetia.imemodule.utils.InputMethodUtil
import com.valmetia.imemodule.utils.getNotificationManager

class SetupActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySetupBinding
    private lateinit var assistantRoleManager: AssistantRoleManager
    /**
     * The page now shown. It is saved under "setupStep", and the poll, refresh and compaction code
     * check it so they act only on the page they belong to.
     */
    private var currentStep = SetupStep.ENABLE_KEYBOARD
    /**
     * Holds the picker only after the expert page has been built. Its state is read before the
     * editor is launched and when the activity saves state.
     */
    private var expertPicker: ExpertPickerView? = null
    /**
     * Expert ids chosen on the picker but not yet saved to the store. When the expert page is
     * rebuilt it takes precedence over the stored ids, so choices survive a trip to the editor or
     * a recreation.
     */
    private var expertDraftSelection: List<String>? = null
    /**
     * Picker view state taken before leaving the page and handed to the next picker. Its
     * "selected" list also seeds expertDraftSelection in onCreate.
     */
    private var expertPickerState: Bundle? = null
    /**
     * Set in onPause and used up once by refreshAfterExternalActivityIfNeeded, so system state is
     * read again only after the screen was really left.
     */
    private var shouldRefreshAfterExternalActivity = false
    /**
     * Result from the custom expert editor; non-OK results change nothing. An edit only reloads
     * the custom entries. An add reloads the stored selection into the draft and into the picker
     * state's "selected" list, starting from the live picker state, then the last captured one,
     * then an empty Bundle, before the picker restores it. Both paths capture the picker state
     * again at the end.
     */
    private val addCustomExpert = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val wasEdit = result.data?.getBooleanExtra("was_edit", false) == true
        if (wasEdit) {
            expertPicker?.refreshCustomExperts(showCustom = false)
        } else {
            expertDraftSelection = ExpertSelectionStore(this).selectedIds()
            expertPickerState = (expertPicker?.pickerState() ?: expertPickerState ?: android.os.Bundle()).also {
                it.putStringArrayList("selected", ArrayList(expertDraftSelection ?: emptyList()))
            }
            expertPicker?.restoreSavedSelection()
        }
        expertPickerState = expertPicker?.pickerState() ?: expertPickerState
    }
    /**
     * Main-thread handler used only for the keyboard poll; onDestroy removes everything still
     * queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val authSessionStore by lazy { AuthSessionStore(this) }
    private val knowledgeGenerationClient by lazy {
        KnowledgeGenerationClient(
            getBaseUrl = { "https://knowledge.example" },
            getConversationId = { "" },
            getUserName = {
                authSessionStore.load()?.userName.orEmpty()
                    .ifBlank { InstallationIdentity.userName(this) }
            },
            getVoiceBaseUrl = { "https://voice.example" },
            getAccessToken = {
                authSessionStore.load()?.token
            },
        )
    }

    /**
     * A grant moves on to the assistant role page. A denial keeps the microphone page, shows an
     * error and relabels the button; the button's click still launches the same permission
     * request.
     */
    private val microphonePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            showStep(SetupStep.ASSISTANT_ROLE)
        } else {
            showInlineMessage(getString(R.string.setup_microphone_denied), isError = true)
            binding.primaryButton.text = getString(R.string.setup_retry_authorize)
        }
    }

    /**
     * The returned result is not inspected; the role state is read again instead. The message is
     * shown after showStep because showStep hides the inline message.
     */
    private val assistantRoleRequest = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (assistantRoleManager.state() == AssistantRoleState.GRANTED) finishSetup()
        else {
            showStep(SetupStep.ASSISTANT_ROLE)
            showInlineMessage(getString(R.string.setup_assistant_role_not_detected), isError = true)
            binding.primaryButton.text = getString(R.string.setup_assistant_role_retry)
        }
    }

    /**
     * Checks every 500 ms whether the input method is now selected. It stops re-posting once the
     * page changes, and showStep removes it first, so only one copy stays queued.
     */
    private val keyboardSelectionPoll = object : Runnable {
        override fun run() {
            if (currentStep != SetupStep.SELECT_KEYBOARD) return
            if (InputMethodUtil.isSelected) {
                hideKeyboard()
                showStep(SetupStep.SELECT_EXPERTS)
            } else {
                handler.postDelayed(this, KEYBOARD_POLL_INTERVAL_MS)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Picker state is read before any page is built so that showExpertSelection can restore it
        // on this first pass.
        expertPickerState = savedInstanceState?.getBundle("customExpertPicker")
        expertDraftSelection = expertPickerState?.getStringArrayList("selected")
        enableEdgeToEdge()
        binding = ActivitySetupBinding.inflate(layoutInflater)
        // Edge-to-edge drawing is on, so the root is padded by the system bar insets to keep
        // content out from under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.root.updatePadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        setContentView(binding.root)
        assistantRoleManager = AssistantRoleManager(this)
        createNotificationChannel()

        // A step name that is not a SetupStep constant becomes null through runCatching instead of
        // throwing from valueOf.
        val requestedStep = intent.getStringExtra(EXTRA_START_STEP)
            ?.let { runCatching { SetupStep.valueOf(it) }.getOrNull() }
        // A fresh start uses the extra, then the resolver. A recreation prefers the saved step,
        // then the extra, then the resolver.
        val startingStep = if (savedInstanceState == null) {
            requestedStep ?: resolvePendingStep()
        } else {
            savedInstanceState.getString("setupStep")?.let { stored ->
                runCatching { SetupStep.valueOf(stored) }.getOrNull()
            } ?: requestedStep ?: resolvePendingStep()
        }
        // Null means no step is pending, so the activity closes at once with RESULT_OK.
        if (startingStep == null) finishSetup() else showStep(startingStep)
    }

    override fun onStart() {
        super.onStart()
        // Returning from another activity such as system settings restarts this one, and this
        // re-reads what changed there.
        refreshAfterExternalActivityIfNeeded()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus is a second trigger. The flag makes whichever of onStart or this comes
        // first do the single refresh.
        if (hasFocus) refreshAfterExternalActivityIfNeeded()
    }

    override fun onPause() {
        // Marks that the user left, so the next start or focus gain refreshes from system state.
        shouldRefreshAfterExternalActivity = true
        // Setup is still incomplete, so a high-priority notification is posted whose tap reopens
        // this activity. onResume and finishSetup cancel it.
        if (shouldShowUp(this)) {
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_sdk_launcher_transparent)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.setup_finish_initialization))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, javaClass), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build()
            getNotificationManager(this).notify(NOTIFY_ID, notification)
        }
        super.onPause()
    }

    private fun refreshAfterExternalActivityIfNeeded() {
        if (!shouldRefreshAfterExternalActivity) return
        shouldRefreshAfterExternalActivity = false
        refreshFromSystem()
    }

    override fun onResume() {
        getNotificationManager(this).cancel(NOTIFY_ID)
        super.onResume()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("setupStep", currentStep.name)
        // The live picker's state is saved if the picker exists, otherwise the last captured
        // state.
        outState.putBundle("customExpertPicker", expertPicker?.pickerState() ?: expertPickerState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Moves forward only when the condition the current page waits on is now met. The expert,
     * context and privacy pages depend only on in-app choices, so they do nothing here. On the
     * role page the skip flag also counts as done.
     */
    private fun refreshFromSystem() {
        when (currentStep) {
            SetupStep.ENABLE_KEYBOARD -> if (InputMethodUtil.isEnabled) showStep(SetupStep.SELECT_KEYBOARD)
            SetupStep.SELECT_KEYBOARD -> if (InputMethodUtil.isSelected) {
                hideKeyboard()
                showStep(SetupStep.SELECT_EXPERTS)
            }
            SetupStep.SELECT_EXPERTS,
            SetupStep.EXPERT_CONTEXT,
            SetupStep.PRIVACY -> Unit
            SetupStep.MICROPHONE -> if (hasMicrophonePermission()) showStep(SetupStep.ASSISTANT_ROLE)
            SetupStep.ASSISTANT_ROLE -> if (assistantRoleManager.state() == AssistantRoleState.GRANTED || AppPrefs.getInstance().internal.getAssistantRoleSkippedForTesting().value) finishSetup()
        }
    }

    private fun showStep(step: SetupStep) {
        // Stops any pending keyboard poll so it cannot advance a page other than keyboard
        // selection.
        handler.removeCallbacks(keyboardSelectionPoll)
        currentStep = step
        binding.stepContent.removeAllViews()
        binding.inlineMessage.isVisible = false
        binding.skipButton.isVisible = false
        binding.skipButton.setOnClickListener(null)
        binding.setupScroll.scrollTo(0, 0)
        // Undoes the expert page's special styling before any page is built. The same views are
        // reused across pages, so without this the styling would carry into later pages.
        restoreOnboardingFrame()
        when (step) {
            SetupStep.ENABLE_KEYBOARD -> showEnableKeyboard()
            SetupStep.SELECT_KEYBOARD -> showSelectKeyboard()
            SetupStep.SELECT_EXPERTS -> showExpertSelection()
            SetupStep.EXPERT_CONTEXT -> showExpertContext()
            SetupStep.PRIVACY -> showPrivacy()
            SetupStep.MICROPHONE -> showMicrophone()
            SetupStep.ASSISTANT_ROLE -> showAssistantRole()
        }
        // After layout, the scroll view takes focus and returns to the top. This is not done for
        // the keyboard selection page.
        if (step != SetupStep.SELECT_KEYBOARD) {
            binding.setupScroll.post {
                binding.setupScroll.requestFocus()
                binding.setupScroll.scrollTo(0, 0)
            }
        }
    }

    private fun showEnableKeyboard() {
        setHeader(R.string.setup_keyboard_add_title, R.string.setup_keyboard_add_subtitle)
        inflateContent(R.layout.setup_content_keyboard_add)
        // Opens the system input method settings. showStep(SELECT_KEYBOARD) runs only when
        // refreshFromSystem later sees the method enabled.
        configurePrimaryButton(R.string.setup_keyboard_add_action) {
            InputMethodUtil.startSettingsActivity(this)
        }
    }

    private fun showPrivacy() {
        setHeader(R.string.setup_privacy_title, R.string.setup_privacy_subtitle)
        inflateContent(R.layout.setup_content_privacy)
        configurePrimaryButton(R.string.setup_privacy_continue) {
            // Stores acceptance first so the resolver stops returning the privacy step, then
            // continues straight to enabling the keyboard.
            AppPrefs.getInstance().internal.getPrivacyPolicySure().value = true
            showStep(SetupStep.ENABLE_KEYBOARD)
        }
    }

    private fun showSelectKeyboard() {
        // Already selected, for example after the user switched elsewhere, so this page is
        // skipped.
        if (InputMethodUtil.isSelected) {
            showStep(SetupStep.SELECT_EXPERTS)
            return
        }
        setHeader(R.string.setup_keyboard_switch_title, R.string.setup_keyboard_switch_subtitle)
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        inflateContent(R.layout.setup_content_keyboard_switch)
        // Shows the system picker, then restarts the poll. Removing first keeps repeated taps from
        // queuing several polls.
        configurePrimaryButton(R.string.setup_keyboard_switch_action) {
            InputMethodUtil.showPicker()
            handler.removeCallbacks(keyboardSelectionPoll)
            handler.post(keyboardSelectionPoll)
        }
    }

    /**
     * Builds the only page with a custom frame: a backdrop behind transparent footer and
     * navigation bar, a centred title, a hidden subtitle, scrolling disabled and tighter paddings.
     * restoreOnboardingFrame reverts these on the next showStep. The local selection is shared by
     * the callbacks: onChanged updates it and the draft, the editor intents pass it along, and the
     * next button saves it.
     */
    private fun showExpertSelection() {
        setHeader("选择你需要的沟通帮手", "最多可选 3 个展示在键盘中")
        binding.root.background = ExpertPickerBackdropDrawable()
        binding.root.ensureExpertPickerBackdrop().isVisible = true
        binding.setupFooter.background = ColorDrawable(Color.TRANSPARENT)
        window.navigationBarColor = Color.TRANSPARENT
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        binding.setupTitle.gravity = Gravity.CENTER
        binding.setupSubtitle.isVisible = false
        binding.setupScroll.isVerticalScrollBarEnabled = false
        binding.setupScroll.overScrollMode = View.OVER_SCROLL_NEVER
        binding.setupScroll.isNestedScrollingEnabled = false
        binding.setupScroll.verticalScrollingEnabled = false
        // While this page is shown, any scroll is snapped back to the top, so the page behaves as
        // a fixed screen.
        binding.setupScroll.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { view, _, scrollY, _, _ ->
            if (currentStep == SetupStep.SELECT_EXPERTS && scrollY != 0) {
                view.scrollTo(0, 0)
            }
        })
        (binding.stepContent.parent as? LinearLayout)?.setPadding(0, dp(72), 0, 0)
        binding.setupTitle.setPadding(dp(16), 0, dp(16), 0)
        binding.setupSubtitle.setPadding(dp(16), 0, dp(16), 0)
        (binding.stepContent.layoutParams as? LinearLayout.LayoutParams)?.apply {
            topMargin = dp(24)
            marginStart = 0
            marginEnd = 0
            binding.stepContent.layoutParams = this
        }
        val store = ExpertSelectionStore(this)
        // Unsaved draft ids come first; the store's saved ids are used only when there is no
        // draft.
        var selection = expertDraftSelection ?: store.selectedIds()
        val picker = ExpertPickerView(
            this,
            selection,
            onChanged = { ids ->
                selection = ids
                expertDraftSelection = ids
                updateExpertNextButton(ids.isNotEmpty())
            },
            onContextClick = { expert -> showExpertContextDialog(expert, store) },
            showCustomExpertEntry = true,
            onAddCustomExpert = {
                expertPickerState = expertPicker?.pickerState()
                addCustomExpert.launch(CustomExpertEditorActivity.intent(this, selection))
            },
            onEditCustomExpert = { id ->
                expertPickerState = expertPicker?.pickerState()
                addCustomExpert.launch(CustomExpertEditorActivity.intent(this, selection, id))
            },
        ).also { expertPicker = it }
        // Restores the state captured before the editor launch or before recreation, if there is
        // one, onto the new picker.
        picker.restorePickerState(expertPickerState)
        binding.stepContent.addView(picker, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        configurePrimaryButton("下一步") {
            // The selection is saved before asking for the next expert that needs context, so that
            // lookup sees the new selection. When no expert needs context, setup moves on to the
            // microphone step.
            store.saveSelected(selection)
            val next = store.nextContextExpert()
            if (next != null) showExpertContextDialog(next, store) else showStep(SetupStep.MICROPHONE)
        }
        // The next button starts disabled when nothing is selected.
        updateExpertNextButton(selection.isNotEmpty())
        // Posted so the scroll view, title and picker have measured heights before compaction uses
        // them.
        binding.root.post { compactExpertPageIfNeeded(picker) }
    }

    private fun showExpertContext() {
        // Builds the normal expert page underneath. After layout, the dialog opens for the next
        // expert that still needs context; if there is none, only the picker is shown.
        showExpertSelection()
        val store = ExpertSelectionStore(this)
        val target = store.nextContextExpert()
        if (target != null) binding.root.post { showExpertContextDialog(target, store) }
    }

    private fun showExpertContextDialog(expert: CommunicationExpert, selectionStore: ExpertSelectionStore) {
        HelperContextDialog(this).show(expert, selectionStore)
    }

    /**
     * Puts the shared frame back to the default look before each page: white background, hidden
     * backdrop, footer drawable, white navigation bar, nested scrolling on, a no-op scroll
     * listener and the default paddings and content margin.
     */
    private fun restoreOnboardingFrame() {
        binding.setupScroll.verticalScrollingEnabled = true
        binding.root.setBackgroundColor(Color.WHITE)
        binding.root.findViewWithTag<View>("expert_picker_backdrop")?.isVisible = false
        binding.setupFooter.background = ContextCompat.getDrawable(this, R.drawable.bg_zb_footer)
        window.navigationBarColor = Color.WHITE
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = true
        }
        binding.setupSubtitle.setTextColor(ContextCompat.getColor(this, R.color.zb_body))
        binding.setupScroll.isVerticalScrollBarEnabled = false
        binding.setupScroll.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        binding.setupScroll.isNestedScrollingEnabled = true
        binding.setupScroll.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ -> })
        binding.setupTitle.isVisible = true
        binding.setupSubtitle.isVisible = true
        binding.setupFooter.isVisible = true
        (binding.stepContent.parent as? LinearLayout)?.setPadding(dp(16), dp(72), dp(16), dp(32))
        binding.setupTitle.setPadding(0, 0, 0, 0)
        binding.setupSubtitle.setPadding(0, 0, 0, 0)
        (binding.stepContent.layoutParams as? LinearLayout.LayoutParams)?.apply {
            topMargin = dp(28)
            binding.stepContent.layoutParams = this
        }
    }

    private fun showMicrophone() {
        // Permission is already held, so this page is skipped for the role page.
        if (hasMicrophonePermission()) {
            showStep(SetupStep.ASSISTANT_ROLE)
            return
        }
        setHeader(R.string.setup_microphone_title, R.string.setup_microphone_subtitle)
        inflateContent(R.layout.setup_content_microphone)
        configurePrimaryButton(R.string.setup_authorize_action) {
            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    private fun showAssistantRole() {
        setHeader(R.string.setup_assistant_role_title, R.string.setup_assistant_role_subtitle)
        val content = inflateContent(R.layout.setup_content_assistant_role)
        // After stepContent is laid out, the card's width is set to the root width minus 400
        // pixels (not dp), kept between 1 and the parent width. For example, a root of 1080 and a
        // parent of 1000 give 680, and a root of 300 gives 1.
        binding.stepContent.doOnLayout { parent ->
            val params = content.layoutParams as FrameLayout.LayoutParams
            params.width = (binding.root.width - 400).coerceIn(1, parent.width.coerceAtLeast(1))
            params.gravity = Gravity.CENTER_HORIZONTAL
            content.layoutParams = params
        }
        val status = assistantRoleManager.state()
        when (status) {
            // The role was already granted, so setup finishes without waiting for a click.
            AssistantRoleState.GRANTED -> finishSetup()
            AssistantRoleState.NOT_GRANTED -> configurePrimaryButton(R.string.setup_assistant_role_action) {
                val request = assistantRoleManager.createRequestIntent()
                // A null intent means the role request could not be built, so a retry message is
                // shown instead of launching.
                if (request == null) {
                    showInlineMessage(getString(R.string.setup_assistant_role_open_failed), isError = true)
                    binding.primaryButton.text = getString(R.string.setup_assistant_role_retry)
                } else {
                    showInlineMessage(getString(R.string.setup_assistant_role_opening), isError = false)
                    // Errors thrown by the launch are caught and shown as the open-failed message
                    // rather than crashing.
                    runCatching { assistantRoleRequest.launch(request) }.onFailure {
                        showInlineMessage(getString(R.string.setup_assistant_role_open_failed), isError = true)
                        binding.primaryButton.text = getString(R.string.setup_assistant_role_retry)
                    }
                }
            }
            // On unsupported devices the button only explains why; nothing is launched.
            AssistantRoleState.UNSUPPORTED -> configurePrimaryButton(R.string.setup_assistant_role_action) {
                showInlineMessage(getString(R.string.setup_assistant_role_unsupported_detail), isError = true)
                binding.primaryButton.text = getString(R.string.setup_assistant_role_retry)
            }
        }
        if (status != AssistantRoleState.GRANTED) {
            binding.skipButton.isVisible = true
            binding.skipButton.setOnClickListener {
                // Records the skip. refreshFromSystem, resolvePendingStep and shouldShowUp all
                // treat it the same as a granted role.
                AppPrefs.getInstance().internal.getAssistantRoleSkippedForTesting().value = true
                finishSetup()
            }
        }
    }

    private fun setHeader(title: Int, subtitle: Int?) {
        binding.setupTitle.setText(title)
        // A null subtitle id hides the subtitle line.
        if (subtitle == null) {
            binding.setupSubtitle.isVisible = false
        } else {
            binding.setupSubtitle.isVisible = true
            binding.setupSubtitle.setText(subtitle)
        }
    }

    private fun setHeader(title: String, subtitle: String?) {
        binding.setupTitle.text = title
        binding.setupSubtitle.text = subtitle.orEmpty()
        // The string version also hides the subtitle when it is blank, not only when it is null.
        binding.setupSubtitle.isVisible = !subtitle.isNullOrBlank()
    }

    private fun inflateContent(layoutId: Int): View {
        // Inflating with the container as parent but not attached gives the view FrameLayout
        // params. The role page casts to that type when it resizes the view.
        return LayoutInflater.from(this).inflate(layoutId, binding.stepContent, false).also {
            binding.stepContent.addView(it)
        }
    }

    private fun configurePrimaryButton(textId: Int, action: () -> Unit) {
        binding.setupFooter.visibility = View.VISIBLE
        binding.primaryButton.visibility = View.VISIBLE
        binding.primaryButton.setText(textId)
        // Re-enabled on every page because the expert page may have left the button disabled.
        // setOnClickListener replaces the previous page's action.
        binding.primaryButton.isEnabled = true
        binding.primaryButton.setOnClickListener { action() }
    }

    private fun configurePrimaryButton(text: String, action: () -> Unit) {
        binding.setupFooter.visibility = View.VISIBLE
        binding.primaryButton.visibility = View.VISIBLE
        binding.primaryButton.text = text
        binding.primaryButton.isEnabled = true
        binding.primaryButton.setOnClickListener { action() }
    }

    private fun updateExpertNextButton(enabled: Boolean) {
        binding.primaryButton.isEnabled = enabled
        // The enabled state also sets the tint: blue when enabled, a fixed light grey when
        // disabled.
        binding.primaryButton.backgroundTintList = android.content.res.ColorStateList.valueOf(
            if (enabled) ContextCompat.getColor(this, R.color.zb_blue) else Color.rgb(214, 217, 224)
        )
    }

    /**
     * Shrinks the expert page's top spacing so the picker fits in the scroll height, then tells
     * the picker the height left. It first reduces the content margin, down to no less than 12dp,
     * and then the top padding, down to no less than 24dp. Example at density 1: padding 72, title
     * 40, hidden subtitle 0, margin 24, picker 600 and scroll 650 need 736, an overflow of 86. The
     * margin drops by 12 to 12, the padding drops by 48 to 24, and the picker is fitted to
     * 650-24-40-0-12 = 574.
     */
    private fun compactExpertPageIfNeeded(picker: ExpertPickerView) {
        // Skips the work if the page has changed since the post was queued, or if the scroll view
        // has not been measured yet.
        if (currentStep != SetupStep.SELECT_EXPERTS || binding.setupScroll.height <= 0) return
        val root = binding.stepContent.parent as? LinearLayout ?: return
        val contentLp = binding.stepContent.layoutParams as? LinearLayout.LayoutParams ?: return
        val subtitleLp = binding.setupSubtitle.layoutParams as? LinearLayout.LayoutParams
        val subtitleHeight = if (binding.setupSubtitle.isVisible) {
            (subtitleLp?.topMargin ?: 0) + binding.setupSubtitle.height
        } else 0
        // When the picker does not fit, shrink the content gap first and then the top padding.
        val requiredHeight = root.paddingTop + binding.setupTitle.height + subtitleHeight + contentLp.topMargin +
            picker.visibleContentHeightPx()
        val overflow = (requiredHeight - binding.setupScroll.height).coerceAtLeast(0)
        // Nothing overflows, so no spacing changes; the picker still gets the remaining height.
        if (overflow == 0) {
            picker.fitWithinHeight(binding.setupScroll.height - root.paddingTop -
                binding.setupTitle.height - subtitleHeight - contentLp.topMargin)
            return
        }
        val topReduced = minOf(overflow, (contentLp.topMargin - dp(12)).coerceAtLeast(0))
        if (topReduced > 0) {
            contentLp.topMargin -= topReduced
            binding.stepContent.layoutParams = contentLp
        }
        val afterTopReduction = overflow - topReduced
        if (afterTopReduction > 0) {
            val paddingReduced = minOf(afterTopReduction, (root.paddingTop - dp(24)).coerceAtLeast(0))
            if (paddingReduced > 0) {
                root.setPadding(root.paddingLeft, root.paddingTop - paddingReduced, root.paddingRight, root.paddingBottom)
            }
        }
        picker.fitWithinHeight(binding.setupScroll.height - root.paddingTop -
            binding.setupTitle.height - subtitleHeight - contentLp.topMargin)
    }

    /**
     * Converts dp to pixels and truncates toward zero; 72dp at density 2.75 gives 198.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun roundedDrawable(
        color: Int,
        radiusDp: Int,
        strokeColor: Int? = null,
    ) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radiusDp).toFloat()
        strokeColor?.let { setStroke(dp(1), it) }
    }

    private fun showInlineMessage(message: String, isError: Boolean) {
        binding.inlineMessage.text = message
        binding.inlineMessage.isVisible = true
        binding.inlineMessage.setTextColor(
            ContextCompat.getColor(this, if (isError) R.color.zb_danger else R.color.zb_success)
        )
        binding.inlineMessage.setBackgroundResource(
            if (isError) R.drawable.bg_zb_error else R.drawable.bg_zb_success
        )
    }

    /**
     * Builds the same snapshot as shouldShowUp using this activity's role manager, with the skip
     * flag counting as a granted role. Changes to one snapshot need the same change in the other,
     * or the notification and the start page will disagree. Null means nothing is pending.
     */
    private fun resolvePendingStep(): SetupStep? {
        val prefs = AppPrefs.getInstance().internal
        val expertStore = ExpertSelectionStore(this)
        return SetupFlowResolver.firstPending(
            SetupSnapshot(
                privacyAccepted = prefs.getPrivacyPolicySure().value,
                imeEnabled = InputMethodUtil.isEnabled,
                imeSelected = InputMethodUtil.isSelected,
                expertsSelected = expertStore.hasSelection(),
                requiredExpertContextComplete = expertStore.nextContextExpert() == null,
                microphoneGranted = hasMicrophonePermission(),
                assistantRoleGranted = assistantRoleManager.state() == AssistantRoleState.GRANTED ||
                    prefs.getAssistantRoleSkippedForTesting().value,
            )
        )
    }

    private fun hasMicrophonePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun hideKeyboard() {
        // The keyboard is hidden only when a view has focus. The soft input mode is set either way
        // so it stays hidden on this window.
        currentFocus?.let { focus ->
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(focus.windowToken, 0)
            focus.clearFocus()
        }
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
    }

    private fun finishSetup() {
        // Removes any reminder notification before returning RESULT_OK to the caller.
        getNotificationManager(this).cancel(NOTIFY_ID)
        setResult(RESULT_OK)
        finish()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions return here.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
        getNotificationManager(this).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getText(R.string.setup_channel), NotificationManager.IMPORTANCE_HIGH).apply {
                description = getString(R.string.setup_finish_initialization)
            }
        )
    }

    companion object {
        private const val CHANNEL_ID = "setup"
        private const val NOTIFY_ID = 233
        /**
         * Public extra key whose value must be a SetupStep constant name; any other value is
         * ignored in onCreate.
         */
        const val EXTRA_START_STEP = "setup_start_step"
        /**
         * Delay between checks of the keyboard selection poll.
         */
        private const val KEYBOARD_POLL_INTERVAL_MS = 500L

        /**
         * True while SetupFlowResolver still finds a pending step. It builds its own role manager
         * and expert store from the given context, so it needs no activity instance.
         */
        fun shouldShowUp(context: Context): Boolean {
            val prefs = AppPrefs.getInstance().internal
            val microphoneGranted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            val role = AssistantRoleManager(context)
            val roleCompleted = role.state() == AssistantRoleState.GRANTED ||
                prefs.getAssistantRoleSkippedForTesting().value
            val expertStore = ExpertSelectionStore(context)
            return SetupFlowResolver.firstPending(
                SetupSnapshot(
                    privacyAccepted = prefs.getPrivacyPolicySure().value,
                    imeEnabled = InputMethodUtil.isEnabled,
                    imeSelected = InputMethodUtil.isSelected,
                    expertsSelected = expertStore.hasSelection(),
                    requiredExpertContextComplete = expertStore.nextContextExpert() == null,
                    microphoneGranted = microphoneGranted,
                    assistantRoleGranted = roleCompleted,
                )
            ) != null
        }
    }
}
