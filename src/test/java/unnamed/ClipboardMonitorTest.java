package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardMonitorTest {
    @Test
    public void aClipboardChangeOnThePhoneIsSentToTheClient() throws Exception {
        SessionRig rig = SessionRig.connect();
        ClipboardManager clipboard = rig.app.getSystemService(ClipboardManager.class);
        InputStream in = rig.client.getInputStream();
        ByteArrayOutputStream received = new ByteArrayOutputStream();

        clipboard.setPrimaryClip(ClipData.newPlainText("copied", "copied on the phone"));
        byte[] text = "copied on the phone".getBytes(StandardCharsets.UTF_8);
        byte[] cutText = new byte[8 + text.length]; // ServerCutText: type 3, padding, length, text
        cutText[0] = 3;
        cutText[7] = (byte) text.length;
        System.arraycopy(text, 0, cutText, 8, text.length);
        rig.waitFor(() -> {
            try {
                while (in.available() > 0) {
                    received.write(in.read());
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return contains(received.toByteArray(), cutText);
        });
        rig.close();
    }

    static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
