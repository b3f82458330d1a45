/*
 * Maps a page index to a PageInfo. The title is picked through textOrder, while the subtitle and
 * image come straight by index, with image id 0 when no resource is found.
 */
package com.evsatro.evsatro.ui

import android.content.res.TypedArray
import com.evsatro.evsatro.ui.onboarding.PageInfo

class OnboardingItemFactory(
    private val texts: Array<String>,
    private val textOrder: IntArray,
    private val texts2: Array<String>,
    private val photoIds: TypedArray
) : (Int) -> PageInfo by { i ->
    PageInfo(
        texts[textOrder[i]],
        texts2[i],
        photoIds.getResourceId(i, 0)
    )
}
