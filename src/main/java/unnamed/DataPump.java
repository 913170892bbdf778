package unnamed;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Thread that runs a data pump and logs an IOException ending it
 */
abstract class DataPump extends VncThread {
	DataPump(ServerThread handle) {
		super(handle);
	}
	
	@Override
	protected void execute() throws ProtocolException2 {
		// An IOException is treated as a normal end of the pump and only logged;
		// ProtocolException2 propagates.
		try {
			pumpData();
		} catch (IOException e) {
			log.info("Data pump, " + this.getClass().getName() + ", caught IOException");
		}
	}
	
	abstract void pumpData() throws IOException, ProtocolException2;
	
	private static final Logger log = Logger.getLogger("com.lantarex.serversdk");
}
