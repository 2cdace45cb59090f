package flash.light.wedoonefr.analytics;

import android.app.Application;

import com.google.android.gms.analytics.i;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's Application. It makes each tracker once and hands the same one out after that.
 */
public class Analytics extends Application {

    public enum TrackerType {
        APP_TRACKER
    }

    private final Map<TrackerType, i> trackers = new HashMap<>();

    public synchronized i getTracker(TrackerType trackerType) {
        i tracker = trackers.get(trackerType);
        if (tracker == null) {
            tracker = new i();
            trackers.put(trackerType, tracker);
        }
        return tracker;
    }
}
