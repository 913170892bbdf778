/*
 * Pairs one key value with the KeyInfo2 it resolves to while KeyCodeMapper fills its tables.
 */
package unnamed;

class KeyEntry {
  long keysym;
  KeyInfo2 keyInfo;
    }
