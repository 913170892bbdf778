/*
 * Converts between bytes and strings: encode turns a byte array into a string, and decode turns a
 * string into bytes.
 */
package unnamed;

interface TextCodec {

    String encode(byte[] bytes);

    byte[] decode(String str);
    
}
