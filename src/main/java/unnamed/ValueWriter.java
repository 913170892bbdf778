/*
 * Writes values under int keys, with one overload per primitive type, byte array and String, plus
 * key-only, key-with-index and key-index-sample forms.
 */
package unnamed;

public interface ValueWriter {

    public void write(int key, byte[] value);

    public void write(int key, byte value);

    public void write(int key, boolean value);

    public void write(int key, int value);

    public void write(int key, double value);

    public void write(int key, long value);

    public void write(int key, float value);

    public void write(int key, String value);

    public void write(int key, short value);

    public void write(int key, int index, int sample);

    public void write(int key);

    public void writeAt(int key, int index);

}
