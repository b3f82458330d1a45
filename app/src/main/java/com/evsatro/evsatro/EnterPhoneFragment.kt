/*
 * Collects a phone number on the login screen, checks it, and asks the OTP service to send a code
 * before moving on to the code entry screen. A number passed to newInstance is stored in onCreate
 * and filled into the masked field in onCreateView. The field's length decides whether the next
 * button is enabled. onResume adds a layout listener that hides the logo and swaps the bottom
 * label depending on keyboard height, and onPause removes it, so the two calls must stay paired.
 * Submitting runs on lifecycleScope, calls the service on the IO dispatcher, and turns failures
 * into dialogs.
 */
package com.evsatro.evsatro

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evsatro.logging.Logger
import com.evsatro.evsatro.otp.LoginOtpClient
import com.evsatro.evsatro.tool.CloudApiClient
import com.evsatro.evsatro.tool.UiUtils
import com.evsatro.evsatro.ui.DialogUtils
import com.evsatro.evsatro.ui.utils.MaskTextWatcher
import com.evsatro.evsatro.ui.utils.addAfterTextChangedListener
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.FontEditText
import com.evsatro.evsatro.ui.view.FontTextView
import com.evsatro.evsatro.ui.view.ProgressButton
import com.evsatro.evsatro.ui.view.span.LinkSpan
import com.evsatro.evsatro.ui.view.span.TermsLinkMovement
import com.google.android.material.textfield.TextInputLayout
import com.telkomsel.cloudmax.R
import com.telkomsel.cloudmax.R.id as ViewIds
import java.net.HttpURLConnection
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class EnterPhoneFragment : Fragment() {

    companion object {
        fun newInstance(phone: String): EnterPhoneFragment = EnterPhoneFragment().apply {
            // An empty phone leaves arguments null, so onCreate keeps phoneNumber as "" and no
            // text is prefilled.
            if (phone.isNotEmpty()) {
                arguments = Bundle().apply {
                    putString("arg.phoneNum", phone)
                }
            }
        }
    }

    /**
     * Assigned in onResume and removed in onPause; being lateinit, it relies on the Fragment
     * lifecycle always calling onResume before onPause.
     */
    private lateinit var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private var phoneNumber: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resize mode shrinks the visible window frame when the keyboard opens, which is what the
        // global layout listener measures.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        arguments?.run {
            phoneNumber = this.getString("arg.phoneNum", "")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_login_phone, container, false)

        //event happens when the user taps the keyboard's action of "Go", "Send" etc.
        view.findViewById<FontEditText>(ViewIds.loginPhoneNumber).setOnEditorActionListener { _, actionId, _ ->
            handleEditorAction(actionId)
        }

        //masks the input of the phone number
        view.findViewById<FontEditText>(ViewIds.loginPhoneNumber)
            .addTextChangedListener(MaskTextWatcher("*** *** ******", "08"))

        // typing any text into the phone field will automatically clear all error messages
        with(view.findViewById<FontEditText>(ViewIds.loginPhoneNumber)) {
            addAfterTextChangedListener {
                // The length counts the spaces the mask inserts, so the button is enabled only for
                // 10 to 14 formatted characters, for example "081 234 5678" (12) enables it and
                // "081 234 5" (9) does not.
                this@EnterPhoneFragment.view?.findViewById<ProgressButton>(ViewIds.buttonNext)?.disabled =
                    10 > it.length || 14 < it.length
                this@EnterPhoneFragment.view?.findViewById<TextInputLayout>(ViewIds.loginPhoneNumberLayout)?.error = null
            }
        }

        // pressing the button will send the code for processing
        with(view.findViewById<ProgressButton>(ViewIds.buttonNext)) {
            setOnClickListener {
                AdjustAnalytics.INSTANCE.logEvent("auth_msisdn_send", null)
                submitPhoneNumber()
            }
            // Called when inProgress changes: the field is disabled while a request runs and
            // re-enabled when the finally block resets the button.
            onProgressChanged = {
                // disabling the field until the request is finished
                this@EnterPhoneFragment.view?.findViewById<FontEditText>(ViewIds.loginPhoneNumber)?.isEnabled = !it
            }
        }

        // The fragment's view is not yet set here, so the after-text listener finds no button
        // during this setText; onResume recomputes the button state for that reason.
        if (phoneNumber.isNotEmpty()) {
            view.findViewById<FontEditText>(ViewIds.loginPhoneNumber)
                .setText(phoneNumber, TextView.BufferType.EDITABLE)
        }
        return view
    }

    override fun onResume() {
        with(requireView()) {
            val button = findViewById<ProgressButton>(ViewIds.buttonNext)
            val length = findViewById<FontEditText>(ViewIds.loginPhoneNumber).text!!.length
            // Same 10 to 14 rule as the text listener, applied to prefilled or restored text.
            button.disabled = 10 > length || 14 < length
            // handling keyboard hide/open event
            globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                val r = Rect()
                requireView().getWindowVisibleDisplayFrame(r)
                val screenHeight: Int = r.bottom - r.top
                // The keyboard height is the root height minus the visible frame, for example 2000
                // - 1200 = 800, which counts as open since it is above 300.
                val keypadHeight: Int = (requireView().rootView.height - screenHeight)

                val logo = findViewById<AppCompatImageView>(ViewIds.logo)
                val controlLayout = findViewById<LinearLayoutCompat>(ViewIds.controlLayout)
                // if there is small space for logo and other field, logo view will hide
                if ((logo.height + controlLayout.height + 50) > screenHeight) {
                    logo.visibility = View.GONE
                } else {
                    logo.visibility = View.VISIBLE
                }

                // if keyboard opened hide "slogan"
                if (keypadHeight > 300) {
                    findViewById<FontTextView>(ViewIds.mainLogoLabel).setVisible(false)
                    findViewById<FontTextView>(ViewIds.bottomLabel)
                        .setText(getString(R.string.auth__sms__send__warning))
                } else {
                    findViewById<FontTextView>(ViewIds.mainLogoLabel).setVisible(true)
                    // Rebuilds the terms span on each layout pass while the keyboard is closed,
                    // restoring the label that was replaced with the SMS warning.
                    setupTermsLink(requireView())
                }
            }
            viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        }
        super.onResume()
    }

    override fun onPause() {
        with(requireView()) {
            viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        }
        super.onPause()
    }


    //event happens when the user taps the keyboard's action of "Go", "Send" etc.
    private fun handleEditorAction(actionId: Int): Boolean {
        view?.findViewById<TextInputLayout>(ViewIds.loginPhoneNumberLayout)?.error = null
        // only the "Done" action and an unspecified action submit the phone number
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
            submitPhoneNumber()
            return true
        }
        return false
    }

    private fun submitPhoneNumber() {
        val phoneInput = view?.findViewById<FontEditText>(ViewIds.loginPhoneNumber)
        val tmpPhone = phoneInput?.text.toString()

        // The network check runs before validation, so an offline user sees only the connection
        // dialog.
        if (!CloudApiClient.isNetworkAvailable()) {
            DialogUtils.showMessageDialog(context, getString(R.string.common__error__noInternetConnection))
            return
        }

        // checking the present phone number for errors
        val validationMessage = when {
            tmpPhone.isEmpty() -> getString(R.string.common__error__empty__field)
            // This length also includes mask spaces; the message is formatted with the value 8.
            tmpPhone.length < 10 -> getString(R.string.common__error__digits__min__length, 8)
            else -> null
        }

        // A null message means the input passed both checks.
        if (!validationMessage.isNullOrEmpty()) {
            view?.findViewById<TextInputLayout>(ViewIds.loginPhoneNumberLayout)?.error =
                validationMessage
            return
        }
        UiUtils.hideKeyboard(activity)

        // preparing the phone number to be send to the server
        val phone = (tmpPhone.replace(" ", ""))
        val prefix = getString(R.string.loginOtp__phoneNumber__prefix_backend)

        lifecycleScope.launch {
            try {
                // sending sms, if no error catching, starting next fragment
                // disabling the button during that time so that the user cannot click more than once
                view?.findViewById<ProgressButton>(ViewIds.buttonNext)?.also {
                    // Setting inProgress triggers onProgressChanged, which disables the phone
                    // field until the request ends.
                    it.inProgress = true
                }

                withContext(Dispatchers.IO) {
                    LoginOtpClient.instance.getService()
                        .requestCode(phone = prefix + phone)
                }

                // When the fragment is detached, fragmentManager is null and no navigation
                // happens, even if the code was sent.
                fragmentManager?.also {
                    val to = EnterCodeFragment.newInstance(phone)
                    it.beginTransaction()
                        ?.replace(R.id.loginContent, to)
                        ?.addToBackStack(null)
                        ?.commit()
                }
            } catch (e: HttpException) {
                // 401 is shown as too many attempts and 404 as a phone error; any other code shows
                // the exception message, or the default text when that message is null or empty.
                val errorMessage = when (e.code()) {
                    HttpURLConnection.HTTP_UNAUTHORIZED -> getString(R.string.auth__error__too__many__attempts)
                    HttpURLConnection.HTTP_NOT_FOUND -> getString(R.string.auth__error__phone)
                    else -> e.message?.ifEmpty { getString(R.string.common__error__default) }
                        ?: getString(R.string.common__error__default)
                }
                DialogUtils.showMessageDialog(context, errorMessage)
            } catch (e: UnknownHostException) {
                DialogUtils.showMessageDialog(context, getString(R.string.common__error__noInternetConnection))
            } catch (e: CancellationException) {
                // Rethrown so the coroutine is cancelled with the lifecycle instead of the
                // Throwable branch showing an error dialog.
                throw e
            } catch (e: Throwable) {
                DialogUtils.showMessageDialog(context, getString(R.string.common__error__default))
            } finally {
                // Runs on success, failure and cancellation; the view lookup is null-safe because
                // the view may already be destroyed.
                view?.findViewById<ProgressButton>(ViewIds.buttonNext)?.also {
                    it.inProgress = false
                }
            }
        }
    }

    // link init
    private fun setupTermsLink(view: View) {
        val bottomLabel = view.findViewById<FontTextView>(R.id.bottomLabel)

        val staticText = getString(R.string.auth__bottom__text)
        val specialText = getString(R.string.auth__terms)
        // indexOf returns -1 when the terms text is missing, which the check below handles by
        // logging and leaving the label without a link.
        val termStart = staticText.indexOf(specialText)

        val spanString = SpannableString(staticText)

        val link = object :
            LinkSpan(
                ContextCompat.getColor(requireActivity(), R.color.link_terms_and_condition_color),
                ContextCompat.getColor(requireActivity(), R.color.link_terms_and_condition_color_activate),
                false
            ) {
            override fun onClick(textView: View) {
                // Tapping the terms span opens TermsActivity from the hosting activity.
                startActivity(Intent(activity, TermsActivity::class.java))
            }
        }

        if (termStart >= 0) {
            // The span covers exactly the matched terms substring within the bottom text.
            spanString.setSpan(link, termStart, termStart + specialText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            Logger.getLogger().e("EnterPhoneFrg", "Link is not created. \"auth__bottom__text\" does not contain \"auth__terms\"")
        }
        bottomLabel.text = spanString
        bottomLabel.movementMethod = TermsLinkMovement()
    }

}
