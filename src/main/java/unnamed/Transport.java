/*
 * Abstracts a connection that supplies input and output streams, reports availability and can be
 * disconnected.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public interface Transport {
   boolean isAvailable() throws ProtocolException2;

   void disconnect();

   InputStream getInputStream();

   OutputStream getOutputStream();

   String getName();

   String getLabel();
}
