package com.evsatro.evsatro.ui.base

import com.evsatro.evsatro.RateFragment

/** A screen shown inside a container fragment, which navigates between its screens. */
abstract class FragmentChildBase : RateFragment() {
    val navigator: FragmentNavigator
        get() = parentFragment as FragmentNavigator
}
