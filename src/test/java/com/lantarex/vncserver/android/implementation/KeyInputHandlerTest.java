package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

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
