package com.google.android.gms.games.leaderboard;

/** Stand-in for a Play Games leaderboard score (a game's server, not rebuilt). */
public class LeaderboardScore {
    private final long m_RawScore;

    public LeaderboardScore(long rawScore) {
        m_RawScore = rawScore;
    }

    public long getRawScore() {
        return m_RawScore;
    }
}
