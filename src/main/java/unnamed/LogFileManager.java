/*
 * Routes root-logger output at INFO and above into one file and replaces any earlier file handler;
 * closeLog detaches and closes that handler. Both methods lock the class, so an open and a close
 * never interleave.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFileManager {
    /** Logging will be sent here. */
    private static FileHandler fileHandler = null;

    private static LogFormatter formatter = null;

    public static synchronized void closeLog() {
        if (fileHandler != null) {
            Logger.getLogger("").removeHandler(fileHandler);
            fileHandler.close();
            fileHandler = null;
        }
        formatter = null;
    }

    public static synchronized void openLog(String fileNamePrefix) {
        // Closing first ensures a reopen never leaves two file handlers on the root logger.
        closeLog();
        try {
            File file = new File(fileNamePrefix);
            long size = file.length();
            // A file of up to 524288 bytes is appended to, while a larger one is truncated. A
            // missing file has length 0, so it is appended to, which means it is created. For
            // example, a 600000-byte file starts over.
            boolean append = size <= 524288L;
            fileHandler = new FileHandler(fileNamePrefix, append);
            formatter = new LogFormatter();
            fileHandler.setFormatter(formatter);
            fileHandler.setLevel(Level.INFO);
            Logger.getLogger("").addHandler(fileHandler);
        } catch (IOException e) {
            // On failure no handler is attached and the error goes to a logger instead of the
            // file.
            Logger.getLogger("com.lantarex.serversdk").log(Level.SEVERE, "Failed to open file for logging", e);
        }
    }
}
