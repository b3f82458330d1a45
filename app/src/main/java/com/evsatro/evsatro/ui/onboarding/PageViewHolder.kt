/*
 * Binds one onboarding page's image, title and subtitle into a RecyclerView item. Each view is
 * looked up in the item's root on every bind, and any view that is missing is skipped through a
 * safe call.
 */
package com.evsatro.evsatro.ui.onboarding

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.telkomsel.cloudmax.R.id as ViewIds
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.FontTextView

class PageViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
    fun bind(pageInfo: PageInfo) {
        rootView.findViewById<AppCompatImageView>(ViewIds.img_content)?.setImageResource(pageInfo.imgResId)
        rootView.findViewById<FontTextView>(ViewIds.section_label)?.text = pageInfo.title
        rootView.findViewById<AppCompatTextView>(ViewIds.section_subtitle)?.text = pageInfo.subtitle
        // setVisible gets false when the subtitle is null, empty or only whitespace.
        rootView.findViewById<AppCompatTextView>(ViewIds.section_subtitle)
            ?.setVisible(!pageInfo.subtitle.isNullOrBlank())
    }
}
