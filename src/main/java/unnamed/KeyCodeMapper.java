/*
 * Translates incoming key values into KeyInfo2 records that say which Android key code and meta
 * state to inject. Construction fills three tables. keyCodeMap gets the fixed keysym list, the
 * keypad range and, through buildTables, every character the default key character map can type.
 * keysymMap gets the character shortcut list and the digit range, and composeCharMap gets each
 * accented letter with its dead-key pair. The three public methods only read these tables, and
 * every map key is a boxed Long, so each insert and lookup must pass a long.
 */
package unnamed;

import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.lantarex.vncserver.android.implementation.KeyInputHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class KeyCodeMapper {
  // Range of combining diacritical marks checked for dead keys
  private static int deadCharStart = 768;
  /**
   * buildTables treats both bounds as inclusive, so the nine code points 768 through 776 are
   * probed for dead keys.
   */
  private static int deadCharEnd = 776;

  /**
   * Loaded into keyCodeMap by the constructor. makeEntry rows are not virtual and carry the
   * default flags. makeDefaultEntry and makeVirtualEntry rows are marked virtual and keep their
   * own keysym as flags. The one makeEntryWithFlags row matches the TAB row before it but carries
   * meta state 1.
   */
  private final Collection keysymEntries = Arrays.asList(new KeyEntry[] {
                                                                   makeEntry(65288L, KeyEvent.KEYCODE_DEL),
                                                                   makeEntry(65289L, KeyEvent.KEYCODE_TAB),
                                                                   makeEntry(65307L, KeyEvent.KEYCODE_BACK),
                                                                   makeEntry(65364L, KeyEvent.KEYCODE_DPAD_DOWN),
                                                                   makeEntry(65361L, KeyEvent.KEYCODE_DPAD_LEFT),
                                                                   makeEntry(65363L, KeyEvent.KEYCODE_DPAD_RIGHT),
                                                                   makeEntry(65362L, KeyEvent.KEYCODE_DPAD_UP),
                                                                   makeEntry(65513L, KeyEvent.KEYCODE_SOFT_LEFT),
                                                                   makeEntry(65514L, KeyEvent.KEYCODE_SOFT_RIGHT),
                                                                   makeEntry(65293L, KeyEvent.KEYCODE_ENTER),
                                                                   makeEntry(65451L, KeyEvent.KEYCODE_PLUS),
                                                                   makeEntry(65453L, KeyEvent.KEYCODE_MINUS),
                                                                   makeEntry(65450L, KeyEvent.KEYCODE_STAR),
                                                                   makeEntry(65455L, KeyEvent.KEYCODE_SLASH),
                                                                   makeEntry(65421L, KeyEvent.KEYCODE_ENTER),
                                                                   makeEntry(65454L, KeyEvent.KEYCODE_PERIOD),
                                                                   makeEntry(65360L, KeyEvent.KEYCODE_MOVE_HOME),
                                                                   makeEntry(65367L, KeyEvent.KEYCODE_MOVE_END),
                                                                   // Virtual key codes in the range 0x30000000 - 0x3000ffff
                                                                   makeDefaultEntry(805306368L, KeyEvent.KEYCODE_DPAD_RIGHT),
                                                                   makeDefaultEntry(805306369L, KeyEvent.KEYCODE_DPAD_LEFT),
                                                                   makeDefaultEntry(805306370L, KeyEvent.KEYCODE_DPAD_UP),
                                                                   makeDefaultEntry(805306373L, KeyEvent.KEYCODE_DPAD_DOWN),
                                                                   makeDefaultEntry(805306376L, KeyEvent.KEYCODE_DPAD_CENTER),
                                                                   makeDefaultEntry(805306886L, KeyEvent.KEYCODE_ENTER),
                                                                   makeDefaultEntry(805306894L, KeyEvent.KEYCODE_SEARCH),
                                                                   makeVirtualEntry(805307392L, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, true),
                                                                   makeVirtualEntry(805307393L, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, true),
                                                                   makeVirtualEntry(805307394L, KeyEvent.KEYCODE_MEDIA_STOP, true),
                                                                   makeVirtualEntry(805307395L, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, true),
                                                                   makeVirtualEntry(805307396L, KeyEvent.KEYCODE_MEDIA_REWIND, true),
                                                                   makeVirtualEntry(805307397L, KeyEvent.KEYCODE_MEDIA_NEXT, true),
                                                                   makeVirtualEntry(805307398L, KeyEvent.KEYCODE_MEDIA_PREVIOUS, true),
                                                                   makeVirtualEntry(805307401L, KeyEvent.KEYCODE_CAMERA, true),
                                                                   makeVirtualEntry(805307401L, KeyEvent.KEYCODE_CAMERA, true),
                                                                   makeVirtualEntry(805306882L, KeyEvent.KEYCODE_SOFT_LEFT, true),
                                                                   makeVirtualEntry(805306884L, KeyEvent.KEYCODE_SOFT_RIGHT, true),
                                                                   makeVirtualEntry(805306880L, KeyEvent.KEYCODE_CALL, true),
                                                                   makeVirtualEntry(805306881L, KeyEvent.KEYCODE_ENDCALL, true),
                                                                   makeVirtualEntry(805306624L, KeyEvent.KEYCODE_0, true),
                                                                   makeVirtualEntry(805306625L, KeyEvent.KEYCODE_1, true),
                                                                   makeVirtualEntry(805306626L, KeyEvent.KEYCODE_2, true),
                                                                   makeVirtualEntry(805306627L, KeyEvent.KEYCODE_3, true),
                                                                   makeVirtualEntry(805306628L, KeyEvent.KEYCODE_4, true),
                                                                   makeVirtualEntry(805306629L, KeyEvent.KEYCODE_5, true),
                                                                   makeVirtualEntry(805306630L, KeyEvent.KEYCODE_6, true),
                                                                   makeVirtualEntry(805306631L, KeyEvent.KEYCODE_7, true),
                                                                   makeVirtualEntry(805306632L, KeyEvent.KEYCODE_8, true),
                                                                   makeVirtualEntry(805306633L, KeyEvent.KEYCODE_9, true),
                                                                   makeVirtualEntry(805306635L, KeyEvent.KEYCODE_POUND, true),
                                                                   makeVirtualEntry(805306634L, KeyEvent.KEYCODE_STAR, true),
                                                                   makeVirtualEntry(805306887L, KeyEvent.KEYCODE_BACK, true),
                                                                   makeVirtualEntry(805306892L, KeyEvent.KEYCODE_BACK, true),
                                                                   makeVirtualEntry(805306893L, KeyEvent.KEYCODE_HOME, true),
                                                                   makeVirtualEntry(805306895L, KeyEvent.KEYCODE_MENU, true),
                                                                   makeDefaultEntry(805306378L, KeyEvent.KEYCODE_BUTTON_L1),
                                                                   makeDefaultEntry(805306379L, KeyEvent.KEYCODE_BUTTON_R1),
                                                                   makeDefaultEntry(805306380L, KeyEvent.KEYCODE_BUTTON_L2),
                                                                   makeDefaultEntry(805306381L, KeyEvent.KEYCODE_BUTTON_R2),
                                                                   makeDefaultEntry(805306382L, KeyEvent.KEYCODE_TAB),
                                                                   makeEntryWithFlags(805306383L, KeyEvent.KEYCODE_TAB, 1),
                                                                   makeDefaultEntry(805306890L, KeyEvent.KEYCODE_CLEAR),
                                                                   makeDefaultEntry(805306371L, KeyEvent.KEYCODE_BUTTON_1),
                                                                   makeDefaultEntry(805306372L, KeyEvent.KEYCODE_BUTTON_2),
                                                                   makeDefaultEntry(805306374L, KeyEvent.KEYCODE_BUTTON_3),
                                                                   makeDefaultEntry(805306375L, KeyEvent.KEYCODE_BUTTON_4),
                                                                   // Virtual F keys
                                                                   makeDefaultEntry(805307136L, KeyEvent.KEYCODE_F1),
                                                                   makeDefaultEntry(805307137L, KeyEvent.KEYCODE_F2),
                                                                   makeDefaultEntry(805307138L, KeyEvent.KEYCODE_F3),
                                                                   makeDefaultEntry(805307139L, KeyEvent.KEYCODE_F4),
                                                                   makeDefaultEntry(805307140L, KeyEvent.KEYCODE_F5),
                                                                   makeDefaultEntry(805307141L, KeyEvent.KEYCODE_F6),
                                                                   makeDefaultEntry(805307142L, KeyEvent.KEYCODE_F7),
                                                                   makeDefaultEntry(805307143L, KeyEvent.KEYCODE_F8),
                                                                   makeDefaultEntry(805307144L, KeyEvent.KEYCODE_F9),
                                                                   makeDefaultEntry(805307145L, KeyEvent.KEYCODE_F10),
                                                                   makeDefaultEntry(805307146L, KeyEvent.KEYCODE_F11),
                                                                   makeDefaultEntry(805307147L, KeyEvent.KEYCODE_F12),
                                                                   makeDefaultEntry(805306888L, KeyEvent.KEYCODE_ZOOM_IN),
                                                                   makeDefaultEntry(805306889L, KeyEvent.KEYCODE_ZOOM_OUT),
                                                                   makeDefaultEntry(805306885L, KeyEvent.KEYCODE_APP_SWITCH),
                                                                   makeDefaultEntry(805307399L, KeyEvent.KEYCODE_VOLUME_MUTE),
                                                                   makeDefaultEntry(805307400L, KeyEvent.KEYCODE_VOLUME_MUTE)
  });
  /**
   * Loaded into keysymMap. Every row is marked shifted with meta state 0. The small integers 0 to
   * 3 are keys too, compared as long values like the characters.
   */
  private final Collection charEntries = Arrays.asList(new KeyEntry[] {
                                                                 makeFlaggedEntry('j', KeyEvent.KEYCODE_DPAD_DOWN, true),
                                                                 makeFlaggedEntry('k', KeyEvent.KEYCODE_DPAD_UP, true),
                                                                 makeFlaggedEntry('h', KeyEvent.KEYCODE_DPAD_LEFT, true),
                                                                 makeFlaggedEntry('l', KeyEvent.KEYCODE_DPAD_RIGHT, true),
                                                                 makeFlaggedEntry(0, KeyEvent.KEYCODE_SOFT_LEFT, true),
                                                                 makeFlaggedEntry(1, KeyEvent.KEYCODE_SOFT_RIGHT, true),
                                                                 makeFlaggedEntry('S', KeyEvent.KEYCODE_DPAD_CENTER, true),
                                                                 makeFlaggedEntry('D', KeyEvent.KEYCODE_BACK, true),
                                                                 makeFlaggedEntry('M', KeyEvent.KEYCODE_MENU, true),
                                                                 makeFlaggedEntry('*', KeyEvent.KEYCODE_STAR, true),
                                                                 makeFlaggedEntry('#', KeyEvent.KEYCODE_POUND, true),
                                                                 makeFlaggedEntry('P', KeyEvent.KEYCODE_POWER, true),
                                                                 makeFlaggedEntry('-', KeyEvent.KEYCODE_VOLUME_DOWN, true),
                                                                 makeFlaggedEntry('+', KeyEvent.KEYCODE_VOLUME_UP, true),
                                                                 makeFlaggedEntry('H', KeyEvent.KEYCODE_HOME, true),
                                                                 makeFlaggedEntry('B', KeyEvent.KEYCODE_BACK, true),
                                                                 makeFlaggedEntry(0, KeyEvent.KEYCODE_SOFT_LEFT, true),
                                                                 makeFlaggedEntry(1, KeyEvent.KEYCODE_SOFT_RIGHT, true),
                                                                 makeFlaggedEntry(2, KeyEvent.KEYCODE_CALL, true),
                                                                 makeFlaggedEntry(3, KeyEvent.KEYCODE_ENDCALL, true)
  });
  /**
   * Wrapped as a one-element collection of collections so the constructor can load it with the
   * same loop as keypadEntries. The inner list maps the characters '0' to '9' to consecutive key
   * codes from KEYCODE_0.
   */
  private final Collection digitEntries = Arrays.asList(new Collection[] {
                                                                    makeRangeEntries('0', '9', KeyEvent.KEYCODE_0)
  });
  /**
   * Holds ten consecutive keysyms, 65456 to 65465, mapped to consecutive key codes starting at
   * KEYCODE_0 and loaded into keyCodeMap.
   */
  private final Collection keypadEntries = Arrays.asList(new Collection[] {
                                                                     makeRangeEntries(65456L, 65465L, KeyEvent.KEYCODE_0)
  });
  /**
   * Holds the fixed keysyms, the keypad range and the Unicode characters found by buildTables. It
   * is read by lookupByKeyCode.
   */
  private Map keyCodeMap = new HashMap();
  /**
   * Holds the character shortcuts and digits. lookupByKeysym reads it only when its flags argument
   * is zero.
   */
  private Map keysymMap = new HashMap();
  /**
   * Maps a composed character to a two-element array holding the combining mark and then the base
   * letter.
   */
  private Map composeCharMap = new HashMap();

  public KeyCodeMapper() {
    // Order matters here. buildTables runs last, so a typed character whose value equals the key
    // of a fixed entry replaces that entry in keyCodeMap.
    fillMap(keyCodeMap, keysymEntries);
    fillMap(keysymMap, charEntries);
    for (Iterator i = keypadEntries.iterator(); i.hasNext();) {
      Collection cc = (Collection) i.next();
      fillMap(keyCodeMap, cc);
    }
    for (Iterator i = digitEntries.iterator(); i.hasNext();) {
      Collection cc = (Collection) i.next();
      fillMap(keysymMap, cc);
    }
    buildTables();
  }

  /**
   * Pairs start through end, inclusive, with consecutive key codes from keyStart. For '0' to '9'
   * (48 to 57) that gives ten entries, with '3' (51) mapped to KEYCODE_0 + 3. If end is below
   * start, the list is empty.
   */
  private Collection makeRangeEntries(long start, long end, int keyStart) {
    ArrayList entries = new ArrayList();
    long keysym = start;
    long keycode = keyStart;
    while (keysym <= end) {
      entries.add(makeEntry(keysym++, (int) (keycode++)));
    }
    return entries;
  }

  /**
   * Builds a non-virtual, unshifted entry with meta state 0 and the KeyInfo2 default flags
   * 0x00ffffff.
   */
  private KeyEntry makeEntry(long keysym, int keyCode) {
    KeyEntry result = new KeyEntry();
    result.keysym = keysym;

    result.keyInfo = new KeyInfo2(keyCode);

    return result;
  }

  /**
   * Builds a virtual entry whose flags field holds the keysym itself, so the raw value stays with
   * the resolved key code.
   */
  private KeyEntry makeEntryWithFlags(long keysym, int keyCode, int metaMask) {
    KeyEntry result = new KeyEntry();
    result.keysym = keysym;

    result.keyInfo = new KeyInfo2(keyCode, metaMask, false, true, keysym);

    return result;
  }

  /**
   * Builds a non-virtual entry with meta state 0 and the given shifted marker. Flags take the
   * KeyInfo2 default.
   */
  private KeyEntry makeFlaggedEntry(long keysym, int keyCode, boolean shifted) {
    KeyEntry result = new KeyEntry();
    result.keysym = keysym;

    result.keyInfo = new KeyInfo2(keyCode, shifted);

    return result;
  }

  /**
   * Map.put replaces on duplicate keys, so when two entries share a keysym the one later in the
   * collection wins. The long keysym is autoboxed to Long here.
   */
  private void fillMap(Map map, Collection entries) {
    for (Iterator i = entries.iterator(); i.hasNext();) {
      KeyEntry entry = (KeyEntry) i.next();
      map.put(entry.keysym, entry.keyInfo);
    }

  }

  /**
   * Gives the same result as makeVirtualEntry with virtual true: meta state 0, marked virtual,
   * flags equal to the keysym.
   */
  private KeyEntry makeDefaultEntry(long keysym, int keyCode) {
    return makeEntryWithFlags(keysym, keyCode, 0);
  }

  /**
   * Every call in this class passes true, which makes the result identical to makeDefaultEntry's.
   */
  private KeyEntry makeVirtualEntry(long keysym, int keyCode, boolean virtual) {
    KeyEntry result = new KeyEntry();
    result.keysym = keysym;

    result.keyInfo = new KeyInfo2(keyCode, 0, virtual, true, keysym);

    return result;
  }

  /**
   * The int arguments are truncated to char. A second call for the same keysym replaces the
   * earlier pair.
   */
  private void addComposeChars(long keysym, int c1, int c2) {
    composeCharMap.put(keysym, new char[] { (char) c1, (char) c2 });

  }

  /**
   * With nonzero flags no table is consulted: the keysym, truncated to int, becomes the key code
   * of a shifted KeyInfo2 with meta state 0 and default flags. With zero flags keysymMap decides,
   * so 'j' (106) gives shifted DPAD_DOWN, '5' gives KEYCODE_0 + 5, and an unknown keysym gives
   * null.
   */
  public KeyInfo2 lookupByKeysym(long flags, long keysym) {
    KeyInfo2 keyInfo;
    if (flags != 0) {
      keyInfo = new KeyInfo2((int) keysym, 0, true);
    } else {
      keyInfo = (KeyInfo2) keysymMap.get(keysym);
    }
    return keyInfo;
  }

  /**
   * The flags argument itself is the lookup key, and a hit in keyCodeMap wins. On a miss with
   * isVirtual set and a value from 0x30000000 to 0x3000ffff, a new record is returned with key
   * code 0, virtual set and the raw value as flags. For example, 0x30000500 is not in the table
   * and yields such a record. A non-virtual miss, or a value outside the range, returns null.
   */
  public KeyInfo2 lookupByKeyCode(long flags, boolean isVirtual) {
    long keyCode = flags;
    KeyInfo2 result = (KeyInfo2) keyCodeMap.get(keyCode);
    if (result == null && isVirtual && keyCode >= 0x30000000L && keyCode <= 0x3000ffffL) {
      result = new KeyInfo2(true, keyCode);
    }

    return result;
  }

  /**
   * Probes every key code below KeyEvent.getMaxKeyCode() under four meta states. Within one key
   * code the calls run sym, alt, shift, then plain, so if that key types a character in several
   * states, the plain state is kept. Across key codes, a higher key code replaces a lower one for
   * the same character.
   */
  void buildTables() {
    int maxKeyCode = KeyEvent.getMaxKeyCode();

    for (int keyCode = 0; keyCode < maxKeyCode; ++keyCode) {
      addKeyCodeFromEvent(keyCode, KeyEvent.META_SYM_ON);
      addKeyCodeFromEvent(keyCode, KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON);
      addKeyCodeFromEvent(keyCode, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
      addKeyCodeFromEvent(keyCode, 0);
    }

    // Loaded with the same value that addKeyCodeFromEvent passes as the device id, so dead keys
    // come from the same map as the character table.
    KeyCharacterMap cm = KeyCharacterMap.load(KeyInputHandler.getDefaultMetaState());
    for (int i = deadCharStart; i <= deadCharEnd; ++i) {
      char[] cc = new char[] { (char) i };
      // getEvents returns null when the character cannot be typed with this map, and such marks
      // are skipped.
      KeyEvent ev[] = cm.getEvents(cc);
      if (ev != null) {
        int mtaMask = 0;
        // Stops at the first event whose key yields a combining accent. If none does, mtaMask
        // keeps the last event's value and the check below rejects it.
        for (int j = 0; j < ev.length; ++j) {
          mtaMask = cm.get(ev[j].getKeyCode(), ev[j].getMetaState());
          if ((mtaMask & KeyCharacterMap.COMBINING_ACCENT) != 0)
            break;
        }
        if ((mtaMask & KeyCharacterMap.COMBINING_ACCENT) != 0) {
          // Keeps only the accent character so that getDeadChar can combine it with a letter.
          mtaMask &= KeyCharacterMap.COMBINING_ACCENT_MASK;
          // Tries each uppercase and then each lowercase ASCII letter. getDeadChar returns 0 when
          // there is no composed form, and only nonzero results are stored, keyed by the composed
          // character.
          for (int j = 0; j < 26; ++j) {
            int c2 = KeyCharacterMap.getDeadChar(mtaMask, 'A' + j);
            if (c2 != 0)
              addComposeChars(c2, i, 'A' + j);
          }

          for (int j = 0; j < 26; ++j) {
            int c2 = KeyCharacterMap.getDeadChar(mtaMask, 'a' + j);
            if (c2 != 0)
              addComposeChars(c2, i, 'a' + j);
          }
        }
      }
    }
  }

  /**
   * Builds a synthetic key-down event for keyCode with the given meta state, passing
   * KeyInputHandler.getDefaultMetaState() in the device id position. It then asks which Unicode
   * character the event types in that state. A result of 0 means no character, and nothing is
   * stored.
   */
  void addKeyCodeFromEvent(int keyCode, int metaState) {
    long now = SystemClock.uptimeMillis();
    KeyEvent ke = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState, KeyInputHandler.getDefaultMetaState(), 0);

    int uc = ke.getUnicodeChar(metaState);
    if (uc != 0) {
      KeyInfo2 keyInfo = new KeyInfo2(keyCode, metaState);
      // The cast to long is required: without it the key would box to Integer and never match the
      // Long lookups in lookupByKeyCode.
      keyCodeMap.put((long) uc, keyInfo);
    }

  }

  /**
   * Returns null for a character with no recorded dead-key pair.
   */
  public char[] getComposeChars(long uc) {
    return (char[]) composeCharMap.get(uc);

  }
}
