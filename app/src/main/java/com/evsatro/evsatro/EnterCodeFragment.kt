/*
 * Runs the screen where the user enters the six-digit code sent by SMS during phone login. Where
 * Google services are present, it starts the SMS Retriever and registers a receiver, and a code it
 * delivers fills the field and starts login at once. Login checks the input and calls confirmOtp
 * on the IO dispatcher. It then stores the user id and login, opens the connection with the
 * returned token and hands control back to LoginActivity. Resending a code restarts a 60-second
 * countdown, and a layout listener added in onResume and removed in onPause hides the logo when
 * the keyboard takes up the room.
 */
package com.evsatro.evsatro

import android.content.IntentFilter
import android.graphics.Rect
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.TextView
import android.view.inputmethod.EditorInfo
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evsatro.logging.Logger as Logger2
import com.evsatro.evsatro.otp.LoginOtpClient
import com.evsatro.evsatro.tool.CloudApiClient as Network
import com.evsatro.evsatro.tool.ServiceUtil
import com.evsatro.evsatro.tool.TickTimer
import com.evsatro.evsatro.tool.UiUtils
import com.evsatro.evsatro.ui.DialogUtils
import com.evsatro.evsatro.ui.utils.addAfterTextChangedListener
import com.evsatro.evsatro.ui.view.FontEditText
import com.evsatro.evsatro.ui.view.ProgressButton
import com.evsatro.evsatro.ui.view.span.LinkSpan
import com.evsatro.evsatro.work.ConnectionManager
import com.evsatro.evsatro.work.PreferencesStore
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.textfield.TextInputLayout
import com.telkomsel.cloudmax.R
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException

class EnterCodeFragment : Fragment(), SmsRetrieverReceiver.SmsListener {

    companion object {
        private const val TAG = "EnterCodeFrg"

        /**
         * The phone is put into the arguments only when it is non-empty. With an empty phone the
         * arguments stay null, so onCreate skips its let block, phone stays empty and
         * setMessageText is never called.
         */
        fun newInstance(phone: String): EnterCodeFragment {
            return EnterCodeFragment().apply {
                if (phone.isNotEmpty()) {
                    val args = Bundle()
                    args.putString(LoginActivity.ARG_PHONE_NUM, phone)
                    arguments = args
                }
            }
        }
    }

    /**
     * This is the length of the resend countdown, turned into milliseconds in startResendTimer:
     * 1000L * 60 = 60000 ms.
     */
    private val resendDelaySeconds = 60
    /**
     * Holds the number without any country prefix. Requests prepend the backend prefix string, and
     * the hint text prepends "+" and the UI prefix.
     */
    private var phone = ""
    private var resendTimer: TickTimer? = null

    private var smsReceiver: SmsRetrieverReceiver? = null
    /**
     * Set once onCodeReceived has already unregistered the receiver, so that onDestroyView does
     * not unregister it a second time.
     */
    private var smsReceived = false

    /**
     * Assigned in onResume and removed in onPause, so the field always holds the listener
     * currently attached to the view tree.
     */
    private lateinit var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener

    /**
     * These views are looked up on every access. requireView throws when the fragment has no view,
     * whereas buttonNext goes through the nullable view and yields null instead, which lets a
     * coroutine that finishes late still touch the button.
     */
    private val loginPinCode: FontEditText get() = requireView().findViewById(R.id.loginPinCode)
    private val buttonNext: ProgressButton? get() = view?.findViewById(R.id.buttonNext)
    private val loginPasswordLayout: TextInputLayout get() = requireView().findViewById(R.id.loginPasswordLayout)
    private val explanatoryLabel: TextView get() = requireView().findViewById(R.id.explanatoryLabel)
    private val resendCode: TextView get() = requireView().findViewById(R.id.resendCode)
    private val logo: View get() = requireView().findViewById(R.id.logo)
    private val controlLayout: View get() = requireView().findViewById(R.id.controlLayout)
    private val mainLogoLabel: View get() = requireView().findViewById(R.id.mainLogoLabel)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With resize mode the window shrinks when the keyboard opens, and this shrinking is what
        // the global layout listener measures.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Without Google services no receiver is registered, smsReceiver stays null and the code
        // can only be typed.
        if (ServiceUtil.isGoogleAvailable(requireContext())) {
            startSmsRetriever()
            smsReceiver = SmsRetrieverReceiver(this).also { receiver ->
                IntentFilter().apply {
                    addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
                    // Play services sends it from outside the app: exported (targetSdk 34 requires the flag).
                    if (android.os.Build.VERSION.SDK_INT >= 33) context?.registerReceiver(receiver, this, SmsRetriever.SEND_PERMISSION, null, android.content.Context.RECEIVER_EXPORTED) else context?.registerReceiver(receiver, this, SmsRetriever.SEND_PERMISSION, null)
                }
            }
        }

        // The phone is read here, before onCreateView uses it for the hint. The cast throws if the
        // host activity is not a LoginActivity.
        arguments?.let {
            phone = it.getString(LoginActivity.ARG_PHONE_NUM, "")
            (activity as LoginActivity).setMessageText(phone)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_login_pin_code, container, false)

        view.findViewById<FontEditText>(R.id.loginPinCode).setOnEditorActionListener { _, actionId, _ ->
            handleEditorAction(actionId)
        }

        // Runs after every edit. Next is enabled only at exactly six characters, so five digits
        // leave it disabled and seven digits disable it as well.
        view.findViewById<FontEditText>(R.id.loginPinCode).addAfterTextChangedListener {
            clearPinError()
            buttonNext?.setDisabled(it.length != 6)
            loginPasswordLayout?.error = null
        }

        view.findViewById<TextView>(R.id.explanatoryLabel).text = buildHintText(phone)

        view.findViewById<TextView>(R.id.resendCode).setOnClickListener {
            resendCode()
        }

        // The event is logged before attemptLogin runs, so it is recorded even when validation
        // then rejects the input.
        view.findViewById<ProgressButton>(R.id.buttonNext).setOnClickListener {
            AdjustAnalytics.INSTANCE.logEvent("auth_otp_confirmed", null)
            attemptLogin()
        }

        // While a request is running, the field and the resend link are disabled so that a second
        // request cannot be started.
        view.findViewById<ProgressButton>(R.id.buttonNext).setOnProgressChanged {
            loginPinCode.isEnabled = !it
            resendCode.isEnabled = !it
        }

        // The timer starts with each new view, so the resend link stays blocked for the first 60
        // seconds.
        startResendTimer();

        return view
    }

    /**
     * The receiver is unregistered after the first code, so later broadcasts are not delivered,
     * and login is then attempted with the filled-in code.
     */
    override fun onCodeReceived(otp: String) {
        loginPinCode?.setText(otp)
        loginPinCode?.invalidate()
        smsReceived = true
        smsReceiver?.let {
            context?.unregisterReceiver(it)
            smsReceiver = null
        }
        attemptLogin()
    }

    /**
     * A timeout only logs. The receiver stays registered until onDestroyView.
     */
    override fun onSmsTimeout() {
        Log.d(TAG, "SMS retriever API Timeout")
    }

    /**
     * Sets the error text and the error colour together; clearPinError reverses both.
     */
    private fun showPinError(message: String) {
        loginPasswordLayout.error = message
        loginPinCode.setTextColor(resources.getColor(R.color.error_code_color))
    }

    private fun clearPinError() {
        loginPasswordLayout.error = null
        loginPinCode.setTextColor(resources.getColor(R.color.verifyCode_display_digit_text))
    }

    /**
     * Both IME_ACTION_DONE and 0 (IME_ACTION_UNSPECIFIED) start login and return true so the
     * action is consumed. Any other action returns false and is left to the default handling.
     */
    private fun handleEditorAction(actionId: Int): Boolean {
        clearPinError()
        return when (actionId) {
            EditorInfo.IME_ACTION_DONE,
            0 -> {
                attemptLogin()
                true
            }
            else -> false
        }
    }

    /**
     * The success and failure listeners only log. Whether a code ever arrives depends on the
     * receiver registered in onCreate.
     */
    private fun startSmsRetriever() {
        SmsRetriever.getClient(requireActivity())
            .startSmsRetriever()
            .addOnSuccessListener(SmsStartListener)
            .addOnFailureListener(SmsFailureListener)
    }

    /**
     * Both listeners hold no state, so single objects are shared by every call.
     */
    private object SmsStartListener: OnSuccessListener<Void> {
        override fun onSuccess(aVoid: Void?) {
            Log.d(TAG, "SMS Retriever starts")
        }
    }

    private object SmsFailureListener: OnFailureListener {
        override fun onFailure(e: Exception) {
            Log.d(TAG, "SMS Retriever error")
        }
    }

    /**
     * The previous timer is cancelled first so that two timers never write to the same label. Each
     * one-second tick truncates the remaining time: 59400 ms shows 59 as a countdown, and the link
     * becomes clickable only on a tick where less than 1000 ms remain, because onFinish changes
     * nothing.
     */
    private fun startResendTimer() {
        resendTimer?.cancel()
        resendTimer = object : TickTimer(1000L * resendDelaySeconds, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = (millisUntilFinished / 1000).toInt()
                if (seconds < 1) {
                    resendCode.isClickable = true
                    resendCode.text = resources.getString(R.string.loginOtp__verify__resendButton__title)
                    resendCode.setTextColor(resources.getColor(R.color.verifyCode_resend_code_link))
                } else {
                    resendCode.isClickable = false
                    resendCode.text = String.format(resources.getString(R.string.loginOtp__verify__resendButton__countdown), seconds)
                    resendCode.setTextColor(resources.getColor(R.color.verifyCode_resend_code_link_activate))
                }
            }

            override fun onFinish() {}
        }.start()
    }

    override fun onResume() {
        super.onResume()
        // Hides the logo and its label when the keyboard leaves too little room
        globalLayoutListener =
            ViewTreeObserver.OnGlobalLayoutListener {
                // screenHeight is the visible frame, and keypadHeight is the root view height
                // minus that frame. For example, with a 2000 px root and a 1200 px frame, the
                // keypad measures 800, which is above 300, so the label is hidden. The logo is
                // hidden if its height plus controlLayout plus 50 exceeds 1200.
                val r = Rect()
                requireView().getWindowVisibleDisplayFrame(r)

                val screenHeight = r.bottom - r.top
                val keypadHeight = requireView().rootView.height - screenHeight

                if (logo.height + controlLayout.height + 50 > screenHeight) {
                    logo.visibility = View.GONE
                } else {
                    logo.visibility = View.VISIBLE
                }

                if (keypadHeight > 300) {
                    mainLogoLabel.visibility = View.GONE
                } else {
                    mainLogoLabel.visibility = View.VISIBLE
                }
            }
        // A new listener is created and added on every resume, and onPause removes it, so
        // listeners do not pile up.
        requireView().viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

        loginPasswordLayout.isErrorEnabled = true
    }

    override fun onPause() {
        super.onPause()
        requireView().viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
    }

    /**
     * Cancelling the timer stops ticks from reaching views after they are destroyed. The receiver
     * is unregistered here only if onCodeReceived has not done so already.
     */
    override fun onDestroyView() {
        resendTimer?.cancel()
        if (!smsReceived) {
            smsReceiver?.let {
                context?.unregisterReceiver(it)
                smsReceiver = null
            }
        }
        super.onDestroyView()
    }

    /**
     * The network check comes first, so when offline no validation error is shown. An empty entry
     * gives the empty-field message and "1234" gives the minimum-length message with 6. Anything
     * of six or more characters passes.
     */
    private fun attemptLogin() {
        val password = loginPinCode?.text.toString()
        var pinError: String? = null
        clearPinError()

        if (!Network.isNetworkAvailable()) {
            DialogUtils.showMessageDialog(context, getString(R.string.common__error__noInternetConnection))
            return
        }

        when {
            password.isEmpty() -> pinError = getString(R.string.common__error__empty__field)
            password.length < 6 -> pinError = getString(R.string.common__error__digits__min__length, 6)
            else -> {}
        }

        if (!pinError.isNullOrEmpty()) {
            showPinError(pinError)
        } else {
            UiUtils.hideKeyboard(activity)
            // The coroutine is tied to lifecycleScope and is cancelled with the fragment.
            // Rethrowing CancellationException keeps a cancellation from being shown as an error
            // dialog.
            lifecycleScope.launch {
                try {
                    buttonNext?.setInProgress(true)

                    // The network call, the preference writes and the connection setup all run off
                    // the main thread. An exception from any of them ends the block and reaches
                    // the catches below.
                    withContext(Dispatchers.IO) {
                        val response = LoginOtpClient.instance.getService().confirmOtp(
                            getString(R.string.loginOtp__phoneNumber__prefix_backend) + phone,
                            password, true, Network.deviceDescription
                        )

                        val pref = PreferencesStore.getInstance(context)
                        pref.setProfileUserId(response.userId)
                        pref.setLogin(phone)

                        ConnectionManager.initConnection(response.token)
                    }

                    (activity as LoginActivity).isTopActivityAlone()
                } catch (e: HttpException) {
                    // Each failure path clears the progress state first, which re-enables the
                    // field and the resend link.
                    buttonNext?.setInProgress(false)
                    // Only a 401 body is parsed, and it is read by its "code" field. A missing
                    // field or a body that is not JSON throws JSONException, which is logged and
                    // reported with the default message.
                    if (e.code() == 401) {
                        e.response()?.errorBody()?.let {
                            try {
                                val errorString = it.string()
                                val `object` = JSONObject(errorString)

                                // CodeHasExpired offers a dialog whose confirm button resends the
                                // code, IncorrectAttemptsLocked shows a message, and Unauthorized
                                // shows the error inline on the field. Any other code shows the
                                // HttpException message, or the default text when that message is
                                // empty.
                                when (`object`.get("code")) {
                                    "CodeHasExpired" -> {
                                        DialogUtils.createDialog(context, null,
                                            getString(R.string.auth__error__code__has__expired),
                                            R.string.auth__resend__code, 0, object : DialogUtils.DialogCallback {
                                                override fun onConfirm() {
                                                    resendCode()
                                                }

                                                override fun onCancel() {}
                                            }, true)
                                    }
                                    "IncorrectAttemptsLocked" -> {
                                        DialogUtils.showMessageDialog(context, getString(R.string.auth__error__incorrect__attempts__locked))
                                    }
                                    "Unauthorized" -> {
                                        showPinError(getString(R.string.auth__error__unauthorized))
                                    }
                                    else -> {
                                        val errorMessage = e.message
                                        if (!errorMessage.isNullOrEmpty()) {
                                            DialogUtils.showMessageDialog(context, errorMessage)
                                        } else {
                                            DialogUtils.showMessageDialog(context, getString(R.string.common__error__default))
                                        }
                                    }
                                }
                            } catch (jsonException: JSONException) {
                                Logger2.getInstance().error(TAG, "JSONException: ", jsonException)
                                DialogUtils.showMessageDialog(context, getString(R.string.common__error__default))
                            }
                        }
                    } else {
                        DialogUtils.showMessageDialog(context, getString(R.string.common__error__default))
                    }
                } catch (e: UnknownHostException) {
                    buttonNext?.setInProgress(false)
                    DialogUtils.showMessageDialog(context, getString(R.string.common__error__noInternetConnection))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    buttonNext?.setInProgress(false)
                    DialogUtils.showMessageDialog(context, getString(R.string.common__error__default))
                }
            }
        }
    }

    /**
     * Unlike attemptLogin, progress is reset in finally, so it is cleared whether the request
     * succeeds or fails.
     */
    private fun resendCode() {
        clearPinError()
        lifecycleScope.launch {
            try {
                buttonNext?.setInProgress(true)
                withContext(Dispatchers.IO) {
                    LoginOtpClient.instance.getService().requestCode(
                        getString(R.string.loginOtp__phoneNumber__prefix_backend) + phone
                    )
                }
            } catch (e: HttpException) {
                // For this request a 401 is reported as a blocked phone, without reading the
                // response body.
                if (e.code() == 401) {
                    DialogUtils.showMessageDialog(context, getString(R.string.auth__error__blockPhone))
                } else {
                    val errorMessage = e.message
                    if (!errorMessage.isNullOrEmpty()) {
                        DialogUtils.showMessageDialog(context, e.message)
                    } else {
                        DialogUtils.showMessageDialog(context, getString(R.string.common__error__default))
                    }
                }
            }
            catch (e: UnknownHostException) {
                DialogUtils.showMessageDialog(
                    context, getString(R.string.common__error__noInternetConnection))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                DialogUtils.showMessageDialog(context, getString(R.string.common__error__default))
            } finally {
                buttonNext?.setInProgress(false)
            }
            // The countdown restarts after every outcome that is not a cancellation, including
            // failures.
            startResendTimer()
        }
    }

    /**
     * Spaces are inserted after the third and sixth digits, so "8123456789" becomes "812 345
     * 6789". The span covers "+", the UI prefix and the formatted number, and it is placed at the
     * first occurrence of that title in the text.
     */
    private fun buildHintText(phone: String): SpannableString {
        var text = getString(R.string.auth__enter__code) + "\n"
        var title = "+" + getString(R.string.loginOtp__phoneNumber__prefix_ui) + " "
        for (i in phone.indices) {
            title += phone[i]
            if (i == 2 || i == 5) title += " "
        }
        text += title
        val pos = text.indexOf(title)
        val spanStart = pos
        val spanEnd = spanStart + title.length
        val string = SpannableString(text)
        string.setSpan(
            object : LinkSpan(
                ContextCompat.getColor(requireActivity(), R.color.verifyCode_resend_code_link),
                ContextCompat.getColor(requireActivity(), R.color.verifyCode_resend_code_link), false
            ) {
                // The click handler is empty, so the span only colours the number.
                override fun onClick(widget: View) {}
            }, spanStart, spanEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return string
    }
}
