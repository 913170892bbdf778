/*
 * Parses a command of the form vnccmd:key=value;key=value into a table of string parameters and
 * offers typed lookups on it. parseCommand clears the table, splits the body on ';' and passes
 * each piece to parseParam. parseParam adds checks for the version and identifier keys before
 * putParam stores the pair. validateParams then requires version 1 and an identifier. Any failure
 * raises ProtocolException2 with a numeric code.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * This class represents a parser for DrabeFen command strings.
 */
public abstract class CommandParser {
    private static String safeChars = "$-_.+!*'(),=";
    public static String keyTag = "t";
    public static String valueTag = "v";
    protected Hashtable params = new Hashtable();

    private void fail() throws ProtocolException2 {
        failWithCode(44);
    }

    private void failWithCode(int code) throws ProtocolException2 {
        throw new ProtocolException2(code);
    }

    /**
     * Stores value only if it parses as an int within min..max inclusive; otherwise it fails with
     * errorCode, so "7" with the range 1..5 is rejected.
     */
    private void putIntInRange(String key, String value, int min, int max, int errorCode) throws ProtocolException2 {
        try {
            int number = Integer.parseInt(value);
            if ((number < min) || (number > max)) {
                failWithCode(errorCode);
            }
            putParam(key, value);
            return;
        } catch (NumberFormatException e) {
            failWithCode(errorCode);
        }
    }

    /**
     * Requires the version to equal 1 and the identifier key to be present. A missing key makes
     * getParam throw code 44, which is caught here and replaced by fail, so every rejection in
     * this method reports code 44.
     */
    private void validateParams() throws ProtocolException2 {
        try {
            String versionKey = valueTag;
            if (getInt(versionKey) != 1) {
                fail();
            }
            String key = getParam(keyTag);
            if (key == null) {
                fail();
            }
            return;
        } catch (ProtocolException2 e) {
            fail();
        }
    }

    /**
     * Accepts 1 to 16 characters, each an upper-case ASCII letter, digit or underscore, scanned
     * from the last character back; "AB_1" passes and "ab" fails.
     */
    private void putIdentifier(String key, String value) throws ProtocolException2 {
        int index = value.length();
        if ((index < 1) || (index > 16)) {
            fail();
        }
        --index;
        char ch;
        if (index >= 0) {
            // Only upper case letters, digits and underscores are allowed
            do {
                ch = value.charAt(index);

                if ((ch >= 65) && (ch <= 90)) continue;
                if ((ch >= 48) && (ch <= 57)) continue;
                if (ch == '_') continue;
                fail();
            } while (--index >= 0);
        }

        putParam(key, value);
    }

    private void putAnyInt(String key, String value) throws ProtocolException2 {
        int min = Integer.MIN_VALUE;
        int max = 2147483647;
        int errorCode = 44;
        putIntInRange(key, value, min, max, errorCode);
    }

    /**
     * True when every character is an ASCII letter, a digit or one of safeChars; an empty string
     * counts as safe.
     */
    private boolean isSafe(String text) {
        boolean safe = false;
        int length = text.length();
        int index = 0;
        while (true) {
            if (index >= length) {
                safe = true;
                break;
            }
            char ch = text.charAt(index);
            if (((ch < 97) || (ch > 122)) && ((ch < 65) || (ch > 90)) && ((ch < 48) || (ch > 57)) && (safeChars.indexOf(ch) == -1))
                break;
            ++index;
        }
        return safe;
    }


    /**
     * Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; a piece without '='
     * fails. The version key is accepted only while the table is empty, so it must come first, and
     * the identifier key may appear only once.
     */
    private void parseParam(String param) throws ProtocolException2 {
        int separator = param.indexOf(61);
        if (separator != -1) {
            String key = param.substring(0, separator);
            ++separator;
            String value = param.substring(separator);
            if (key.equals("v")) {
                // The version has to be the first parameter
                int count = this.params.size();
                if (count != 0) {
                    fail();
                }
                putAnyInt(key, value);
            } else {
                String tag = keyTag;
                if (key.equals(tag)) {
                    Hashtable table = this.params;
                    String existing = keyTag;
                    if (table.containsKey(existing)) {
                        fail();
                    }
                    putIdentifier(key, value);
                } else {
                    putParam(key, value);
                }
            }
        } else {
            fail();
        }
    }

    /**
     * All pieces end here: a key already present fails, as does any key or value with a character
     * outside isSafe's set.
     */
    protected void putParam(String key, String value) throws ProtocolException2 {
        if ((this.params.containsKey(key)) || (!isSafe(key)) || (!isSafe(value))) {
            fail();
        }
        this.params.put(key, value);
    }

    protected abstract byte[] loadBytes(String value) throws IOException;

    /**
     * Example: "vnccmd:v=1;t=ABC" stores v=1 and t=ABC and passes validation. A trailing ';'
     * leaves an empty last piece without '=', which fails. Any ProtocolException2 is rethrown with
     * the same code and the whole command as its message.
     */
    public void parseCommand(String command) throws ProtocolException2 {
        this.params.clear();
        try {
            if (command == null) {
                fail();
            }
            String trimmed = command.trim();
            String prefix = "vnccmd:";
            if (!trimmed.startsWith(prefix)) {
                fail();
            }
            try {
                int end = "vnccmd:".length();
                String body = trimmed.substring(end);
                int start = 0;
                while (true) {
                    end = body.indexOf(';', start);
                    if (end == -1) {
                        break;
                    }
                    parseParam(body.substring(start, end));
                    start = end + 1;
                }
                parseParam(body.substring(start));
            } catch (IndexOutOfBoundsException e) {
                fail();
            } catch (NumberFormatException e) {
                fail();
            }
            validateParams();
            return;
        } catch (ProtocolException2 e) {
            throw new ProtocolException2(e.code, command);
        }
    }


    public boolean hasParam(String key) {
        return this.params.containsKey(key);
    }

    public int getInt(String key) {
        try {
            String str = getParam(key);
            int number = Integer.parseInt(str);
            return number;
        } catch (NumberFormatException e) {
            throw sneakyThrow(new ProtocolException2(60, e.getMessage()));
        }
    }

    public String getParam(String key) {
        String str = (String) this.params.get(key);
        if (str == null) {
            throw sneakyThrow(new ProtocolException2(44));
        }
        return str;
    }

    /**
     * The lookup sits outside the try, so a missing key surfaces with code 44, while any exception
     * from loadBytes becomes code 60.
     */
    public byte[] getBytes(String key) throws ProtocolException2 {
        String str = getParam(key);
        try {
            byte[] bytes = loadBytes(str);
            return bytes;
        } catch (Exception e) {
            throw new ProtocolException2(60, e.getMessage());
        }
    }

    /**
     * Throws the given checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave methods that don't declare it; this
        // line always throws, and callers write throw sneakyThrow(...) so the compiler sees the
        // statement end.
        throw (T) thrown;
    }
}
