package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContextInformationReporterTest {
    @Test
    public void aForegroundActivityChangeIsReportedAsContextInformation() throws Exception {
        SessionRig rig = SessionRig.connect();
        List<WindowInfo> reported = new CopyOnWriteArrayList<>();
        rig.session().getListenerRegistry().addListener((windows, flags) -> reported.addAll(windows));

        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = maps;
        shadowOf(rig.app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        rig.waitFor(() -> !reported.isEmpty());

        WindowInfo window = reported.get(0);
        assertEquals(maps, window.getComponent());
        assertEquals(new ScreenStateMonitor(rig.app).getBounds(), window.getBounds());
        rig.close();
    }
}
