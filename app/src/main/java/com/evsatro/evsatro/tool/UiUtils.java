/*
 * Static view and resource helpers: visibility toggles, keyboard control, a spinning animation,
 * and string lookups that fall back to the App instance when no context is given. resolveContext
 * prefers a non-finishing activity whenever one is available.
 */
package com.evsatro.evsatro.tool;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evsatro.evsatro.App;
import com.evsatro.evsatro.work.ConnectionManager;

public class UiUtils {

    public static void show(View view) {
        setViewVisibility(view, View.VISIBLE);
    }

    public static void hide(View view) {
        setViewVisibility(view, View.GONE);
    }

    public static void setViewVisibility(View view, int visibility) {
        // Null views are ignored, and setVisibility is called only when the value actually
        // changes.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    public static void setMenuItemVisible(Menu menu, int id, boolean visible) {
        // Ids missing from the menu are ignored.
        if (menu.findItem(id) != null) {
            menu.findItem(id).setVisible(visible);
        }
    }

    // Prefers a live activity: the given one, then the current one, then the application context
    public static Context resolveContext(Context context) {
        if ((context instanceof Activity) && !((Activity)context).isFinishing()) return context;
        Activity activity = App.getInstance().getCurrentActivity();
        if (activity != null && !activity.isFinishing()) return activity;
        // Reached when neither activity qualifies: a null context or a finishing activity falls
        // back to ConnectionManager's context, while a non-activity context is returned as given.
        if (context == null || ((context instanceof Activity) && ((Activity)context).isFinishing())) return ConnectionManager.getContext();
        return context;
    }

    public static void hideKeyboard(final Activity activity) {
        if (activity == null) return;
        View v = activity.getWindow().getCurrentFocus();
        // Only a focused EditText causes hiding; other focused views leave the keyboard as it is.
        if(v instanceof EditText){
            hideKeyboard(activity, v);
        }
    }

    public static void hideKeyboard(final Activity activity, final View v) {
        if (activity != null && v != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
            v.clearFocus();
        }
    }

    public static void showKeyboard(final Activity activity, final View v) {
        if (activity != null && v != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) return;
            // Forces the soft input on and then requests it for v; it returns early when the
            // service is absent.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        }
    }

    public static void startRotation(View view) {
        if (view != null) {
            // Any running animation is cleared, then the view spins a full turn about its own
            // center every 1500 ms, linearly and without end.
            view.clearAnimation();
            RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(1500);
            view.startAnimation(anim);
        }
    }

    public static String getQuantityString(Context context, int resId, int quantity) {
        if (context != null) {
            // quantity both selects the plural form and fills the single format argument, so
            // quantity 3 puts 3 into a %d placeholder.
            return context.getResources().getQuantityString(resId, quantity, quantity);
        } else {
            return App.getInstance().getResources().getQuantityString(resId, quantity, quantity);
        }
    }

    public static String getString2(Context context, int resId) {
        if (context != null) {
            return context.getString(resId);
        } else {
            // A null context reads the string from the App instance, as in the other lookups here.
            return App.getInstance().getString(resId);
        }
    }

    public static String getFormattedString(Context context, int resId, Object... objects) {
        if (context != null) {
            return context.getString(resId, objects);
        } else {
            return App.getInstance().getString(resId, objects);
        }
    }
}
