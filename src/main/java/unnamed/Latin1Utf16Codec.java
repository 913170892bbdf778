package unnamed;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.logging.Logger;

/**
 * This class provides methods to convert between a byte[] in the 'latin1utf16' encoding used within RFB (optimised for Latin-1) and Java's 'native' UTF-16 encoding.
 * Where a string can't be perfectly represented in the specified output encoding (e.g. Latin-1) the string "?" is substituted.
 *
 * Strings are truncated to their first 16384 characters.
 *
 */


class Latin1Utf16Codec implements TextCodec
{
    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

    //The marker switching to UTF-16 is written in Latin-1, the marker switching back to Latin-1 in UTF-16BE.
    private static final byte[] utf16Marker = {0x1B, 0x25, 0x67};
    private static final byte[] latin1Marker = {0x00, 0x1B, 0x00, 0x25, 0x00, 0x40};

    /**
     * This is 3 + 6 - 1 = 8. decode checks the next 9 characters before switching back to
     * Latin-1, so a short Latin-1 run does not cost a marker pair.
     */
    private static final int maxMarkerLength = utf16Marker.length + latin1Marker.length - 1; //Combined length of both markers, less one.

    /**
     * Find the given marker in the specified ByteBuffer.
     * @param bb The ByteBuffer to search. Upon completion, the original position will be restored so that the buffer data is unmodified.
     * @param expectedMarkerBytes The marker to search for.
     * @param usePowerSave True while in Latin-1 mode, where the buffer is scanned byte by byte; otherwise it is scanned in steps of two bytes.
     * @return The position at which this marker was first found, or limit() if it wasn't found.
     */
    static int findNextMarker(ByteBuffer bb, byte[] expectedMarkerBytes, boolean usePowerSave)
    {
        bb.mark();

        //Latin-1 text is scanned byte by byte, UTF-16 text in steps of two bytes.
        int scanIncrement = usePowerSave ? 1 : 2;

        // Steps of two keep the search on UTF-16 code unit boundaries. A step never goes past
        // the limit, so an odd trailing byte ends the search at limit().
        while ((bb.position() != bb.limit()) && !startsWith(bb, expectedMarkerBytes))
        {
            bb.position(Math.min(bb.position() + scanIncrement, bb.limit()));
        }

        int result = bb.position();
        bb.reset();
        return result;
    }

    /**
     * Encode as much of the specified CharBuffer into the ByteBuffer as possible.
     * If the given CharBuffer is too long then it may not all be encoded.
     * @param encoder The CharsetEncoder to use.
     * @param rawTextArea The CharBuffer containing the text to encode. Upon completion, the limit of this CharBuffer will have been restored.
     * @param writePosition The total amount of characters which should be encoded from the given CharBuffer.
     * @param rawPartOutput The ByteBuffer to encode into. Upon completion, this will have been modified.
     * @return The result of encoding and flushing, or UNDERFLOW on success
     */
    static final CoderResult encodeChunk(CharsetEncoder encoder, CharBuffer rawTextArea, int writePosition, ByteBuffer rawPartOutput)
    {
        CoderResult result = null;

        // A zero-length chunk encodes nothing and counts as success.
        if (writePosition >= 1)
        {
            int lengthBefore = rawTextArea.limit();

            try
            {
                //Trim the original CharBuffer rawTextArea to the correct length for the scheme below to work.
                rawTextArea.limit(rawTextArea.position() + writePosition);

                result = encoder.encode(rawTextArea, rawPartOutput, true);
                if (result == CoderResult.UNDERFLOW) {
                  result = encoder.flush(rawPartOutput);
                  if (result == CoderResult.UNDERFLOW) {
                    result = CoderResult.UNDERFLOW;
                  }
                }
                // Resetting lets the same encoder be reused for the next chunk.
                encoder.reset();
            }
            catch (Throwable t)
            {
                //Ensure we reset the state.
                encoder.reset();
                rawTextArea.limit(lengthBefore);
                throw t;
            }
            finally
            {
                //Restore the limit which may have been trimmed before.
                rawTextArea.limit(lengthBefore);
            }
        }
        else
        {
            result = CoderResult.UNDERFLOW;
        }
        return result;
    }



    /**
     * Check if the data contained in the given ByteBuffer starts with the specified bytes.
     * @param bb The ByteBuffer to check. Upon completion, this ByteBuffer will be unmodified.
     * @param markerToFind The data to find at the start of the given ByteBuffer.
     * @return True iff the ByteBuffer 'bb' started with the bytes contained in markerToFind.
     */
    static boolean startsWith(ByteBuffer bb, byte[] markerToFind)
    {
        boolean result;

        if (bb.remaining() >= markerToFind.length)
        {
            result = true;
            ByteBuffer sliced = bb.slice();
            for (int i = 0; i < markerToFind.length; ++i)
            {
                if (sliced.get() != markerToFind[i])
                {
                    result = false;
                    break;
                }
            }
        }
        else
        {
            result = false;
        }
        return result;
    }



    /**
     * The naming is reversed: encode turns latin1utf16 bytes into a String and returns null on a
     * decode error.
     */
    @Override
    public String encode(byte[] incomingBytes)
    {
        ByteBuffer bb = ByteBuffer.wrap(incomingBytes);
        CharsetDecoder utf16Decoder = Charset.forName("UTF-16BE").newDecoder();
        CharsetDecoder latin1Decoder = Charset.forName("ISO-8859-1").newDecoder();


        utf16Decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        utf16Decoder.replaceWith("?");

        latin1Decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        latin1Decoder.replaceWith("?");


        //We always start in Latin-1 mode.
        CharBuffer bc = CharBuffer.allocate(incomingBytes.length * 1);
        boolean isStringUsingPowerSave = true; //True while decoding Latin-1 text.
        CharsetDecoder currentDecoder = latin1Decoder;

        while (bb.hasRemaining())
        {
            byte [] expectedMarker = isStringUsingPowerSave ? utf16Marker : latin1Marker;
            int markerLoc = findNextMarker(bb, expectedMarker, isStringUsingPowerSave);

            int prevLimit = bb.limit();
            // Restricts decoding to the bytes before the marker; the full limit is restored after
            // flushing.
            bb.limit(markerLoc);

            CoderResult decodeResult = currentDecoder.decode(bb, bc, true);
            if (decodeResult.isError())
            {
                logger.severe("Failed to decode: " + decodeResult);
                bc = null;
                break;
            }
            CoderResult flushResult = currentDecoder.flush(bc);
            if (flushResult.isError())
            {
                logger.severe("Failed to flush when swapping mode: " + flushResult);
                bc = null;
                break;
            }
            currentDecoder.reset();
            bb.limit(prevLimit);

            // When no marker was found the decoder consumed everything up to the limit, so the
            // loop ends.
            if (markerLoc != prevLimit)
            {
                //Skip over the marker
                bb.position(markerLoc + expectedMarker.length);
                //Flip to the other mode.
                isStringUsingPowerSave = !isStringUsingPowerSave;

                currentDecoder = (currentDecoder == utf16Decoder) ? latin1Decoder : utf16Decoder;
            }
        }

        String result;
        if (bc != null)
        {
            if (!isStringUsingPowerSave)
            {
                logger.warning("Didn't finish in Latin-1");
            }
            bc.flip();
            result = bc.toString();

            if (result.length() > 16384)
            {
                result = result.substring(0, 16384);
            }
        }
        else
        {
            result = null;
        }
        return result;
    }

    @Override
    public byte[] decode(String incomingString)
    {
        byte[] result = null;
        try
        {
          if (incomingString.length() > 16384)
          {
            incomingString = incomingString.substring(0, 16384);
          }
          
          //Wrap the input with a CharBuffer
          CharBuffer inText = CharBuffer.wrap(incomingString);

          CharsetEncoder utf16Encoder = Charset.forName("UTF-16BE").newEncoder();
          utf16Encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

          utf16Encoder.replaceWith("?".getBytes("UTF-16BE"));
          CharsetEncoder latin1Encoder = Charset.forName("ISO-8859-1").newEncoder();
          latin1Encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
          latin1Encoder.replaceWith("?".getBytes("ISO-8859-1"));

          //Room for four bytes per character plus one pair of markers.
          int estimatedExtraSpaceUsed = utf16Marker.length + latin1Marker.length;
          // Capacity example: 10 characters gives 40 + 9 = 49 bytes.
          ByteBuffer bb = ByteBuffer.allocate(incomingString.length() * 4 + estimatedExtraSpaceUsed);
          bb.clear();
          boolean result2 = true;
          while (inText.hasRemaining())
          {
              //Begin optimisation for Latin-1 encoding.
              //Note that this is complicated by surrogate pairs which we want to keep together.

              //If we have a unicode code point which we can't encode in principle (regardless of the current encode position),
              //then that immediately takes us over to the utf-16 marker emitting phase.

              int latinEncodeChunkSize;
              for (latinEncodeChunkSize = 0; latinEncodeChunkSize < inText.remaining(); ++latinEncodeChunkSize)
              {
                  char utfChar = inText.charAt(latinEncodeChunkSize);
                  boolean charMightNotBeSupported = Character.getType(utfChar) == Character.SURROGATE;
                  // A surrogate is tested together with the char after it, so a pair is never
                  // split between the two encodings.
                  int charsUsedByAttempt = charMightNotBeSupported && ((inText.remaining() - latinEncodeChunkSize) > 1) ? 2 : 1;


                  // Tests the whole prefix from the current position, so the chunk ends just
                  // before the first character that Latin-1 cannot represent.
                  if (!latin1Encoder.canEncode(inText.subSequence(0, latinEncodeChunkSize + charsUsedByAttempt)))
                  {
                      break;
                  }
              }

              CoderResult latinResult = encodeChunk(latin1Encoder, inText, latinEncodeChunkSize, bb);
              if (latinResult != CoderResult.UNDERFLOW)
              {
                  logger.severe("Failed to Latin-1 encode: " + latinResult);
                  result2 = false;
                  break;
              }

              // Once all input is consumed the string ends in Latin-1 mode without a trailing
              // marker.
              if (!inText.hasRemaining())
              {
                  break;
              }


              //Emit the UTF-16 marker
              bb.put(utf16Marker);


              //Find out how long to stay in UTF-16 before switching back to Latin-1.
              int utf16EncodeChunkSize;
              // Starts at 1 so that at least the character Latin-1 rejected goes into UTF-16.
              for (utf16EncodeChunkSize = 1; utf16EncodeChunkSize < inText.remaining(); ++utf16EncodeChunkSize)
              {
                  //Stop once the following characters (up to one more than the marker length) can be encoded as Latin-1 again.
                  int numberOfCharsToTest = Math.min(maxMarkerLength + 1, inText.remaining() - utf16EncodeChunkSize);

                  if (latin1Encoder.canEncode(inText.subSequence(utf16EncodeChunkSize, utf16EncodeChunkSize + numberOfCharsToTest)))
                  {
                      break;
                  }
              }

              CoderResult utf16Result = encodeChunk(utf16Encoder, inText, utf16EncodeChunkSize, bb);
              if (utf16Result != CoderResult.UNDERFLOW)
              {
                  logger.severe("Failed to UTF-16 encode: " + utf16Result);
                  result2 = false;
                  break;
              }


              //Emit the Latin-1 marker
              bb.put(latin1Marker);
          }

          if (result2)
          {
              bb.flip();

              result = new byte[bb.limit()];

              bb.get(result);
          }
        }
        catch (IllegalStateException e)
        {
        } catch (NullPointerException e) {
          
        } catch (UnsupportedEncodingException e2){
          
        }
        
        return result;
    }
}
