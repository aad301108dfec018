package gsn.game.zingplaynew;

import android.os.Bundle;

import com.evvito.voicevideo.VoiceVideo;
import com.zaltatia.baseframework.FrameworkActivity;
import com.zaltatia.tracker.GSNTracker;

/**
 * The start: the game's launcher activity, which ZPJNI reaches through instance.
 */
public class AppActivity extends FrameworkActivity {
    public static AppActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first, so code that runs inside onCreate already finds the instance.
        instance = this;
        // Before super, so FrameworkActivity's Facebook-source tracking finds the tracker ready.
        GSNTracker.initTracker(this);
        super.onCreate(savedInstanceState);
        // After super, so the activity is fully created before permission handling registers.
        VoiceVideo.initialize();
    }

    @Override
    protected void onDestroy() {
        // Undoes the initialize from onCreate, before the activity itself is torn down.
        VoiceVideo.shutdown();
        super.onDestroy();
    }
}
