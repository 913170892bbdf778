package unnamed;

/**
 * Quote payload tying a PCR selection to its value bytes.
 */
class TpmQuoteData extends BitfieldMessage {
   TpmQuoteData(BitField selection, int length, byte[] data) {
      super(selection, length, data);
   }
}
