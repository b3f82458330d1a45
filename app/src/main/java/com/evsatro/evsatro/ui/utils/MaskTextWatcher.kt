/*
 * Reformats an EditText's contents to a mask as the user types. In the mask, '*' takes the next
 * input character and a space inserts a space. Writing back the formatted text fires
 * afterTextChanged again, and skipNextChange makes that nested call return without formatting.
 */
package com.evsatro.evsatro.ui.utils

import android.text.Editable
import android.text.TextWatcher

open class MaskTextWatcher(
    private val mask: String,
    private val ignoredSymbols: String?
) : TextWatcher {

    /**
     * Despite its name, true means the next change should be formatted. It is set to false just
     * before the write-back, so the nested call only resets it.
     */
    private var skipNextChange = true
    /**
     * This counts only the '*' slots, capping how many characters are kept. For example, "****
     * ****" gives 8.
     */
    private val maskLength = mask.replace(" ", "").length

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (!skipNextChange) {
            skipNextChange = true
            return
        }
        s!!
        val hasText = s.isNotEmpty()
        var text = s.toString().replace(" ", "")
        if (ignoredSymbols != null) {
            text = text.removePrefix(ignoredSymbols)
        }
        if (text.length > maskLength) {
            text = text.substring(0, maskLength)
        }
        var formatted = ""
        var i = 0
        // With the mask "**** ****" and the input "12345", this builds "1234 5". The loop stops as
        // soon as the input runs out, so no trailing space is added after "1234".
        for (m in mask) {
            if (i == text.length) {
                break
            }
            val c = if (hasText) text[i] else ""
            if (m == ' ') {
                formatted += " "
            } else if (m == '*') {
                formatted += c
                i++
            }
        }
        skipNextChange = !hasText
        s.replace(0, s.length, formatted)
    }
}
