/* Stand-in for the analytics SDK (obfuscated name kept): records what preInit and init are given. */
package bs;

import android.app.Application;

import ds.f_2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class b_2 {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static f_2 b = new f_2();
    /** One line a call: "preInit appKey channel" or "init appKey channel deviceType pushSecret". */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void preInit(Application application, String appKey, String channel) {
        calls.add("preInit " + appKey + " " + channel);
    }

    public static void init(Application application, String appKey, String channel, int deviceType, String pushSecret) {
        calls.add("init " + appKey + " " + channel + " " + deviceType + " " + pushSecret);
    }
}
