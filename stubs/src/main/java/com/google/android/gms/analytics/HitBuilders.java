/*
 * Builds Analytics hit maps; in this stub the keys are "t", "ec", "ea", "el" and "ev", while the
 * real builders prefix each with "&".
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Analytics hit builders (its server can't be had). */
public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("t", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> m_Hit = new HashMap<String, String>();

        public EventBuilder() {
            m_Hit.put("t", "event");
        }

        public EventBuilder setCategory(String category) {
            m_Hit.put("ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            m_Hit.put("ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            m_Hit.put("el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            m_Hit.put("ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(m_Hit);
        }
    }
}
