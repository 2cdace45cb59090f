package flash.light.wedoonefr.analytics;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's Application. It makes each tracker once and hands the same one out after that.
 */
public class Analytics extends Application {

    public enum TrackerType {
        APP_TRACKER
    }

    private final Map<TrackerType, Tracker> trackers = new HashMap<>();

    public synchronized Tracker getTracker(TrackerType trackerType) {
        Tracker tracker = trackers.get(trackerType);
        if (tracker == null) {
            tracker = new Tracker();
            trackers.put(trackerType, tracker);
        }
        return tracker;
    }
}
