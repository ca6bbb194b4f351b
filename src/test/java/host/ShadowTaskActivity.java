package host;

import android.app.Activity;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The system's tasks: an activity runs in the launcher's task (1) unless it was started with
 * FLAG_ACTIVITY_MULTIPLE_TASK, which opens a task of its own.
 */
@Implements(Activity.class)
public class ShadowTaskActivity extends ShadowActivity {
  private static int lastTaskId = 1;
  @RealObject private Activity realActivity;
  private int taskId;

  @Implementation
  @Override
  protected int getTaskId() {
    if (taskId == 0) {
      Intent intent = realActivity.getIntent();
      boolean ownTask = intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) != 0;
      taskId = ownTask ? ++lastTaskId : 1;
    }
    return taskId;
  }
}
