package com.evsatro.evsatro.ui.base

import androidx.fragment.app.Fragment
import com.evsatro.evsatro.RateFragment

/** A screen shown inside a container fragment, which navigates between its screens. */
abstract class FragmentChildBase : RateFragment() {
    /** The nearest container up the parents (a pager's tab sits one level deeper than its container). */
    val navigator: FragmentNavigator
        get() = generateSequence(parentFragment) { it.parentFragment }.first { it is FragmentNavigator } as FragmentNavigator

    /** The container as a Fragment: the owner of the view models its screens share. */
    val photosRootFragment: Fragment
        get() = navigator as Fragment
}
