package com.google.android.gms.games.leaderboard;

import java.util.List;

/** Stand-in for Play Games' score list (a game's server, not rebuilt). */
public class LeaderboardScoreBuffer {
    private final List<LeaderboardScore> m_Scores;

    public LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
        m_Scores = scores;
    }

    public LeaderboardScore get(int index) {
        return m_Scores.get(index);
    }

    public void release() {
    }
}
