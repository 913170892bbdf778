package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ViewportTrackerTest {
    @Test
    public void rotationReachesTheCallbackAndTheLockHoldsWhileConnected() throws Exception {
        SessionRig rig = SessionRig.connect();
        WindowManager windowManager = rig.app.getSystemService(WindowManager.class);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        Display display = windowManager.getDefaultDisplay();
        List<Rect> rects = new CopyOnWriteArrayList<>();
        rig.session().getRectHolder().setListener(new RectCallback() {
            public void onUpdate(PixelFormat3 config) {
            }

            public void onRect(Rect rect) {
                rects.add(rect);
            }
        });
        rig.waitFor(() -> !rects.isEmpty() && !rects.get(rects.size() - 1).isEmpty());
        Rect upright = rects.get(rects.size() - 1);

        shadowOf(display).setRotation(Surface.ROTATION_90);
        rig.waitFor(() -> rects.size() > 1 && rects.get(rects.size() - 1).width() == upright.height());
        assertEquals(upright.width(), rects.get(rects.size() - 1).height());

        rig.session().getLimiter().setLimit(0); // as the service does once the client is connected
        rig.waitFor(() -> windows.getViews().size() == 1);
        View overlay = windows.getViews().get(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ((WindowManager.LayoutParams) overlay.getLayoutParams()).screenOrientation);

        rig.session().getLimiter().setLimit(-1);
        rig.waitFor(() -> windows.getViews().isEmpty());
        rig.close();
    }

    @Test
    public void eachLockAllowsActivitiesOfItsOwnOrientation() {
        assertTrue(LockMode.ENABLED_LANDSCAPE.allowsOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        assertFalse(LockMode.ENABLED_LANDSCAPE.allowsOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        assertTrue(LockMode.ENABLED_PORTRAIT.allowsOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        assertFalse(LockMode.ENABLED_PORTRAIT.allowsOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
    }
}
