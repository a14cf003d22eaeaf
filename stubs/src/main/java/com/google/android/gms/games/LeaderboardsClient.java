/*
 * Scores sit in one process-wide table from leaderboard id to player to best score, locked on
 * itself. Loads copy the scores under the lock and sort them outside it. timeSpan and collection
 * are ignored, unlike Play Games, which keeps scores per time span and collection.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Games' leaderboards (a game's server, not rebuilt). A leaderboard keeps each
 * player's best score; top scores come best first.
 */
public class LeaderboardsClient {
    private static final Map<String, Map<String, Long>> s_Boards = new HashMap<String, Map<String, Long>>();
    private final String m_Player;

    LeaderboardsClient(String player) {
        m_Player = player;
    }

    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer m_Scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            m_Scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return m_Scores;
        }
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (s_Boards) {
            if (!s_Boards.containsKey(leaderboardId)) {
                s_Boards.put(leaderboardId, new HashMap<String, Long>());
            }
            Map<String, Long> board = s_Boards.get(leaderboardId);
            Long best = board.get(m_Player);
            if (best == null || score > best) {
                board.put(m_Player, score);
            }
        }
    }

    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int timeSpan, int collection, int maxResults) {
        List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
        synchronized (s_Boards) {
            Map<String, Long> board = s_Boards.get(leaderboardId);
            if (board != null) {
                for (Long score : board.values()) {
                    scores.add(new LeaderboardScore(score));
                }
            }
        }
        scores.sort((a, b) -> Long.compare(b.getRawScore(), a.getRawScore()));
        scores = scores.subList(0, Math.min(maxResults, scores.size()));
        return Tasks.forResult(new AnnotatedData<LeaderboardScores>(new LeaderboardScores(new LeaderboardScoreBuffer(scores))));
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int timeSpan, int collection) {
        synchronized (s_Boards) {
            Map<String, Long> board = s_Boards.get(leaderboardId);
            Long best = board == null ? null : board.get(m_Player);
            return Tasks.forResult(new AnnotatedData<LeaderboardScore>(best == null ? null : new LeaderboardScore(best)));
        }
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboard_id", leaderboardId));
    }
}
