/*
 * Checks that FrameworkActivity reports a keyboard change to its native method only when the
 * change happens. A shadow records each call in place of the native code. The test fakes the
 * keyboard by resizing the root view against the window's visible frame and dispatching layout
 * passes by hand.
 */
package com.zaltatia.baseframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import gsn.game.zingplaynew.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Instrumenting the package lets the shadow's static method take the native method's place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zaltatia.baseframework", shadows = KeyboardVisibilityTest.ShadowFrameworkActivity.class)
public class KeyboardVisibilityTest {
    /** Plays the engine's native side, which hears the keyboard's changes. */
    @Implements(FrameworkActivity.class)
    public static class ShadowFrameworkActivity extends ShadowActivity {
        /**
         * Static, so it is cleared after setup to drop any calls made during launch.
         */
        static final List<int[]> calls = new ArrayList<>();

        @Implementation
        protected static void nativeOnKeyboardVisibilityChanged(int visible, int keyboardHeight) {
            calls.add(new int[]{visible, keyboardHeight});
        }
    }

    @Test
    public void theEngineHearsEachChangeOfTheKeyboardOnce() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        View root = activity.getFrameLayout().getRootView();
        Rect frame = new Rect();
        root.getWindowVisibleDisplayFrame(frame);
        int visibleHeight = frame.height();
        ShadowFrameworkActivity.calls.clear();

        // A root twice the visible height counts as a keyboard covering the difference, here
        // visibleHeight, so the first pass reports visible 1 with that height. The repeated pass
        // with no change reports nothing.
        root.layout(0, 0, root.getWidth(), visibleHeight * 2);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // Back to the frame's height, nothing is covered, which is reported as 0 with height 0.
        root.layout(0, 0, root.getWidth(), visibleHeight);
        root.getViewTreeObserver().dispatchOnGlobalLayout();

        assertEquals(2, ShadowFrameworkActivity.calls.size());
        assertArrayEquals(new int[]{1, visibleHeight}, ShadowFrameworkActivity.calls.get(0));
        assertArrayEquals(new int[]{0, 0}, ShadowFrameworkActivity.calls.get(1));
    }
}
