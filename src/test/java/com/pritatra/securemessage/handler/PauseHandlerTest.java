/*
 * Checks that a PauseHandler added through HandlerHolderFragment passes messages on at once while
 * its activity is resumed, and holds them while it is paused. On resume it must hand the held ones
 * over in send order, each with the activity as the first argument to dispatch. RecordingHandler
 * keeps every message's what and the last activity it was given. The test compares them after each
 * idle of the main looper.
 */
package com.pritatra.securemessage.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PauseHandlerTest {

    static final class RecordingHandler extends PauseHandler {
        final List<Integer> received = new ArrayList<>();
        FragmentActivity target;

        @Override
        protected void dispatch(FragmentActivity fragment, Message message) {
            received.add(message.what);
            target = fragment;
        }
    }

    @Test
    public void holdsMessagesWhilePausedAndSendsThemOnResume() {
        // setup leaves the activity resumed. The fragment commit is only applied by the looper
        // idle below, so the holder is in place before any message is sent.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        RecordingHandler handler = new RecordingHandler();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(HandlerHolderFragment.newInstance(handler), "holder").commit();
        shadowOf(Looper.getMainLooper()).idle();

        handler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1), handler.received);

        // Messages 2 and 3 are sent after the pause and must not reach dispatch, even after the
        // looper has run.
        controller.pause();
        handler.sendEmptyMessage(2);
        handler.sendEmptyMessage(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1), handler.received);

        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 2, 3), handler.received);
        // assertSame requires dispatch to have been given the controller's own activity instance.
        assertSame(controller.get(), handler.target);
    }
}
