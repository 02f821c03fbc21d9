// Stand-in for the Crosswalk web runtime's extension: it keeps every extension created and what each
// posts, so that the host (the start, the tests) can hand page messages to onMessage and read replies.
package org.xwalk.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class XWalkExtension {
    public static final List<XWalkExtension> created = Collections.synchronizedList(new ArrayList<XWalkExtension>());

    public final String name;
    public final String jsapi;
    public final List<String> posted = Collections.synchronizedList(new ArrayList<String>());

    public XWalkExtension(String name, String jsapi) {
        this.name = name;
        this.jsapi = jsapi;
        created.add(this);
    }

    public abstract void onMessage(int instanceID, String message);

    public abstract String onSyncMessage(int instanceID, String message);

    public void postMessage(int instanceID, String message) {
        // This stub only records the message and ignores instanceID, whereas Crosswalk delivers it
        // to that page instance.
        posted.add(message);
    }
}
