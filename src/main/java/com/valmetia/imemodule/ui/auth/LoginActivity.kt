/*
 * Runs a sign-in screen where the user enters a user name and phone number, requests a one-time
 * code, then submits the code to log in. Each click handler validates input through
 * AuthInputValidator, sets requestType, and launches one coroutine in lifecycleScope, kept in
 * requestJob; its finally block clears both and refreshes the form. updateFormState derives every
 * enabled flag, label and visibility from the field text, the agreement checkbox, requestType and
 * the countdown deadline, so each state change calls it afterwards. The resend countdown is an
 * elapsedRealtime deadline that is saved in the instance state bundle and range-checked on
 * restore. If the network policy forbids network use, the screen closes at creation and each
 * request is refused with a toast.
 */
package com.valmetia.imemodule.ui.auth

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.valmetia.imemodule.R
import com.valmetia.imemodule.auth.AuthException
import com.valmetia.imemodule.auth.AuthInputValidator
import com.valmetia.imemodule.auth.AuthRepository
import com.valmetia.imemodule.auth.AuthSessionStore
import com.valmetia.imemodule.databinding.ActivityLoginBinding
import com.valmetia.imemodule.network.NetworkFeaturePolicy
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.voice.dictionary.MerchantVoiceDictionarySync
import java.io.IOException
import kotlin.math.ceil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * The repository is built once per activity instance, with a lambda that supplies its base
     * address.
     */
    private val repository = AuthRepository({ "https://voice.example" })
    private lateinit var sessionStore: AuthSessionStore

    /**
     * Zero means no countdown; otherwise this is an elapsedRealtime deadline in milliseconds,
     * which wall-clock changes do not shift.
     */
    private var countdownEndElapsed = 0L
    /**
     * Holds the in-flight send or login coroutine so onDestroy can cancel it; the finally block of
     * that coroutine resets it to null.
     */
    private var requestJob: Job? = null
    private var countdownJob: Job? = null
    /**
     * Becomes true after the first successful sendCode and survives recreation; it gates the login
     * button and the sent-to line.
     */
    private var codeStageVisible = false
    /**
     * Non-null exactly while a request runs; updateFormState uses it to disable inputs and swap
     * button labels.
     */
    private var requestType: RequestType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before inflation leaves binding and sessionStore uninitialized, so nothing
        // below may run for this instance.
        if (!isNetworkAllowed()) {
            Toast.makeText(this, R.string.standalone_network_disabled, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        enableEdgeToEdge()
        binding = ActivityLoginBinding.inflate(layoutInflater)
        sessionStore = AuthSessionStore(this)

        // Only navigation-bar insets become padding; top padding stays zero, so after
        // enableEdgeToEdge the content extends under the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            binding.root.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom)
            insets
        }
        WindowInsetsControllerCompat(window, binding.root).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        setContentView(binding.root)
        // Focus goes to the root rather than to an input, matching the always-hidden keyboard mode
        // set above.
        binding.root.requestFocus()
        // Both fields must be restored before updateFormState and resumeCountdownIfNeeded read
        // them.
        countdownEndElapsed = restoreCountdownEnd(savedInstanceState)
        codeStageVisible = savedInstanceState?.getBoolean(STATE_CODE_STAGE) ?: false

        bindForm()
        styleAgreementText()
        updateFormState()
        resumeCountdownIfNeeded()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // An elapsedRealtime deadline stays meaningful across recreation because that clock does
        // not depend on the process; restoreCountdownEnd still rejects values outside the expected
        // range.
        outState.putLong(STATE_COUNTDOWN_END, countdownEndElapsed)
        outState.putBoolean(STATE_CODE_STAGE, codeStageVisible)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        countdownJob?.cancel()
        requestJob?.cancel()
        super.onDestroy()
    }

    private fun bindForm() {
        binding.backButton.setOnClickListener {
            finish()
        }
        binding.userNameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                binding.userNameInput.error = null
                updateFormState()
            }
        })
        binding.phoneInput.addTextChangedListener(object : TextWatcher {
            // setText inside afterTextChanged fires this watcher again; the flag makes that nested
            // call return at once, and the outer call then clears the error and refreshes.
            private var formatting = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(editable: Editable?) {
                if (formatting) return
                val raw = editable?.toString().orEmpty()
                val formatted = formatPhoneNumber(raw)
                if (formatted != raw) {
                    formatting = true
                    binding.phoneInput.setText(formatted)
                    // Replacing the text resets the cursor, so it is moved to the end of the
                    // reformatted number.
                    binding.phoneInput.setSelection(formatted.length)
                    formatting = false
                }
                binding.phoneInput.error = null
                updateFormState()
            }
        })
        binding.codeInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                binding.codeInput.error = null
                updateFormState()
            }
        })
        binding.sendCodeButton.setOnClickListener {
            sendCode()
        }
        // Both buttons route to sendCode; updateFormState keeps sendCodeButton disabled, so the
        // countdown button is the one that responds.
        binding.countdownButton.setOnClickListener {
            sendCode()
        }
        binding.loginButton.setOnClickListener {
            login()
        }
        binding.agreementCheckbox.setOnCheckedChangeListener { _, _ ->
            updateFormState()
        }
        binding.agreementText.setOnClickListener {
            // Toggling fires the checked-change listener, which refreshes the form and the
            // agreement text colour.
            binding.agreementCheckbox.toggle()
        }
    }

    private fun sendCode() {
        if (!requireNetwork()) return
        val userName = binding.userNameInput.text?.toString().orEmpty()
        val phone = AuthInputValidator.normalizePhone(binding.phoneInput.text?.toString().orEmpty())
        if (!AuthInputValidator.isValidUserName(userName)) {
            binding.userNameInput.error = getString(R.string.auth_user_name_invalid)
            return
        }
        if (!AuthInputValidator.isValidPhone(phone)) {
            binding.phoneInput.error = getString(R.string.auth_phone_invalid)
            return
        }
        // Setting requestType before launch disables the inputs and buttons at once, so a second
        // tap cannot start a parallel request.
        requestType = RequestType.SEND_CODE
        updateFormState()
        requestJob = lifecycleScope.launch {
            try {
                repository.sendCode(phone)
                Toast.makeText(this@LoginActivity, R.string.auth_code_sent, Toast.LENGTH_SHORT).show()
                // Only success enters the code stage and starts the 60-second countdown; after a
                // failure no deadline is set, so resend becomes available once finally runs.
                codeStageVisible = true
                startCountdown()
                hideKeyboard()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                showRequestError(exception)
            } finally {
                requestType = null
                requestJob = null
                updateFormState()
            }
        }
    }

    private fun login() {
        if (!requireNetwork()) return
        // User name and phone are both normalized before validation, and all three fields must
        // pass before any request is made.
        val userName = AuthInputValidator.normalizeUserName(binding.userNameInput.text?.toString().orEmpty())
        val phone = AuthInputValidator.normalizePhone(binding.phoneInput.text?.toString().orEmpty())
        val code = binding.codeInput.text?.toString().orEmpty()
        if (!AuthInputValidator.isValidUserName(userName)) {
            binding.userNameInput.error = getString(R.string.auth_user_name_invalid)
            return
        }
        if (!AuthInputValidator.isValidPhone(phone)) {
            binding.phoneInput.error = getString(R.string.auth_phone_invalid)
            return
        }
        if (!AuthInputValidator.isValidCode(code)) {
            binding.codeInput.error = getString(R.string.auth_code_invalid)
            return
        }
        hideKeyboard()
        requestType = RequestType.LOGIN
        updateFormState()
        requestJob = lifecycleScope.launch {
            try {
                val session = repository.login(phone, code, userName)
                // The session is stored with the phone number and user name before the dictionary
                // sync is scheduled; a failure here is reported through showRequestError like a
                // network error.
                sessionStore.save(session, phone, userName)
                MerchantVoiceDictionarySync.schedule(this@LoginActivity)
                setResult(Activity.RESULT_OK)
                finish()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                showRequestError(exception)
            } finally {
                requestType = null
                requestJob = null
                updateFormState()
            }
        }
    }

    private fun startCountdown() {
        // The deadline is set 60,000 ms from now.
        countdownEndElapsed = SystemClock.elapsedRealtime() + CODE_COUNTDOWN_MILLIS
        resumeCountdownIfNeeded()
    }

    private fun resumeCountdownIfNeeded() {
        // Cancelling first keeps at most one ticker running.
        countdownJob?.cancel()
        if (countdownEndElapsed <= SystemClock.elapsedRealtime()) {
            countdownEndElapsed = 0L
            updateFormState()
            return
        }
        countdownJob = lifecycleScope.launch {
            // Ticking every 250 ms keeps the displayed seconds within a quarter second of the
            // deadline; when the loop ends, the deadline is cleared and resend is enabled again.
            while (countdownEndElapsed > SystemClock.elapsedRealtime()) {
                updateFormState()
                delay(COUNTDOWN_TICK_MILLIS)
            }
            countdownEndElapsed = 0L
            updateFormState()
        }
    }

    /**
     * All stages are shown every time; only codeMeta depends on codeStageVisible, and the
     * countdown label picks, in order: send in progress, seconds left, resend, first request.
     */
    private fun updateFormState() {
        val userNameValid = AuthInputValidator.isValidUserName(binding.userNameInput.text?.toString().orEmpty())
        val phoneValid = AuthInputValidator.isValidPhone(
            AuthInputValidator.normalizePhone(binding.phoneInput.text?.toString().orEmpty())
        )
        val codeValid = AuthInputValidator.isValidCode(binding.codeInput.text?.toString().orEmpty())
        val requestRunning = requestType != null
        val remaining = remainingSeconds()

        binding.phoneStage.visibility = View.VISIBLE
        binding.codeStage.visibility = View.VISIBLE
        binding.pageSummary.visibility = View.GONE
        binding.codeMeta.visibility = if (codeStageVisible) View.VISIBLE else View.GONE
        binding.codeMeta.text = getString(
            R.string.auth_sent_to_phone,
            AuthInputValidator.maskPhone(AuthInputValidator.normalizePhone(binding.phoneInput.text?.toString().orEmpty()))
        )
        binding.agreementText.setTextColor(
            ContextCompat.getColor(
                this,
                if (binding.agreementCheckbox.isChecked) R.color.auth_consent_selected else R.color.auth_secondary_text
            )
        )

        binding.userNameInput.isEnabled = !requestRunning
        binding.phoneInput.isEnabled = !requestRunning
        binding.codeInput.isEnabled = !requestRunning

        binding.sendCodeButton.isEnabled = false
        // Resend stays blocked while any request runs, any countdown second remains or the agreement is unchecked.
        binding.countdownButton.isEnabled = userNameValid && phoneValid && !requestRunning && remaining == 0L &&
            binding.agreementCheckbox.isChecked
        binding.countdownButton.text = when {
            requestType == RequestType.SEND_CODE -> getString(R.string.auth_getting_code)
            remaining > 0L -> getString(R.string.auth_countdown, remaining)
            codeStageVisible -> getString(R.string.auth_resend_code)
            else -> getString(R.string.auth_get_code)
        }

        // Login also requires codeStageVisible, so a code cannot be submitted before one has been
        // successfully requested in this screen's state.
        binding.loginButton.isEnabled = codeStageVisible && userNameValid && phoneValid && codeValid && !requestRunning &&
            binding.agreementCheckbox.isChecked
        binding.loginProgress.visibility = if (requestType == RequestType.LOGIN) View.VISIBLE else View.GONE
        binding.loginButton.text =
            getString(if (requestType == RequestType.LOGIN) R.string.auth_logging_in else R.string.auth_login)
    }

    private fun styleAgreementText() {
        binding.agreementText.text =
            getString(R.string.auth_agreement)
    }

    /**
     * The normalized value is split into groups of 3, 4 and the rest; for example, 13812 becomes
     * 138 12, and 13812345678 becomes 138 1234 5678.
     */
    private fun formatPhoneNumber(value: String): String {
        val digits = AuthInputValidator.normalizePhone(value)
        return when {
            digits.length <= 3 -> digits
            digits.length <= 7 -> "${digits.take(3)} ${digits.drop(3)}"
            else -> "${digits.take(3)} ${digits.drop(3).take(4)} ${digits.drop(7)}"
        }
    }

    private fun remainingSeconds(): Long {
        val remainingMillis = countdownEndElapsed - SystemClock.elapsedRealtime()
        return if (remainingMillis > 0L) {
            // Rounding up shows 60 just after the start (59,999 ms → 60) and 1 for the last
            // partial second (1 ms → 1), so 0 appears only once the deadline has passed.
            ceil(remainingMillis / 1000.0).toLong()
        } else {
            0L
        }
    }

    /**
     * Only deadlines in (now, now + 60,000] are accepted; a missing bundle, a past deadline or one
     * too far ahead all give 0, meaning no countdown.
     */
    private fun restoreCountdownEnd(savedInstanceState: Bundle?): Long {
        val now = SystemClock.elapsedRealtime()
        val saved = savedInstanceState?.getLong(STATE_COUNTDOWN_END).orZero()
        return if (saved in (now + 1L)..(now + CODE_COUNTDOWN_MILLIS)) saved else 0L
    }

    private fun showRequestError(exception: Exception) {
        // AuthException messages are shown directly, IOExceptions get the network message, and
        // anything else gets the generic service message.
        val message = when (exception) {
            is AuthException -> exception.message
            is IOException -> getString(R.string.auth_network_error)
            else -> getString(R.string.auth_service_error)
        }
        // A null or blank message falls back to the generic service error text.
        Toast.makeText(this, message.orEmpty().ifBlank { getString(R.string.auth_service_error) }, Toast.LENGTH_SHORT).show()
    }

    private fun requireNetwork(): Boolean {
        // The policy is re-read on each tap, so a setting changed while the screen is open takes
        // effect on the next request.
        if (isNetworkAllowed()) return true
        Toast.makeText(this, R.string.standalone_network_disabled, Toast.LENGTH_SHORT).show()
        return false
    }

    private fun isNetworkAllowed(): Boolean =
        NetworkFeaturePolicy.isNetworkAllowed(AppPrefs.getInstance().standalone.enabled.getValue())

    private fun hideKeyboard() {
        // Nothing happens when no view has focus, because the window token is taken from the
        // focused view.
        currentFocus?.let { view ->
            ContextCompat.getSystemService(this, InputMethodManager::class.java)
                ?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Turns a null Long into 0, which restoreCountdownEnd relies on when there is no saved bundle.
     */
    private fun Long?.orZero(): Long = this ?: 0L

    private enum class RequestType {
        SEND_CODE,
        LOGIN,
    }

    companion object {
        private const val CODE_COUNTDOWN_MILLIS = 60_000L
        /**
         * The ticker refreshes four times a second.
         */
        private const val COUNTDOWN_TICK_MILLIS = 250L
        private const val STATE_COUNTDOWN_END = "auth_countdown_end"
        private const val STATE_CODE_STAGE = "auth_code_stage"
    }
}
