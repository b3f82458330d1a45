/*
 * Builds and shows styled AppCompat alert dialogs (message, confirm, three-button, custom view,
 * rename input and progress) and a snackbar, all through static functions on the companion. Each
 * show function first resolves the given context to an Activity through UiUtils.resolveContext.
 * When no Activity is found it returns null and shows nothing. Otherwise it fills an
 * AlertDialog.Builder and calls show(), and only after that does it apply styleTitle and
 * styleButton, because the title and button views exist only once the dialog is shown. Results
 * reach callers through the DialogCallback, ThreeButtonCallback and InputCallback interfaces or a
 * plain lambda. The create* functions give Java callers fixed-signature entry points that forward
 * to the show* functions.
 */
package com.evsatro.evsatro.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.text.InputFilter
import android.text.Spanned
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.DialogTitle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.evsatro.evsatro.tool.AppUtils
import com.evsatro.evsatro.tool.AppUtils2
import com.evsatro.evsatro.tool.UiUtils
import com.evsatro.evsatro.ui.utils.TSnackbar
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.work.ConnectionManager
import com.google.android.material.appbar.AppBarLayout
import com.telkomsel.cloudmax.R
import java.util.LinkedList

/**
 * Holds no state of its own; all behaviour lives in the companion object and the nested callback
 * interfaces.
 */
class DialogUtils {

    companion object DialogFactory {
        /** The companion itself, for Java callers. */
        @JvmField
        val factory = this

        /**
         * Java-facing wrapper that shows an untitled message dialog with the default OK button.
         */
        @JvmStatic
        fun createMessageDialog(context: Context?, message: String?): AlertDialog? {
            return showMessageDialog(context, message)
        }

        /**
         * Forwards every argument unchanged to showCustomDialog; a button id of 0 leaves that
         * button out.
         */
        @JvmStatic
        fun createDialog(context: Context?, customView: View?, header: String?, positiveButtonId: Int, negativeButtonId: Int, callback: DialogCallback?, setCancelable: Boolean): AlertDialog? {
            return showCustomDialog(context, customView, header, positiveButtonId, negativeButtonId, callback, setCancelable)
        }

        /**
         * Forwards to showConfirmDialog, which keeps its default cancelable = true.
         */
        @JvmStatic
        fun createConfirmDialog(context: Context?, message: String?, title: String?, positiveButtonId: Int, negativeButtonId: Int, dialogCallback: DialogCallback?): AlertDialog? {
            return showConfirmDialog(context, message, title, positiveButtonId, negativeButtonId, dialogCallback)
        }

        /**
         * Shows an indeterminate progress dialog with message as its text and no cancel button.
         * showProgressDialog makes it non-cancelable, so only the caller's dismiss() on the
         * returned dialog closes it.
         */
        @JvmStatic
        fun createSimpleDialog(context: Context?, message: String?): AlertDialog? {
            return showProgressDialog(context, message)
        }

        /**
         * Returns null without showing anything when the context does not resolve or when message
         * is null or empty. A resolved context that is not an Activity gets a toast instead,
         * showing message, or title when message is null.
         */
        fun showMessageDialog(context: Context?, message: String?, title: String? = null, buttonOkResId: Int = R.string.common__action__ok): AlertDialog? {
            val activity = UiUtils.resolveContext(context) ?: return null
            if (activity !is Activity) {
                AppUtils.showToastText(message ?: title)
                return null
            }
            val builder = AlertDialog.Builder(activity)
            val contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_message, null)
            val text = contentView.findViewById<TextView>(R.id.text)
            // This check comes after inflation, so an empty message ends here with null even when
            // a title was given.
            if (message.isNullOrEmpty()) return null

            text.text = message
            builder.setView(contentView)

            // Untitled dialogs use dialog_body_no_title_top_margin above the body and titled ones
            // use dialog_body_top_bottom_margin, so the text keeps its spacing whether or not a
            // title row is drawn.
            val topBottomMargin: Int
            if (title.isNullOrEmpty()) {
                topBottomMargin = activity.resources.getDimension(R.dimen.dialog_body_no_title_top_margin).toInt()
            } else {
                builder.setTitle(title)
                topBottomMargin = activity.resources.getDimension(R.dimen.dialog_body_top_bottom_margin).toInt()
            }
            // The cast requires the text view in dialog_message to sit directly inside a
            // LinearLayout.
            val params = text.layoutParams as LinearLayout.LayoutParams
            params.topMargin = topBottomMargin
            text.layoutParams = params

            // The empty handler reports nothing; AlertDialog still closes the dialog after the
            // click.
            builder.setPositiveButton(buttonOkResId) { dialog1: DialogInterface?, which: Int -> }
            val dialog = builder.show()

            styleTitle(activity, dialog)
            styleButton(activity, dialog.getButton(DialogInterface.BUTTON_POSITIVE))
            return dialog
        }

        fun showCustomDialog(context: Context?, customView: View?, title: String? = null, positiveButtonId: Int = R.string.common__action__ok, negativeButtonId: Int = R.string.common__action__cancel, dialogCallback: DialogCallback? = null, setCancelable: Boolean = true): AlertDialog? {
            // The positive and negative buttons set this flag. The dismiss listener therefore reports
            // onCancel for back presses, outside touches and programmatic dismissals. AlertDialog
            // runs the click handler before dismissing, so the flag is already set when the
            // listener checks it.
            var closedByUser = false
            // A context that does not resolve to an Activity returns null before any callback can
            // fire.
            val activity = UiUtils.resolveContext(context) as? Activity ?: return null

            val builder = AlertDialog.Builder(activity)
            // The FrameLayout wrapper holds the custom view so that its top margin can be set
            // through FrameLayout params.
            val contentView = FrameLayout(activity)

            val topMargin: Int
            if (title.isNullOrEmpty()) {
                topMargin = activity.resources.getDimension(R.dimen.dialog_body_no_title_top_margin).toInt()
            } else {
                builder.setTitle(title)
                topMargin = activity.resources.getDimension(R.dimen.dialog_body_top_bottom_margin).toInt()
            }

            if (customView != null) {
                contentView.addView(customView)
                builder.setView(contentView)

                // This cast comes after addView because FrameLayout converts or creates the
                // child's params as FrameLayout.LayoutParams when adding it. Read earlier, a fresh
                // view with no params would fail the cast.
                val params = customView.layoutParams as FrameLayout.LayoutParams
                params.topMargin = topMargin
                customView.layoutParams = params
            }

            // With false, back presses and outside touches are ignored, so the dismiss listener
            // then fires only after a button click or a programmatic dismiss.
            builder.setCancelable(setCancelable)
            if (positiveButtonId != 0) {
                builder.setPositiveButton(positiveButtonId) { dialog: DialogInterface?, which: Int ->
                    closedByUser = true
                    dialogCallback?.onConfirm()
                }
            }
            if (negativeButtonId != 0) {
                builder.setNegativeButton(negativeButtonId) { dialog: DialogInterface?, which: Int ->
                    closedByUser = true
                    dialogCallback?.onCancel()
                }
            }
            // Together with the button handlers, each close reports one of onConfirm or onCancel,
            // never both.
            builder.setOnDismissListener(DialogInterface.OnDismissListener { dialog: DialogInterface? -> if (!closedByUser) dialogCallback?.onCancel() })
            val dialog = builder.show()

            styleTitle(activity, dialog)
            styleButton(activity, dialog.getButton(DialogInterface.BUTTON_POSITIVE))
            styleButton(activity, dialog.getButton(DialogInterface.BUTTON_NEGATIVE))

            return dialog
        }

        /**
         * Shows a message dialog with up to three buttons; an id of 0 leaves that button out. No
         * dismiss listener is set, so a back press or an outside touch reports no callback. An
         * empty message still shows the dialog, with only the title and buttons.
         */
        fun showThreeButtonDialog(context: Context?, message: String?, title: String?, positiveButtonId: Int, negativeButtonId: Int, neutralButtonId: Int, callback: ThreeButtonCallback?): AlertDialog? {
            val activity = UiUtils.resolveContext(context) as? Activity ?: return null
            val builder = AlertDialog.Builder(activity)
            val contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_message, null)
            val text = contentView.findViewById<TextView>(R.id.text)
            if (!message.isNullOrEmpty()) {
                text.text = message
                builder.setView(contentView)
            }
            val topBottomMargin: Int
            if (title.isNullOrEmpty()) {
                topBottomMargin = activity.resources.getDimension(R.dimen.dialog_body_no_title_top_margin).toInt()
            } else {
                builder.setTitle(title)
                topBottomMargin = activity.resources.getDimension(R.dimen.dialog_body_top_bottom_margin).toInt()
            }
            // The margin is applied even when the text view was not added to the dialog; it then
            // affects nothing on screen.
            val params = text.layoutParams as LinearLayout.LayoutParams
            params.topMargin = topBottomMargin
            text.layoutParams = params
            // positiveButtonId goes into the builder's negative slot and negativeButtonId into the
            // positive slot. Each callback follows its argument, so onFirstButton always pairs
            // with positiveButtonId wherever it is drawn.
            if (positiveButtonId != 0) {
                builder.setNegativeButton(positiveButtonId) { dialog: DialogInterface?, which: Int -> callback?.onFirstButton() }
            }
            if (negativeButtonId != 0) {
                builder.setPositiveButton(negativeButtonId) { dialog: DialogInterface?, which: Int -> callback?.onSecondButton() }
            }
            if (neutralButtonId != 0) {
                builder.setNeutralButton(neutralButtonId) { dialog: DialogInterface?, which: Int -> callback?.onThirdButton() }
            }
            val dialog = builder.show()

            styleTitle(activity, dialog)
            styleButton(activity, dialog.getButton(DialogInterface.BUTTON_POSITIVE))
            styleButton(activity, dialog.getButton(DialogInterface.BUTTON_NEUTRAL))
            styleButton(activity, dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
            return dialog
        }

        /**
         * Uses the same closedByUser scheme as showCustomDialog, with the message inflated from
         * dialog_message as the body. An empty message leaves only the title and buttons.
         */
        fun showConfirmDialog(context: Context?, message: String?, title: String? = null, confirmResId: Int = R.string.common__action__yes, declineResId: Int = R.string.common__action__no, callback: DialogCallback? = null, cancelable: Boolean = true): AlertDialog? {
            val activity = UiUtils.resolveContext(context) as? Activity ?: return null
            val builder = AlertDialog.Builder(activity)
            val contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_message, null)
            val text = contentView.findViewById<TextView>(R.id.text)
            var closedByUser = false
            builder.setCancelable(cancelable)
            if (!message.isNullOrEmpty()) {
                text.text = message
                builder.setView(contentView)
            }
            val topBottomMargin: Int
            if (title.isNullOrEmpty()) {
                topBottomMargin = activity.resources.getDimension(R.dimen.dialog_body_no_title_top_margin).toInt()
            } else {
                builder.setTitle(title)
                topBottomMargin = activity.resources.getDimension(R.dimen.dialog_body_top_bottom_margin).toInt()
            }
            val params = text.layoutParams as LinearLayout.LayoutParams
            params.topMargin = topBottomMargin
            text.layoutParams = params
            if (confirmResId != 0) {
                builder.setPositiveButton(confirmResId) { dialog: DialogInterface?, which: Int ->
                    closedByUser = true
                    callback?.onConfirm()
                }
            }
            if (declineResId != 0) {
                builder.setNegativeButton(declineResId) { dialog: DialogInterface?, which: Int ->
                    closedByUser = true
                    callback?.onCancel()
                }
            }
            builder.setOnDismissListener { dialog: DialogInterface? -> if (!closedByUser) callback?.onCancel() }
            val dialog = builder.show()

            styleTitle(activity, dialog)
            styleButton(activity, dialog.getButton(DialogInterface.BUTTON_POSITIVE))
            styleButton(activity, dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
            return dialog
        }

        /**
         * Returns nothing. The entered text reaches inputCallback only through the positive button
         * or the keyboard's Done action; the negative button just hides the keyboard.
         */
        fun showRenameDialog(context: Context?, currentName: String?, titleResId: Int = R.string.files__dialogInputName__title, positiveResId: Int = R.string.common__action__rename, takeCancelResId: Int = R.string.common__action__cancel, inputCallback: InputCallback?) {
            val activity = UiUtils.resolveContext(context) as? Activity ?: return
            val builder = AlertDialog.Builder(activity)
            val contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_rename, null)
            val editTextInput = contentView.findViewById<EditText>(R.id.input)
            val renameAction = Runnable { AppUtils2.hideSoftInput(editTextInput); inputCallback?.onInputSubmitted(editTextInput.text.toString()) }
            builder.setTitle(titleResId)
            builder.setPositiveButton(positiveResId) { dialog: DialogInterface?, which: Int -> renameAction.run() }
            builder.setNegativeButton(takeCancelResId) { dialog: DialogInterface?, which: Int -> hideKeyboard(editTextInput) }
            if (!currentName.isNullOrEmpty()) {
                editTextInput.setText(currentName)
                // Preselects the base name so that typing replaces it and keeps the extension. For
                // "report.pdf" the '.' is at index 6, so characters 0 to 6 ("report") are
                // selected. With no dot everything is selected, and ".profile" gives index 0, an
                // empty selection with the cursor at the start.
                val len = currentName.indexOf('.')
                if (len >= 0) {
                    editTextInput.setSelection(0, len)
                } else {
                    editTextInput.selectAll()
                }
            }
            builder.setView(contentView)
            val alertDialog = builder.create()
            // Runs before show() so the window already asks for a visible soft keyboard when it
            // appears, and the focused field receives the typing.
            requestInputFocus(alertDialog, editTextInput)
            alertDialog.show()
            // Hides the keyboard on every way the dialog closes, including back presses and
            // outside touches.
            alertDialog.setOnDismissListener { dialog: DialogInterface? -> hideKeyboard(editTextInput) }
            styleTitle(activity, alertDialog)
            styleButton(activity, alertDialog.getButton(DialogInterface.BUTTON_POSITIVE))
            styleButton(activity, alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE))
            // The filters run in array order: first the 100-character cap, then the file-name
            // filter.
            val lengthFilter = InputFilter.LengthFilter(100)
            // Drops the characters not allowed in file names from the input
            val fileNameFilter = InputFilter { source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int -> if (source != null && source.subSequence(start, end).any { "\\:?*<>\"|/".contains(it) }) source.subSequence(start, end).filterNot { "\\:?*<>\"|/".contains(it) } else null }
            // Example: pasting "a/b*c" is stored as "abc". Input with none of the listed
            // characters makes the filter return null, which keeps it as typed.
            editTextInput.filters = arrayOf<InputFilter>(lengthFilter, fileNameFilter)
            // Done dismisses the dialog and then submits, like the positive button. Returning true
            // consumes the action so the IME does not handle it again.
            editTextInput.setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    alertDialog.dismiss()
                    renameAction.run()
                    return@setOnEditorActionListener true
                }
                false
            }
        }

        /**
         * Not cancelable by back press or outside touch. It stays until the caller dismisses the
         * returned dialog or the user taps the cancel button, which exists only when onCancel is
         * given. The indeterminate flag decides which of the two progress bars is visible; nothing
         * here sets a value on the determinate bar.
         */
        fun showProgressDialog(context: Context?, title: String?, cancelText: Int = R.string.common__action__cancel, indeterminate: Boolean = true, onCancel: (() -> Unit)? = null): AlertDialog? {
            val activity = UiUtils.resolveContext(context) as? Activity ?: return null
            val builder = AlertDialog.Builder(activity)
            val contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_cover, null)
            val text = contentView.findViewById<TextView>(R.id.text)
            val progressBar = contentView.findViewById<ProgressBar>(R.id.progressBar)
            progressBar.setVisible(!indeterminate)
            val progressBarIndet = contentView.findViewById<ProgressBar>(R.id.progressBar_indeterminate)
            progressBarIndet.setVisible(indeterminate)
            if (indeterminate) {
                val indeterminateDrawable = contentView.findViewById<ProgressBar>(R.id.progressBar_indeterminate).indeterminateDrawable
                // MULTIPLY tints the spinner drawable with dialog_progress_color.
                indeterminateDrawable.setColorFilter(ContextCompat.getColor(context!!, R.color.dialog_progress_color), PorterDuff.Mode.MULTIPLY)
            }
            if (onCancel != null) {
                // Bottom padding is set to 0 only when a button row follows the content.
                contentView.setPadding(contentView.paddingLeft, contentView.paddingTop, contentView.paddingRight, 0)
                // The dialog closes after onCancel returns, since AlertDialog dismisses itself
                // after a button click.
                builder.setNegativeButton(cancelText) { dialog: DialogInterface?, which: Int -> onCancel() }
            }
            // The text goes into the body view. The builder gets no title, so styleTitle is not
            // called.
            text.text = title
            builder.setView(contentView)
            builder.setCancelable(false)
            val dialog = builder.show()
            if (onCancel != null) {
                styleButton(activity, dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
            }
            return dialog
        }

        /**
         * Does nothing when the activity does not resolve, is finishing, or has no ViewGroup
         * content root. Otherwise the snackbar is attached under the first AppBarLayout or Toolbar
         * found, or under the content root itself.
         */
        fun showSnackbar(activity: Activity, textResId: Int) {
            val activityRs = UiUtils.resolveContext(activity) as? Activity ?: return
            if (activityRs.isFinishing) return

            val contentView = activityRs.findViewById<View>(android.R.id.content)

            if (contentView is ViewGroup) {
                TSnackbar.make(findSnackbarParent(contentView), textResId, -1).setAction(-1).show()
            }
        }

        /**
         * The colour is resolved through ConnectionManager.getContext(), while the font and size
         * come from the given context. COMPLEX_UNIT_PX is used because getDimension already
         * returns pixels.
         */
        fun styleButton(context: Context, btn: Button) {
            btn.setTextColor(ContextCompat.getColor(ConnectionManager.getContext(), R.color.dialog_btn))
            btn.setTypeface(AppUtils.getFontTypeface(context, context.getString(R.string.font_dialog_btn)))
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.dialog_btn_text_size))
        }

        /**
         * Must run after show(), since alertTitle is looked up in the shown dialog; dialogs with
         * no or empty title keep the default style.
         */
        fun styleTitle(context: Context, dialog: AlertDialog) {
            val titleView = dialog.findViewById<DialogTitle>(R.id.alertTitle)
            val title = titleView?.text
            if (!title.isNullOrEmpty()) {
                titleView?.setTextColor(ContextCompat.getColor(ConnectionManager.getContext(), R.color.dialog_title))
                titleView?.setTypeface(AppUtils.getFontTypeface(context, context.getString(R.string.font_dialog_title)))
                titleView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.dialog_title_text_size))
            }
        }

        /**
         * Does nothing if either argument is null. A missing window only skips the keyboard mode;
         * focus is still requested.
         */
        private fun requestInputFocus(dialog: AlertDialog?, text: EditText?) {
            if (dialog != null && text != null) {
                val window = dialog.window
                if (window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                }
                text.requestFocus()
            }
        }

        /**
         * Hides the soft keyboard for the window that holds the view; a null view is ignored.
         */
        private fun hideKeyboard(v: View?) {
            if (v != null) {
                (v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(v.windowToken, 0)
            }
        }

        // Breadth-first search for the first AppBarLayout or Toolbar below the given view
        private fun findSnackbarParent(view: ViewGroup): ViewGroup {
            // The search starts from the direct children, so the root is only returned as the
            // fallback. Level order means a Toolbar nearer the root wins over a deeper
            // AppBarLayout.
            val queue = LinkedList<View>()
            queue.addAll(collectChildViews(view))

            while (!queue.isEmpty()) {
                val child = queue.remove()
                if (child is AppBarLayout || child is Toolbar) {
                    // Both matched types are ViewGroups, so this cast holds.
                    return child as ViewGroup
                }
                if ((child is ViewGroup)) {
                    queue.addAll(collectChildViews(child))
                }
            }
            // Reached when no AppBarLayout or Toolbar exists, so the snackbar attaches to the
            // content root.
            return view
        }

        /**
         * Copies the children in index order into a new list, which the search queue then drains.
         */
        private fun collectChildViews(parent: ViewGroup): LinkedList<View> {
            val views = LinkedList<View>()
            var i = 0
            val size = parent.childCount
            while (i < size) {
                views.add(parent.getChildAt(i))
                i++
            }
            return views
        }
    }

    /**
     * Receives the text after both filters: at most 100 characters, without the blocked file-name
     * characters, and possibly empty.
     */
    interface InputCallback {

        fun onInputSubmitted(inputText: String): Unit
    }

    /**
     * onCancel covers both the negative button and any close without a button click; in
     * showCustomDialog and showConfirmDialog each close calls exactly one of the two methods.
     */
    interface DialogCallback {

        fun onConfirm(): Unit

        fun onCancel(): Unit
    }

    /**
     * Each method matches the argument order of the button ids in showThreeButtonDialog, not the
     * on-screen slot. None is called when the dialog closes without a button.
     */
    interface ThreeButtonCallback {
        fun onFirstButton(): Unit

        fun onSecondButton(): Unit

        fun onThirdButton(): Unit
    }
}
