// The start: runs DebugTool under Robolectric, the stand-in for the phone, with the other
// stand-ins in stubs/. Robolectric builds its sandbox only under its JUnit runner, so this runs
// as a test that is selected by name (see the README); a plain test run does not pick it up.
package stubs;

import android.widget.EditText;
import android.widget.TextView;
import com.android.debugtool.DebugTool;
import com.android.debugtool.R;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out;
        ActivityController<DebugTool> controller = Robolectric.buildActivity(DebugTool.class).setup();
        DebugTool activity = controller.get();
        TextView status = activity.findViewById(R.id.status_id);
        TextView button = activity.findViewById(R.id.enable);
        idleUntil(() -> status.getText().toString().equals(activity.getString(R.string.debug_tool_status_read_text)));
        System.out.println("== Screen\nbutton: " + button.getText());
        int[] fields = {R.id.debugmethod_id, R.id.kitlip_id, R.id.kitlnetmask_id,
                R.id.driverflag_id, R.id.localzone_id, R.id.debugflags_id, R.id.pwsavdisable_id,
                R.id.blflags_id, R.id.radioflags_id, R.id.driverdisable_id};
        for (int id : fields) {
            EditText field = activity.findViewById(id);
            System.out.println(field.getHint() + ": " + field.getText()
                    + (field.isEnabled() ? " (enabled)" : " (disabled)"));
        }
        System.out.println("status: " + status.getText() + "\n== Leaving the screen");
        controller.pause().stop();
        idleUntil(() -> button.getText().toString().equals(activity.getString(R.string.enable)));
        System.out.println("button: " + button.getText());
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
