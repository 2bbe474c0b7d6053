/*
 * Hosts the settings screens in a navigation host, with a custom toolbar and a four-entry bottom
 * bar, and keeps the content hidden until the setup and login paths decide to reveal it. onCreate
 * sizes the toolbar and bottom bar from window insets and wires the bar clicks to top-level
 * navigation. It also restyles the background, toolbar and bar on every destination change. The
 * root view starts invisible and is made visible by launchSetupIfNeeded, the setup and login
 * result callbacks, or requireAuthentication once a session exists. navigationBarInset is shared
 * between the insets listener and updateContentBottomInset.
 */
package com.valmetia.imemodule.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.startDestinationId
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController

import com.valmetia.imemodule.BuildConfig
import com.valmetia.imemodule.R
import com.valmetia.imemodule.auth.AuthSessionStore
import com.valmetia.imemodule.auth.InstallationIdentity
import com.valmetia.imemodule.databinding.ActivitySettingsBinding
import com.valmetia.imemodule.expert.ExpertPickerBackdropDrawable
import com.valmetia.imemodule.expert.ensureExpertPickerBackdrop
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.auth.LoginActivity
import com.valmetia.imemodule.ui.main.CommunicationFragment
import com.valmetia.imemodule.ui.setup.SetupActivity

class SettingsActivity : AppCompatActivity() {
    /**
     * Ties a bottom-bar destination id to the icon and label that renderBottomNavigation tints
     * when that destination is current.
     */
    private data class BottomItem(val destination: Int, val icon: ImageView, val label: TextView)
    private val viewModel: SettingsViewModel by viewModels()

    private lateinit var binding: ActivitySettingsBinding
    private lateinit var navController: NavController
    /**
     * LazyThreadSafetyMode.NONE skips locking, so the first access must happen on a single thread.
     */
    private val sessionStore by lazy(LazyThreadSafetyMode.NONE) { AuthSessionStore(this) }
    /**
     * Together with loginWasRequested, stops requireAuthentication from launching LoginActivity
     * again before loginLauncher reports back; the callback clears both.
     */
    private var loginInFlight = false
    private var loginWasRequested = false
    /**
     * Bottom navigation-bar inset in pixels, cached so updateContentBottomInset can reuse it on
     * destination changes when no new insets arrive.
     */
    private var navigationBarInset = 0
    /**
     * Consumed once by launchSetupIfNeeded, so later calls after login or privacy consent do not
     * reopen the preview.
     */
    private var pendingPreviewStep: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        InstallationIdentity.userName(this)
        enableEdgeToEdge()
        binding = ActivitySettingsBinding.inflate(layoutInflater).apply {
            // Runs on each insets dispatch: side margins keep content clear of a side navigation
            // bar, the status-bar height becomes toolbar top padding, and the bottom bar grows by
            // the navigation-bar height.
            ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
                val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                root.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    leftMargin = navigationBars.left
                    rightMargin = navigationBars.right
                }
                toolbar.setPadding(
                    toolbar.paddingLeft,
                    bars.top,
                    toolbar.paddingRight,
                    toolbar.paddingBottom
                )
                // At density 2.0 with a 48px navigation bar, the bar is 70*2 + 48 = 188px tall and
                // its bottom padding is 6*2 + 48 = 60px, so its content sits above the system bar.
                val bottomNavigationHeight = (BOTTOM_NAVIGATION_HEIGHT_DP *
                        resources.displayMetrics.density).toInt()
                bottomNavigation.updateLayoutParams<ViewGroup.LayoutParams> {
                    height = bottomNavigationHeight + navigationBars.bottom
                }
                bottomNavigation.setPadding(
                    bottomNavigation.paddingLeft,
                    bottomNavigation.paddingTop,
                    bottomNavigation.paddingRight,
                    (BOTTOM_NAVIGATION_CONTENT_BASE_PADDING_DP *
                            resources.displayMetrics.density).toInt() + navigationBars.bottom
                )
                // Stored before updateContentBottomInset, which takes no inset argument and reads
                // this field; the insets are returned unconsumed so child views still receive
                // them.
                navigationBarInset = navigationBars.bottom
                updateContentBottomInset()
                insets
            }
        }
        setContentView(binding.root)
        // INVISIBLE still lays the view out, so insets and navigation initialise while the user
        // sees nothing until setup or login finishes.
        binding.root.visibility = View.INVISIBLE

        // 设置 Toolbar (ActionBar) 为当前 Activity 的 ActionBar
        setSupportActionBar(binding.toolbar)

        val topLevelDestinations = setOf(
            R.id.homeFragment,
            R.id.communicationFragment,
            R.id.knowledgeBaseFragment,
            R.id.accountFragment
        )
        // No drawer is attached, and the fallback returns false, so up navigation from the start
        // destination reports failure rather than leaving the activity.
        val appBarConfiguration = AppBarConfiguration.Builder(topLevelDestinations)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController

        // 将 Toolbar 和 NavController 绑定
        // 绑定后，Toolbar 会根据导航图中的 label 自动显示标题，并显示向上导航按钮
        binding.toolbar.setupWithNavController(navController, appBarConfiguration)
        // renderBottomNavigation matches entries by destination id, so the order of this list does
        // not affect which one is highlighted.
        val bottomItems = listOf(
            BottomItem(R.id.homeFragment, binding.navHomeIcon, binding.navHomeLabel),
            BottomItem(R.id.knowledgeBaseFragment, binding.navKnowledgeBaseIcon, binding.navKnowledgeBaseLabel),
            BottomItem(R.id.communicationFragment, binding.navCommunicationIcon, binding.navCommunicationLabel),
            BottomItem(R.id.accountFragment, binding.navAccountIcon, binding.navAccountLabel),
        )
        // Pops back to the start destination, keeping it, then pushes the target as single-top, so
        // switching tabs never piles tabs on the stack; tapping the current tab does nothing.
        fun navigateTopLevel(destinationId: Int) {
            val currentDestinationId = navController.currentDestination?.id
            if (currentDestinationId == destinationId) return
            val options = NavOptions.Builder()
                .setPopUpTo(navController.graph.startDestinationId, false)
                .setLaunchSingleTop(true)
                .build()
            navController.navigate(destinationId, null, options)
        }

        binding.navHome.setOnClickListener {
            navigateTopLevel(R.id.homeFragment)
        }
        // This entry only shows a toast and never navigates, although its destination is still in
        // topLevelDestinations.
        binding.navCommunication.setOnClickListener {
            Toast.makeText(this, "正在建设中", Toast.LENGTH_SHORT).show()
        }
        binding.navKnowledgeBase.setOnClickListener {
            navigateTopLevel(R.id.knowledgeBaseFragment)
        }
        binding.navAccount.setOnClickListener {
            navigateTopLevel(R.id.accountFragment)
        }
        // Tries any enabled back callback first, then NavController up, then the activity's
        // support up; if all of these fail, the task moves to the background and the activity is
        // kept.
        binding.toolbarBack.setOnClickListener {
            if (onBackPressedDispatcher.hasEnabledCallbacks()) {
                onBackPressedDispatcher.onBackPressed()
            } else if (!navController.navigateUp() && !onSupportNavigateUp()) {
                moveTaskToBack(false)
            }
        }
        // Only CommunicationFragment reacts; for any other primary fragment the as? cast yields
        // null and the tap is ignored.
        binding.toolbarSearch.setOnClickListener {
            val currentFragment = navHostFragment.childFragmentManager.primaryNavigationFragment
            (currentFragment as? CommunicationFragment)?.toggleSearch()
        }
        // Enabled shadow means a 4dp elevation, for example 12px at density 3.0.
        viewModel.toolbarShadow.observe(this) { enabled ->
            binding.toolbar.elevation = if (enabled) 4f * resources.displayMetrics.density else 0f
        }
        // 监听导航变化，以便在不同页面动态显示/隐藏 Toolbar
        navController.addOnDestinationChangedListener { _, destination, _ ->
            val isTopLevel = destination.id in topLevelDestinations
            val isExpertPicker = destination.id == R.id.expertSelectionFragment
            // Non-picker pages get a solid colour: the fuzzy-pinyin page colour on that page and
            // white everywhere else.
            val backgroundColor = ContextCompat.getColor(
                this,
                if (destination.id == R.id.fuzzyPinyinFragment) {
                    R.color.fuzzy_pinyin_page_background
                } else {
                    android.R.color.white
                }
            )
            // The expert picker gets a drawn backdrop, a transparent toolbar and a transparent
            // navigation bar with contrast enforcement off; the else branch undoes each of these.
            if (isExpertPicker) {
                binding.root.background = ExpertPickerBackdropDrawable()
                binding.root.ensureExpertPickerBackdrop().visibility = View.VISIBLE
                binding.toolbar.background = ColorDrawable(Color.TRANSPARENT)
                window.navigationBarColor = Color.TRANSPARENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    window.isNavigationBarContrastEnforced = false
                }
            } else {
                // The backdrop is hidden rather than removed and looked up by its tag; if it was
                // never added, findViewWithTag returns null and the call is skipped.
                binding.root.findViewWithTag<View>("expert_picker_backdrop")?.visibility = View.GONE
                binding.root.setBackgroundColor(backgroundColor)
                binding.toolbar.setBackgroundColor(backgroundColor)
                window.navigationBarColor = backgroundColor
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    window.isNavigationBarContrastEnforced = true
                }
            }
            // Home has no toolbar; top-level pages show the bottom bar and the left title; other
            // pages show the back button and the centred title, except the expert picker, which
            // shows no title.
            binding.toolbar.isVisible = destination.id != R.id.homeFragment
            binding.bottomNavigation.isVisible = isTopLevel
            binding.bottomNavigationDivider.isVisible = isTopLevel
            binding.toolbar.title = ""
            binding.toolbar.navigationIcon = null
            binding.toolbarBack.isVisible = isTopLevel.not()
            binding.toolbarSearch.isVisible = destination.id == R.id.communicationFragment
            // Reset on every change so an action set by the previous page through setToolbarAction
            // does not carry over; each page must set its own again.
            binding.toolbarActionText.isVisible = false
            binding.toolbarActionText.setOnClickListener(null)
            binding.toolbarMainTitle.apply {
                text = destination.label
                isVisible = isTopLevel && destination.id != R.id.homeFragment
            }
            binding.toolbarCenterTitle.apply {
                text = destination.label
                isVisible = isTopLevel.not() && isExpertPicker.not()
                translationX = 0f
            }
            // Both built-in titles are blanked, so the destination label appears only in the
            // custom title views.
            supportActionBar?.title = ""
            renderBottomNavigation(bottomItems, destination.id)
            // At density 3.0 the picker toolbar is 72*3 = 216px and other pages get 98*3 = 294px;
            // the status-bar top padding is taken out of this fixed height.
            binding.toolbar.updateLayoutParams<ViewGroup.LayoutParams> {
                val toolbarHeightDp = when {
                    isExpertPicker -> EXPERT_PICKER_TOOLBAR_HEIGHT_DP
                    else -> SETTINGS_TOOLBAR_HEIGHT_DP
                }
                height = (toolbarHeightDp * resources.displayMetrics.density).toInt()
            }
            // Passes the flag computed here instead of using the parameter default, which would
            // derive it again from currentDestination.
            updateContentBottomInset(isTopLevel)
            if (destination.id == R.id.themeFragment) {
                viewModel.disableToolbarShadow()
            } else {
                    viewModel.disableToolbarShadow()
            }
        }

        // Read before launchSetupIfNeeded, which clears it after its first use.
        pendingPreviewStep = intent.getStringExtra("setup_start_step")
        launchSetupIfNeeded()
    }

    /**
     * The guest-local-settings extra skips setup entirely. A debug build with a pending preview
     * step shows the content and opens SetupActivity at that step without waiting for a result.
     * Otherwise SetupActivity.shouldShowUp chooses between launching setup for a result and
     * revealing the content straight away.
     */
    private fun launchSetupIfNeeded() {
        if (intent.getBooleanExtra("com.valmetia.imemodule.extra.ALLOW_GUEST_LOCAL_SETTINGS", false)) {
            continueAfterSetup()
            return
        }
        val previewStep = pendingPreviewStep
        pendingPreviewStep = null
        if (BuildConfig.DEBUG && previewStep != null) {
            binding.root.isVisible = true
            startActivity(
                Intent(this, SetupActivity::class.java)
                    .putExtra("setup_start_step", previewStep)
            )
            return
        }
        if (SetupActivity.shouldShowUp(this)) {
            setupLauncher.launch(Intent(this, SetupActivity::class.java))
        } else {
            continueAfterSetup()
        }
    }

    private fun continueAfterSetup() {
        binding.root.isVisible = true
    }

    /**
     * Registered in a property initialiser so it exists before the activity starts, as
     * registerForActivityResult requires. A non-OK result finishes the activity only while setup
     * is still needed; otherwise the content is shown anyway.
     */
    private val setupLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK && SetupActivity.shouldShowUp(this)) {
            finish()
            return@registerForActivityResult
        }
        continueAfterSetup()
    }

    /**
     * The default is false before navController is set. Top-level pages have the bottom bar, which
     * already absorbs the inset, so with a 48px inset the nav host gets bottomMargin 0 there and
     * 48 elsewhere. The call does nothing before binding is assigned.
     */
    private fun updateContentBottomInset(isTopLevel: Boolean = ::navController.isInitialized && navController.currentDestination?.id in setOf(R.id.homeFragment, R.id.communicationFragment, R.id.knowledgeBaseFragment, R.id.accountFragment)) {
        if (::binding.isInitialized.not()) return
        val navHost = binding.navHostFragment
        navHost.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            bottomMargin = if (isTopLevel) 0 else navigationBarInset
        }
    }

    /**
     * With a stored session this only reveals the content. Without one it hides the content and
     * starts LoginActivity at most once until loginLauncher returns, and never while the activity
     * is finishing.
     */
    fun requireAuthentication() {
        val session = sessionStore.load()
        if (session != null) {
            binding.root.isVisible = true
            return
        }
        binding.root.visibility = View.INVISIBLE
        if (!loginInFlight && !loginWasRequested && !isFinishing) {
            loginInFlight = true
            loginWasRequested = true
            loginLauncher.launch(Intent(this, LoginActivity::class.java))
        }
    }

    /**
     * Clears both flags first so a later requireAuthentication call can launch login again; when
     * the content is revealed, the setup check runs again as well.
     */
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        loginWasRequested = false
        loginInFlight = false
        if (result.resultCode == Activity.RESULT_OK && sessionStore.load() != null) {
            binding.root.isVisible = true
            launchSetupIfNeeded()
        } else if (sessionStore.load() == null) {
            binding.root.isVisible = true
            launchSetupIfNeeded()
        }
    }

    private fun navigateHome() {
        if (!::navController.isInitialized) return
        if (navController.currentDestination?.id == R.id.homeFragment) return
        val options = NavOptions.Builder()
            .setPopUpTo(navController.graph.startDestinationId, true)
            .setLaunchSingleTop(true)
            .build()
        navController.navigate(R.id.homeFragment, null, options)
    }

    /**
     * Every entry is repainted on each call, so the previous selection is cleared without being
     * tracked; a destination not in the list leaves all entries inactive.
     */
    private fun renderBottomNavigation(items: List<BottomItem>, selectedDestination: Int) {
        val activeColor = ContextCompat.getColor(this, R.color.zb_ink)
        val inactiveColor = ContextCompat.getColor(this, R.color.zb_nav_inactive)
        items.forEach { item ->
            val selected = item.destination == selectedDestination
            val color = if (selected) activeColor else inactiveColor
            item.icon.setColorFilter(color)
            item.label.setTextColor(color)
            item.label.setTypeface(item.label.typeface, if (selected) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    /**
     * A blank label or null callback hides the action and clears its listener; before binding
     * exists the call has no effect. The full-width plus gets larger ink-coloured text shifted
     * down 4dp, truncated to whole pixels, so at density 2.625 the 10.5 becomes 10. Other labels
     * use blue 15sp text.
     */
    fun setToolbarAction(label: String?, onClick: (() -> Unit)?) {
        if (!::binding.isInitialized || label.isNullOrBlank() || onClick == null) {
            if (::binding.isInitialized) {
                binding.toolbarActionText.isVisible = false
                binding.toolbarActionText.setOnClickListener(null)
            }
            return
        }
        binding.toolbarActionText.text = label
        binding.toolbarActionText.textSize = if (label == "＋") 26f else 15f
        val actionColor = if (label == "＋") {
            ContextCompat.getColor(this, R.color.zb_ink)
        } else {
            ContextCompat.getColor(this, R.color.zb_blue)
        }
        binding.toolbarActionText.setTextColor(actionColor)
        binding.toolbarActionText.gravity = Gravity.CENTER_VERTICAL or Gravity.END
        binding.toolbarActionText.translationY = if (label == "＋") (4 * resources.displayMetrics.density).toInt().toFloat() else 0f
        binding.toolbarActionText.isVisible = true
        binding.toolbarActionText.setOnClickListener { onClick() }
    }

    /** 隐私政策中确认/取消按钮的点击处理 */
    fun onclick(view: View) {
        // Confirming pops the page, stores consent in AppPrefs and then reruns the setup check;
        // cancelling only pops the page.
        if (view.id == R.id.privacy_policy_sure) {
            navController.navigateUp()
            AppPrefs.getInstance().internal.privacyPolicySure.value = true
            launchSetupIfNeeded()
        } else if (view.id == R.id.privacy_policy_cancel) {
            navController.navigateUp()
        }
    }

    /**
     * All values are in dp and are multiplied by the display density at each use to get pixels.
     */
    private companion object {
        const val BOTTOM_NAVIGATION_HEIGHT_DP = 70
        const val BOTTOM_NAVIGATION_CONTENT_BASE_PADDING_DP = 6
        const val EXPERT_PICKER_TOOLBAR_HEIGHT_DP = 72
        const val SETTINGS_TOOLBAR_HEIGHT_DP = 98
    }
}
