package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.SessionRig;

@RunWith(RobolectricTestRunner.class)
public class KeyInputHandlerTest {
    @Test
    public void clientKeysymsAreInjectedAsMappedAndroidKeys() throws Exception {
        SessionRig rig = SessionRig.connect();
        NativeVncServer core = rig.nativeBridge();

        core.forwardKeyEvent('a', true);
        core.forwardKeyEvent('a', false);
        core.forwardKeyEvent(0xff0d, true); // XK_Return
        core.forwardKeyEvent(0xff0d, false);
        rig.waitFor(() -> injected(rig).size() >= 4);

        List<KeyEvent> keys = injected(rig);
        assertKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, keys.get(0));
        assertKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, keys.get(1));
        assertKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, keys.get(2));
        assertKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, keys.get(3));
        assertEquals(keys.get(0).getDownTime(), keys.get(1).getDownTime());
        rig.close();
    }

    @Test
    public void clientPointerPressAndReleaseAreInjectedAsATouch() throws Exception {
        SessionRig rig = SessionRig.connect();
        rig.nativeBridge().forwardPointerEvent(10, 20, 1);
        rig.nativeBridge().forwardPointerEvent(10, 20, 0);
        rig.waitFor(() -> touches(rig).size() >= 2);

        List<MotionEvent> touches = touches(rig);
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, touches.get(1).getAction());
        assertEquals(10f, touches.get(1).getX(), 0f);
        assertEquals(20f, touches.get(1).getY(), 0f);
        rig.close();
    }

    static List<MotionEvent> touches(SessionRig rig) {
        synchronized (rig.rcs) {
            return new ArrayList<>(rig.rcs.motionEvents);
        }
    }

    static void assertKey(int action, int keyCode, KeyEvent event) {
        assertEquals(action, event.getAction());
        assertEquals(keyCode, event.getKeyCode());
    }

    static List<KeyEvent> injected(SessionRig rig) {
        synchronized (rig.rcs) {
            return new ArrayList<>(rig.rcs.keyEvents);
        }
    }
}
