package com.lantarex.vncserver.android.implementation;

import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Logger;

import unnamed.DeviceKeyTask;
import unnamed.KeyCodeMapper;
import unnamed.KeyEventTask;
import unnamed.KeyInfo2;
import unnamed.KeyRepeatPhase;
import unnamed.KeyRepeatState;
import unnamed.MotionEventPump;
import unnamed.RemoteControlClient;
import unnamed.RemoteControlException;
import unnamed.ServiceInitTask;
import unnamed.ServiceResetTask;

/**
 * Turns the client's key and pointer events into Android KeyEvents and MotionEvents and injects
 * them through the remote-control service. All work runs on the given handler's thread: held keys
 * are auto-repeated (or long-pressed) and released when they time out.
 */
public class KeyInputHandler {

    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");
    private static final long TIMEOUT_CHECK_INTERVAL = 1000;

    private final Handler handler;
    private final RemoteControlClient remoteControl;
    private final boolean enabled;
    private final KeyCodeMapper charMapper = new KeyCodeMapper();
    private final ArrayList heldKeys = new ArrayList();
    private final LinkedList motionQueue = new LinkedList();
    private final Runnable timeoutTask = new ServiceInitTask(this);
    private final Runnable repeatTask = new ServiceResetTask(this);
    private long lastTouchTime;
    private boolean lastWasMove;
    private int lastButtons;
    private long touchDownTime;

    /**
     * @param enabled whether virtual key codes without a table entry are passed on
     */
    public KeyInputHandler(Handler handler, RemoteControlClient remoteControl, boolean enabled) {
        this.handler = handler;
        this.remoteControl = remoteControl;
        this.enabled = enabled;
        scheduleTimeoutCheck(this);
    }

    /** A key event from the client: keysym and press or release. */
    public void keyEvent(long keysym, boolean down) {
        handler.post(new KeyEventTask(this, keysym, down));
    }

    /** A device key event from the client. */
    public void deviceKeyEvent(long vendorId, long keyNumber, boolean down) {
        handler.post(new DeviceKeyTask(this, vendorId, keyNumber, down));
    }

    /** A pointer event from the client: the first button is the touch. */
    public void pointerEvent(int x, int y, int buttons) {
        boolean wasDown = (lastButtons & 1) != 0;
        boolean isDown = (buttons & 1) != 0;
        lastButtons = buttons;
        int action;
        if (isDown && !wasDown) {
            action = MotionEvent.ACTION_DOWN;
            touchDownTime = SystemClock.uptimeMillis();
        } else if (isDown) {
            action = MotionEvent.ACTION_MOVE;
        } else if (wasDown) {
            action = MotionEvent.ACTION_UP;
        } else {
            return;
        }
        MotionEvent event = MotionEvent.obtain(touchDownTime, SystemClock.uptimeMillis(), action, x, y, 0);
        synchronized (motionQueue) {
            motionQueue.add(event);
        }
        handler.post(new MotionEventPump(this));
    }

    public static KeyCodeMapper getCharMapper(KeyInputHandler h) {
        return h.charMapper;
    }

    public static boolean isEnabled(KeyInputHandler h) {
        return h.enabled;
    }

    public static Logger getLogger() {
        return logger;
    }

    /** The device id given to injected key events and their key character map. */
    public static int getDefaultMetaState() {
        return KeyCharacterMap.VIRTUAL_KEYBOARD;
    }

    /**
     * A press of a held key is a repeat from the client; a new press is held until its release
     * and is pending until processPendingKey picks its repeat phase.
     */
    public static void sendKeyState(KeyInputHandler h, boolean down, KeyInfo2 key) {
        long now = SystemClock.uptimeMillis();
        KeyRepeatState state = h.findHeldKey(key);
        if (down) {
            if (state != null) {
                state.lastTime = now;
                state.phase = KeyRepeatPhase.AWAITING_AUTO_RELEASE;
                h.inject(state, now, KeyEvent.ACTION_DOWN, 1, 0);
            } else {
                state = new KeyRepeatState(h, key, now);
                h.heldKeys.add(state);
                h.inject(state, now, KeyEvent.ACTION_DOWN, 0, 0);
            }
        } else if (state != null) {
            h.heldKeys.remove(state);
            h.inject(state, now, KeyEvent.ACTION_UP, 0, 0);
        }
    }

    /**
     * Types a character that no key maps to: the key character map's events for it, or for its
     * dead key and base letter when it is a composed character.
     */
    public static void sendCharacterEvents(KeyInputHandler h, boolean down, long keysym) {
        KeyCharacterMap map = KeyCharacterMap.load(getDefaultMetaState());
        KeyEvent[] events = map.getEvents(new char[] { (char) keysym });
        if (events == null) {
            char[] compose = h.charMapper.getComposeChars((char) keysym);
            if (compose != null)
                events = map.getEvents(compose);
        }
        if (events == null) {
            logger.info("ignored key: " + keysym);
            return;
        }
        for (int i = 0; i < events.length; i++)
            h.injectKey(events[i]);
    }

    public static void setLastTouchTime(KeyInputHandler h, long time) {
        h.lastTouchTime = time;
    }

    public static void setLastWasMove(KeyInputHandler h, boolean move) {
        h.lastWasMove = move;
    }

    public static boolean isMotionMove(MotionEvent e) {
        return e.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    public static void forwardMotion(KeyInputHandler h, MotionEvent e) {
        try {
            h.remoteControl.sendMotionEvent(e);
        } catch (RemoteControlException exception) {
            logger.warning("motion event not injected: " + e);
        }
    }

    /** Releases the held keys whose time ran out. */
    public static void checkTimeouts(KeyInputHandler h) {
        long now = SystemClock.uptimeMillis();
        for (Iterator i = h.heldKeys.iterator(); i.hasNext();) {
            KeyRepeatState state = (KeyRepeatState) i.next();
            if (state.getFirstRepeatTime() <= now) {
                i.remove();
                h.inject(state, now, KeyEvent.ACTION_UP, 0, 0);
            }
        }
    }

    public static void scheduleTimeoutCheck(KeyInputHandler h) {
        h.handler.postDelayed(h.timeoutTask, TIMEOUT_CHECK_INTERVAL);
    }

    /**
     * Releases the keys whose time ran out, gives each new press its repeat phase (device keys
     * long-press, other keys repeat), then sends the repeats and long presses that are due.
     */
    public static void processPendingKey(KeyInputHandler h) {
        checkTimeouts(h);
        long now = SystemClock.uptimeMillis();
        for (Iterator i = h.heldKeys.iterator(); i.hasNext();) {
            KeyRepeatState state = (KeyRepeatState) i.next();
            if (state.phase == KeyRepeatPhase.FIRST_DOWN) {
                if (state.downEvent.keyCode == KeyEvent.KEYCODE_UNKNOWN)
                    state.phase = KeyRepeatPhase.NO_AUTO;
                else if (state.downEvent.shifted)
                    state.phase = KeyRepeatPhase.AWAITING_AUTO_LONGPRESS;
                else
                    state.phase = KeyRepeatPhase.AWAITING_AUTO_REPEAT;
            } else if (state.phase == KeyRepeatPhase.AWAITING_AUTO_REPEAT
                    && state.getAutoRepeatTime() <= now && now < state.getFirstRepeatTime()) {
                state.lastTime = now;
                h.inject(state, now, KeyEvent.ACTION_DOWN, 1, 0);
            } else if (state.phase == KeyRepeatPhase.AWAITING_AUTO_LONGPRESS && state.getLongPressTime() <= now) {
                state.lastTime = now;
                state.phase = KeyRepeatPhase.AWAITING_AUTO_RELEASE;
                h.inject(state, now, KeyEvent.ACTION_DOWN, 1, KeyEvent.FLAG_LONG_PRESS);
            }
        }
    }

    /** Runs processPendingKey again at the earliest deadline of the held keys. */
    public static void scheduleRepeat(KeyInputHandler h) {
        h.handler.removeCallbacks(h.repeatTask);
        if (!h.heldKeys.isEmpty()) {
            KeyRepeatState next = (KeyRepeatState) Collections.min(h.heldKeys);
            h.handler.postAtTime(h.repeatTask, next.getNextDeadline());
        }
    }

    /** Processes the key states just changed and schedules their repeats. */
    public void flush() {
        repeatTask.run();
    }

    public MotionEvent dequeueMotionEvent() {
        synchronized (motionQueue) {
            return (MotionEvent) motionQueue.poll();
        }
    }

    private KeyRepeatState findHeldKey(KeyInfo2 key) {
        for (Iterator i = heldKeys.iterator(); i.hasNext();) {
            KeyRepeatState state = (KeyRepeatState) i.next();
            if (state.downEvent.equals(key))
                return state;
        }
        return null;
    }

    private void inject(KeyRepeatState state, long now, int action, int repeat, int flags) {
        KeyInfo2 key = state.downEvent;
        injectKey(new KeyEvent(state.downTime, now, action, key.keyCode, repeat, key.metaState,
                getDefaultMetaState(), 0, flags));
    }

    private void injectKey(KeyEvent event) {
        try {
            remoteControl.sendKeyEvent(event);
        } catch (RemoteControlException exception) {
            logger.warning("key event not injected: " + event);
        }
    }
}
