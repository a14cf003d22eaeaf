/*
 * Checks the analytics plugin by reading the hit it logs under the "Analytics" tag. Screen views
 * and events must log the expected fields, while malformed events log nothing and report an error.
 */
package com.alsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AnalyticsTest extends GameTest {
    /**
     * Clears the log first, so the result is the first hit made by this command, or null when none
     * was logged.
     */
    private String hit(String command, String text) {
        ShadowLog.clear();
        command(command, text, 0);
        return ShadowLog.getLogsForTag("Analytics").isEmpty() ? null : ShadowLog.getLogsForTag("Analytics").get(0).msg;
    }

    @Test
    public void trackPageSendsAScreenView() {
        assertEquals("hit {cd=Menu, t=screenview, tid=UA-00000000-1}", hit("analytics_track_page", "Menu"));
    }

    @Test
    public void trackEventSendsItsValues() {
        assertEquals("hit {cd=null, ea=shoot, ec=game, el=pistol, ev=5, t=event, tid=UA-00000000-1}",
                hit("analytics_track_event", "{\"category\":\"game\",\"action\":\"shoot\",\"label\":\"pistol\",\"value\":5}"));
        // With no label or value, the hit has an empty label and value 0.
        assertEquals("hit {cd=null, ea=jump, ec=game, el=, ev=0, t=event, tid=UA-00000000-1}",
                hit("analytics_track_event", "{\"category\":\"game\",\"action\":\"jump\"}"));
    }

    @Test
    public void badEventsAreLoggedAndNotSent() {
        // An event without a category, or a JSON array instead of an object, sends no hit.
        assertEquals(null, hit("analytics_track_event", "{\"action\":\"jump\"}"));
        assertEquals(null, hit("analytics_track_event", "[\"game\"]"));
        // Each of the two bad events logs one error from the plugin.
        assertEquals(2, calls.stream().filter(call -> call.startsWith("LogError[AnalyticsPlugin(")).count());
    }
}
