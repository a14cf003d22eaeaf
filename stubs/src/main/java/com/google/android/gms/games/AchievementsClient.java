/*
 * Clients for one player share one insertion-ordered map, guarded by the player table's lock. load
 * ignores forceReload. Incremental achievements stay revealed whatever their steps, unlike Play
 * Games, which unlocks them at their total.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Play Games' achievements (a game's server, not rebuilt). An achievement is known
 * once reported: unlockImmediate makes a standard one unlocked, setStepsImmediate an incremental
 * one with at least those steps.
 */
public class AchievementsClient {
    private static final Map<String, Map<String, Achievement>> s_Players = new HashMap<String, Map<String, Achievement>>();
    private final Map<String, Achievement> m_Achievements;

    AchievementsClient(String player) {
        synchronized (s_Players) {
            if (!s_Players.containsKey(player)) {
                s_Players.put(player, new LinkedHashMap<String, Achievement>());
            }
            m_Achievements = s_Players.get(player);
        }
    }

    public Task<Void> unlockImmediate(String id) {
        synchronized (s_Players) {
            m_Achievements.put(id, new Achievement(id, Achievement.TYPE_STANDARD, Achievement.STATE_UNLOCKED, 0));
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> setStepsImmediate(String id, int steps) {
        synchronized (s_Players) {
            Achievement old = m_Achievements.get(id);
            int best = old == null ? steps : Math.max(steps, old.getCurrentSteps());
            m_Achievements.put(id, new Achievement(id, Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, best));
            return Tasks.forResult(old == null || best > old.getCurrentSteps());
        }
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        synchronized (s_Players) {
            return Tasks.forResult(new AnnotatedData<AchievementBuffer>(new AchievementBuffer(new ArrayList<Achievement>(m_Achievements.values()))));
        }
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
