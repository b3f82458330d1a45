/*
 * Decides at startup whether the user sees onboarding, login or a later screen. onCreate first
 * checks for a stored auth token and, if one exists, hands off to routeToHome and returns.
 * Otherwise AppFlags.defaultFragmentMode chooses between waiting for a remote config fetch, whose
 * show_onboarding value picks onboarding or login, and showing onboarding at once.
 * buildOnboardingPages looks up views by id, so the onboarding layout must be set before it runs.
 * The pages form a looping pager, and the start button leads to login.
 */
package com.evsatro.evsatro.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.AppFlags
import com.evsatro.evsatro.AdjustAnalytics
import com.evsatro.evsatro.App
import com.evsatro.evsatro.BaseActivity
import com.evsatro.evsatro.BootCompletedReceiver
import com.evsatro.evsatro.LoginActivity
import com.evsatro.evsatro.tool.AppUtils2
import com.evsatro.evsatro.ui.onboarding.OnboardingAdapter
import com.evsatro.evsatro.ui.onboarding.PageInfo
import com.evsatro.evsatro.ui.preloader.PreloaderActivity
import com.evsatro.evsatro.ui.utils.InfinitePageIndicator
import com.evsatro.evsatro.ui.utils.finishNoAnim
import com.evsatro.evsatro.ui.view.FontButton
import com.evsatro.evsatro.work.ConnectionManager as Connection
import com.evsatro.evsatro.work.PreferencesStore as Prefs
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.telkomsel.cloudmax.R

class MainActivity : BaseActivity(), View.OnClickListener {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val loggedIn = isLoggedIn()
        // With a token, isLoggedIn has already tried to route away, so no layout is set here.
        if (loggedIn) return

        // In this mode the layout is chosen only after the asynchronous fetch completes, so the
        // screen has no content until then.
        if (AppFlags.defaultFragmentMode) {
            loadOnboardingConfig()
        } else {
            setContentView(R.layout.activity_onboarding)

            buildOnboardingPages()

            // Only a MotionLayout root gets the posted call; any other root view is left alone.
            findViewById<View>(R.id.main_content)?.let { mainContent ->
                (mainContent as? MotionLayout)?.post(LayoutReadyRunnable(mainContent))
            }
        }
    }

    /**
     * Written from the remote boolean show_onboarding in the fetch callback; it stays true until
     * that callback runs.
     */
    private var showOnboarding = true
    /**
     * Only read in buildOnboardingPages: 1 selects onboarding_icons, and any other value selects
     * onboarding_icons2.
     */
    private var onboardingVariant = 1L
    private fun loadOnboardingConfig() {
        supportActionBar?.hide()

        if (AppFlags.extendedOnboarding) {
            // Clears the stored onboarding-passed flag before the fetch whenever extended
            // onboarding is on.
            Connection.getPrefs().setOnboardingPassed(false)
        }

        val remoteConfig: FirebaseRemoteConfig = createRemoteConfig()
        // Binding the listener to this activity means the Tasks API drops it once the activity
        // stops.
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(MainActivity@ this) { task: Task<Boolean?> ->
                    if (task.isSuccessful) {
                        val updated = task.result
                        Log.i("ABTesting", "Config params updated: $updated")
                        showOnboarding = remoteConfig.getBoolean("show_onboarding")
                        Log.i("ABTesting", "show_onboarding = $showOnboarding")
                    } else {
                        // getBoolean still answers from previously activated values or its
                        // default, so a failed fetch still ends in onboarding or login.
                        showOnboarding = remoteConfig.getBoolean("show_onboarding")
                        Log.e("ABTesting", "Fetch failed")
                    }
                    if (showOnboarding) {
                        setContentView(R.layout.activity_onboarding)
                        buildOnboardingPages()
                    } else {
                        launchLogin()
                    }
                }
    }

    private fun createRemoteConfig(): FirebaseRemoteConfig {
        // Only logs the instance ID token. The result has no effect on the returned config.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(InstanceIdLogger)

        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(60L).build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        Log.d("ABTesting", "fetching remote config")
        return remoteConfig
    }

    private fun buildOnboardingPages() {
        val pager: ViewPager2
        val indicator: InfinitePageIndicator
        // There are four real pages, or five in extended mode, and the adapter list holds two
        // more.
        val boardingPageCount = if (AppFlags.extendedOnboarding) 5 else 4

        var startButton: FontButton? = null
        if (AppFlags.extendedOnboarding) {
            Connection.getPrefs().setOnboardingPassed(false)
            startButton = findViewById(R.id.btn_start)
        }

        val pageInfoList = ArrayList<PageInfo>(boardingPageCount)
        val textOrder = if (AppFlags.extendedOnboarding)
            intArrayOf(0, 1, 2, 3, 4)
        else
            intArrayOf(0, 1, 2, 3)
        val texts = App.getInstance().resources.getStringArray(R.array.onboarding__texts)
        val texts2 = App.getInstance().resources.getStringArray(R.array.onboarding__texts__subtitle);
        val photoIds = App.getInstance().resources.obtainTypedArray(if (onboardingVariant == 1L) R.array.onboarding_icons else R.array.onboarding_icons2);
        run {
            val fillItem = OnboardingItemFactory(texts, textOrder, texts2, photoIds)
            // Copies of the last and the first page at both ends allow endless scrolling
            pageInfoList.add(fillItem(boardingPageCount - 1))
            for (i in 0 until boardingPageCount) {
                pageInfoList.add(fillItem(i))
            }
            pageInfoList.add(fillItem(0))
        }
        // The array is recycled only after every item is built, because the factory reads resource
        // ids from it for each page.
        photoIds.recycle()

        val adapter = OnboardingAdapter()
        adapter.pages = pageInfoList

        pager = findViewById(R.id.onboarding_pager)
        pager.adapter = adapter

        // ViewPager2's first child is its internal RecyclerView. Overscroll is turned off there,
        // not on the pager.
        val mRecyclerView = pager.getChildAt(0) as RecyclerView
        mRecyclerView.overScrollMode = View.OVER_SCROLL_NEVER

        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    // Jump from an edge copy back to the matching real page
                    when (pager.currentItem) {
                        0 -> {
                            pager.setCurrentItem(adapter.pages!!.size - 2, false)
                        }
                        adapter.pages!!.size - 1 -> {
                            pager.setCurrentItem(1, false)
                        }
                        else -> {
                        }
                    }
                }
            }

            override fun onPageSelected(position: Int) {
                AdjustAnalytics.INSTANCE.logEvent("onboarding_page_scrolled", null)
                // In the extended list of size 7, position 5 equals boardingPageCount, which is
                // the last real page. Once restyled, the button keeps its new look.
                if (AppFlags.extendedOnboarding && position == boardingPageCount) {
                    // last page
                    startButton?.setBackgroundResource(R.drawable.primary_button_bg)
                    startButton?.setTextColor(ContextCompat.getColor(MainActivity@ this@MainActivity, R.color.white))
                }
            }
        })
        // Starts on the first real page, past the leading copy.
        pager.setCurrentItem(1, false)

        indicator = findViewById(R.id.indicator)
        indicator.setViewPager(pager)
        // The same btn_start is wired in both modes, but it is restyled only in extended mode.
        findViewById<View>(R.id.btn_start).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AdjustAnalytics.INSTANCE.logEvent("onboarding_screen_passed", null)
                launchLogin()
                finish()
            }
        })

        supportActionBar?.hide()
        BootCompletedReceiver.cancelNotification(applicationContext)
    }

    private fun isLoggedIn(): Boolean {
        val prefs = Prefs.getInstance(this)
        // Only a non-null token counts as logged in. Each outcome also records a login_status user
        // property.
        if (prefs.authToken != null) {
            routeToHome()
            AdjustAnalytics.INSTANCE.setUserProperty("login_status", AppUtils2.boolToString(false));
            return true
        } else {
            AdjustAnalytics.INSTANCE.setUserProperty("login_status", AppUtils2.boolToString(true));
        }
        return false
    }

    /**
     * With removeOld true, login starts and then this activity finishes normally. With the default
     * false, this activity finishes without animation and login then starts without animation.
     */
    private fun launchLogin(removeOld: Boolean = false) {
        val loginIntent = Intent(this, LoginActivity::class.java)
        if (removeOld) {
            startActivity(loginIntent)
            finish()
            return
        }

        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        finishNoAnim(this)
        startActivity(loginIntent)
    }

    private fun routeToHome() {
        var intent: Intent? = null
        // A stored autoUploadTime leads to the dashboard; failing that, the preloader opens only
        // when AppFlags.needsPreloader is set. When neither holds, nothing starts and this
        // activity stays open with no layout.
        if (Prefs.getInstance(this).autoUploadTime != null) {
            intent = Intent(this, DashboardActivity::class.java)
        } else if (AppFlags.needsPreloader) {
            intent = Intent(this, PreloaderActivity::class.java)
        }
        if (intent != null) {
            startActivity(intent)
            finish()
        }
    }

    companion object Launcher {
        fun launchPreloader(context: Activity) {
            context.startActivity(Intent(context, PreloaderActivity::class.java))
            // finishAffinity closes this activity and those below it in the task, so Back does not
            // return to them.
            context.finishAffinity()
            AdjustAnalytics.INSTANCE.setUserProperty("login_status", AppUtils2.boolToString(false));
        }
    }
}
