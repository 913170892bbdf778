package unnamed;

/**
 * Only setBytes carries data, passing raw bytes to the reader. Every typed write is a no-op.
 */
public class ByteValueHolder implements ValueWriter {
   private BufferWriter reader;

   public void setBytes(byte[] bytes) {
      this.reader.write(bytes);
   }

   @Override
   public void write(int id) {
   }

   @Override
   public void writeAt(int id, int value) {
   }

   @Override
   public void write(int id, short value) {
   }

   @Override
   public void write(int id, int value) {
   }

   @Override
   public void write(int id, long value) {
   }

   @Override
   public void write(int id, byte value) {
   }

   @Override
   public void write(int id, int first, int second) {
   }

   @Override
   public void write(int id, String value) {
   }

   @Override
   public void write(int id, boolean value) {
   }

   @Override
   public void write(int id, byte[] value) {
   }

   @Override
   public void write(int id, double value) {
   }

   @Override
   public void write(int id, float value) {
   }
}
