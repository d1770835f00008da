/*
 * Robolectric tests that host EmtionMenuFragment in a plain FragmentActivity and drive its views
 * by id. Every listener callback is recorded in one shared list, heard, in arrival order, and the
 * assertions compare that list with the expected drawable ids or the labels "photo", "camera" and
 * "location". Both listeners are set before the fragment is added, so callbacks from a test's
 * first interaction are recorded.
 */
package com.welvivel.ilvb.msg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.welvivel.ilvb.R;
import com.welvivel.ilvb.msg.customview.EmoticonView;
import com.welvivel.ilvb.msg.listener.EmotionMenuListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EmtionMenuFragmentTest {
    /**
     * Holds Integer drawable ids from the emotion listener and strings from the send listener;
     * JUnit makes a new test instance per test, so each test starts with it empty.
     */
    private final List<Object> heard = new ArrayList<>();
    private EmtionMenuFragment fragment;
    private View root;

    @Before
    public void hostTheFragment() {
        // As the README's example hosts it
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The id 1 ties this container to the add(1, fragment) below.
        container.setId(1);
        activity.setContentView(container);
        fragment = new EmtionMenuFragment();
        fragment.setListener(new EmotionMenuListener() {
            @Override
            public void onEmotionDrawableId(int drawableId) {
                heard.add(drawableId);
            }
        });
        fragment.setSendMsgListener(new EmtionMenuFragment.SendMsgListener() {
            public void onUploadNativePhoto() { heard.add("photo"); }
            public void onUploadCameraPhoto() { heard.add("camera"); }
            public void onUploadPosition() { heard.add("location"); }
        });
        activity.getSupportFragmentManager().beginTransaction().add(1, fragment).commit();
        // Runs the commit at once rather than later, so that getView below does not return null.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        root = fragment.getView();
    }

    @Test
    public void tappedEmoticonAndPageReachTheirListeners() {
        EmoticonView pager = (EmoticonView) root.findViewById(R.id.mChatToolEmoticonView);
        GridView firstPage = (GridView) pager.getChildAt(0);
        // The view argument is null, so only position 1 and its adapter item id reach the grid's
        // click handling; that position is expected to give emoticon_01.
        firstPage.performItemClick(null, 1, firstPage.getItemIdAtPosition(1));
        assertEquals(R.drawable.emoticon_01, heard.get(0));

        pager.setCurrentItem(2, false);
        assertEquals(R.drawable.page_focused, indicator(R.id.page2_select));
        assertEquals(R.drawable.page_unfocused, indicator(R.id.page0_select));
    }

    private int indicator(int id) {
        // Returns the resource id the view's background drawable was created from, so the checks
        // compare resource ids rather than Drawable objects.
        return shadowOf(root.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void menuItemsReachSendMsgListenerButNotOnADoubleTap() {
        fragment.showMenuView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.menuLayout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.emotionLayout).getVisibility());
        int[] items = { R.id.nativePicLayout, R.id.cameraLayout, R.id.loactionLayout };
        for (int id : items) {
            // Clicks 2000 ms apart are each expected to reach the listener. The repeated location
            // click right after the loop, with no pause, is expected to be dropped, so heard ends
            // with three entries.
            SystemClock.sleep(2000);
            root.findViewById(id).performClick();
        }
        root.findViewById(R.id.loactionLayout).performClick();
        assertEquals(List.of("photo", "camera", "location"), heard);

        fragment.showEmtionView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.emotionLayout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.menuLayout).getVisibility());
    }
}
