/*
 * Holds one achievement's id, type, state and step count, fixed at construction.
 */
package com.google.android.gms.games.achievement;

/** Stand-in for a Play Games achievement (a game's server, not rebuilt). */
public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String m_Id;
    private final int m_Type;
    private final int m_State;
    private final int m_Steps;

    public Achievement(String id, int type, int state, int steps) {
        m_Id = id;
        m_Type = type;
        m_State = state;
        m_Steps = steps;
    }

    public String getAchievementId() {
        return m_Id;
    }

    public int getType() {
        return m_Type;
    }

    public int getState() {
        return m_State;
    }

    public int getCurrentSteps() {
        return m_Steps;
    }
}
