package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FramebufferThreadTest {
    @Test
    public void sessionCapturesFramesOfTheDisplaySizeFromTheRcs() throws Exception {
        SessionRig rig = SessionRig.connect();
        Point display = new Point();
        rig.app.getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(display);
        int grabs = rig.rcs.grabs;
        rig.waitFor(() -> rig.rcs.grabs > grabs + 2);

        Rect framebuffer = new Rect();
        rig.server.nativeBridge.getFrameBufferSize(framebuffer);
        assertEquals(new Rect(0, 0, display.x, display.y), framebuffer);
        assertEquals(1, rig.rcs.framebuffersOpened);
        assertTrue(rig.server.getDescriptor().getFileDescriptor().valid());
        rig.close();
    }
}
