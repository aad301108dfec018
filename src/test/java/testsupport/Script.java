package testsupport;

import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.shadows.ShadowLog;

/** What reached the game's script: the text the script engine's stand-in logged. */
public class Script {
    /**
     * Messages logged under the bridge's tag, in the order they were logged. Empty if nothing
     * reached the script.
     */
    public static List<String> calls() {
        return ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
