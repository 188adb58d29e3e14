/* Stand-in for the analytics SDK (obfuscated name kept): records the pages resumed and paused. */
package ur;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class c_2 {
    /** One line a call: "onResume ClassName" or "onPause ClassName". */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void onResume(Context context) {
        calls.add("onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        calls.add("onPause " + context.getClass().getSimpleName());
    }
}
