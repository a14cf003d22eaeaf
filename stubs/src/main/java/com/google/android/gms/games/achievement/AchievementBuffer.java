/*
 * Wraps a list so achievements can be counted and iterated.
 */
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

/** Stand-in for Play Games' achievement list (a game's server, not rebuilt). */
public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> m_Achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        m_Achievements = achievements;
    }

    public int getCount() {
        return m_Achievements.size();
    }

    @Override
    public Iterator<Achievement> iterator() {
        return m_Achievements.iterator();
    }

    public void release() {
    }
}
