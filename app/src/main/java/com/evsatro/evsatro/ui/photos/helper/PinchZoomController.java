/*
 * Turns two-finger pinches on a view into span-count changes of one step at a time. It keeps
 * separate counts for portrait (1 to 4, starting at 3) and landscape (2 to 8, starting at 5). A
 * touch listener forwards only two-pointer events to a ScaleGestureDetector, whose listener
 * compares finger distance against a saved baseline and reports each new count through
 * onSpanChanged. The zoomedIn, zoomedOut and pinching flags are shared by both listeners. Counts
 * can be loaded from PreferencesStore and saved to it, under control of two setters.
 */
package com.evsatro.evsatro.ui.photos.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.evsatro.evsatro.work.PreferencesStore;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PinchZoomController {
    public static final Companion Companion = new Companion(null);
    private final Context context;
    private final Lazy prefsLazy;
    private int portraitSpan;
    private int landscapeSpan;
    private final ScaleGestureDetector scaleDetector;
    /**
     * zoomedOut is set by a step taken while the fingers spread (span lowered), and zoomedIn by
     * one taken while they close (span raised). Each flag blocks a repeat in its own direction
     * until the gesture ends or reverses.
     */
    private boolean zoomedOut;
    private boolean zoomedIn;
    /**
     * Stays true through a two-finger gesture, so that the trailing MOVE, POINTER_UP and UP events
     * are consumed instead of reaching the view.
     */
    private boolean pinching;
    private boolean persistenceEnabled;
    /**
     * When true, every span change is also written to PreferencesStore.
     */
    private boolean persistSpans;

    /**
     * context may be null; the detector then uses the view's context, and the orientation falls
     * back to portrait.
     */
    public PinchZoomController(Context context, View view, final Function1<? super Integer, Unit> onSpanChanged) {
        Intrinsics.checkNotNullParameter(view, "touchView");
        Intrinsics.checkNotNullParameter(onSpanChanged, "onSpanChanged");
        this.context = context;
        this.prefsLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, new PrefsProvider());
        this.portraitSpan = 3;
        this.landscapeSpan = 5;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                Intrinsics.checkNotNullExpressionValue(event, "event");
                // Only events with exactly two pointers reach the detector; any such event marks a
                // pinch and is consumed.
                if (event.getPointerCount() == 2) {
                    PinchZoomController.this.pinching = true;
                    PinchZoomController.this.scaleDetector.onTouchEvent(event);
                    return true;
                } else if (event.getAction() == 1 || event.getAction() == 6 || event.getAction() == 2) {
                    if (event.getAction() != 1 || !PinchZoomController.this.pinching) {
                        return PinchZoomController.this.pinching;
                    }
                    // The final UP after a pinch clears all three flags, so the next pinch takes a
                    // fresh baseline.
                    PinchZoomController.this.pinching = false;
                    PinchZoomController.this.zoomedOut = false;
                    PinchZoomController.this.zoomedIn = false;
                    return true;
                } else {
                    PinchZoomController.this.pinching = false;
                    return false;
                }
            }
        });
        this.scaleDetector = new ScaleGestureDetector(this.context != null ? this.context : view.getContext(),
                new ScaleGestureDetector.OnScaleGestureListener() {
                    // Finger distance at the last step or at the gesture start; deltas are
                    // measured from here, not from the previous event.
                    private float previousSpan;
                    private float spanDelta;

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
                        PinchZoomController.this.zoomedOut = false;
                        PinchZoomController.this.zoomedIn = false;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                        // Before any step, the baseline is the detector's previous span; after a
                        // step it stays at the span where that step happened.
                        if (!PinchZoomController.this.zoomedOut && !PinchZoomController.this.zoomedIn) {
                            Intrinsics.checkNotNull(scaleGestureDetector);
                            this.previousSpan = scaleGestureDetector.getPreviousSpan();
                        }
                        Intrinsics.checkNotNull(scaleGestureDetector);
                        this.spanDelta = scaleGestureDetector.getCurrentSpan() - this.previousSpan;
                        // A drop of more than 1 pixel in finger distance raises the span by one.
                        // Example: portrait span is 3, fingers go from 300 to 298 px, delta is -2,
                        // and the new span 4 fits in 1..4, so it is stored and reported. A second
                        // pinch-in is then blocked by zoomedIn until the fingers spread.
                        if (!PinchZoomController.this.zoomedIn && ((double) this.spanDelta) < -1.0d) {
                            // Orientation 2 is ORIENTATION_LANDSCAPE; any other value uses the
                            // portrait count.
                            if (PinchZoomController.this.getOrientation() != 2) {
                                int newSpan = PinchZoomController.this.portraitSpan + 1;
                                // An out-of-range value is dropped with no state change, so at
                                // span 4 a further pinch-in does nothing and onScale returns
                                // false.
                                if (1 <= newSpan && 4 >= newSpan) {
                                    PinchZoomController.this.setPortraitSpan(newSpan);
                                    PinchZoomController.this.zoomedIn = true;
                                    PinchZoomController.this.zoomedOut = false;
                                    this.previousSpan = scaleGestureDetector.getCurrentSpan();
                                    onSpanChanged.invoke(newSpan);
                                    return true;
                                }
                            } else {
                                int newSpan = PinchZoomController.this.landscapeSpan + 1;
                                if (2 <= newSpan && 8 >= newSpan) {
                                    PinchZoomController.this.setLandscapeSpan(newSpan);
                                    PinchZoomController.this.zoomedIn = true;
                                    PinchZoomController.this.zoomedOut = false;
                                    this.previousSpan = scaleGestureDetector.getCurrentSpan();
                                    onSpanChanged.invoke(newSpan);
                                    return true;
                                }
                            }
                        } else if (!PinchZoomController.this.zoomedOut && ((double) this.spanDelta) > 1.0d) {
                            if (PinchZoomController.this.getOrientation() != 2) {
                                int newSpan = PinchZoomController.this.portraitSpan - 1;
                                if (1 <= newSpan && 4 >= newSpan) {
                                    PinchZoomController.this.setPortraitSpan(newSpan);
                                    PinchZoomController.this.zoomedOut = true;
                                    PinchZoomController.this.zoomedIn = false;
                                    this.previousSpan = scaleGestureDetector.getCurrentSpan();
                                    onSpanChanged.invoke(newSpan);
                                    return true;
                                }
                            } else {
                                int newSpan = PinchZoomController.this.landscapeSpan - 1;
                                if (2 <= newSpan && 8 >= newSpan) {
                                    PinchZoomController.this.setLandscapeSpan(newSpan);
                                    PinchZoomController.this.zoomedOut = true;
                                    PinchZoomController.this.zoomedIn = false;
                                    this.previousSpan = scaleGestureDetector.getCurrentSpan();
                                    onSpanChanged.invoke(newSpan);
                                    return true;
                                }
                            }
                        }
                        // Returning false leaves the detector accumulating movement, so before any
                        // step getPreviousSpan stays near the gesture start and a slow pinch still
                        // adds up past the 1-pixel threshold.
                        return false;
                    }
                });
    }

    /**
     * Enabling loads both saved counts into the fields, and disabling keeps the current values. If
     * setPersistSpans(true) was called first, the loaded values are written straight back.
     */
    public final void setPersistenceEnabled(boolean enabled) {
        this.persistenceEnabled = enabled;
        if (enabled) {
            PreferencesStore portraitPrefs = getPrefs();
            Intrinsics.checkNotNullExpressionValue(portraitPrefs, "prefs");
            setPortraitSpan(portraitPrefs.getTimelinePortSpan());
            PreferencesStore landscapePrefs = getPrefs();
            Intrinsics.checkNotNullExpressionValue(landscapePrefs, "prefs");
            setLandscapeSpan(landscapePrefs.getTimelineLandSpan());
        }
    }

    public final void setPersistSpans(boolean persist) {
        this.persistSpans = persist;
    }

    private final void setPortraitSpan(int span) {
        this.portraitSpan = span;
        if (this.persistSpans) {
            PreferencesStore prefs = getPrefs();
            Intrinsics.checkNotNullExpressionValue(prefs, "prefs");
            prefs.setTimelinePortSpan(span);
        }
    }

    private final void setLandscapeSpan(int span) {
        this.landscapeSpan = span;
        if (this.persistSpans) {
            PreferencesStore prefs = getPrefs();
            Intrinsics.checkNotNullExpressionValue(prefs, "prefs");
            prefs.setTimelineLandSpan(span);
        }
    }

    public final int getSpanCount() {
        return getOrientation() == 2 ? this.landscapeSpan : this.portraitSpan;
    }

    /**
     * Returns Configuration.orientation, or 1 (portrait) when there is no context to read.
     */
    private final int getOrientation() {
        Context currentContext = this.context;
        if (currentContext != null) {
            Resources resources = currentContext.getResources();
            if (resources != null) {
                Configuration configuration = resources.getConfiguration();
                if (configuration != null) {
                    return configuration.orientation;
                }
            }
        }
        return 1;
    }

    private final PreferencesStore getPrefs() {
        return (PreferencesStore) this.prefsLazy.getValue();
    }

    final class PrefsProvider extends Lambda implements Function0 {
        PrefsProvider() {
            super(0);
        }

        @Override
        public Object invoke() {
            return getPrefs();
        }

        public final PreferencesStore getPrefs() {
            return PreferencesStore.getInstance(PinchZoomController.this.context);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
