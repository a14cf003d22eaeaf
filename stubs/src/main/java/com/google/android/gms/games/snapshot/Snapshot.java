package com.google.android.gms.games.snapshot;

/** Stand-in for an open Play Games saved game (a game's server, not rebuilt). */
public class Snapshot {
    private final String m_Name;
    private final SnapshotContents m_Contents;

    public Snapshot(String name, byte[] contents) {
        m_Name = name;
        m_Contents = new SnapshotContents(contents);
    }

    public String getName() {
        return m_Name;
    }

    public SnapshotContents getSnapshotContents() {
        return m_Contents;
    }
}
