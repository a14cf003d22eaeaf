package com.google.android.gms.games.snapshot;

/** Stand-in for a saved game's contents (a game's server, not rebuilt). */
public class SnapshotContents {
    private byte[] m_Bytes;

    SnapshotContents(byte[] bytes) {
        m_Bytes = bytes.clone();
    }

    public boolean writeBytes(byte[] content) {
        m_Bytes = content.clone();
        return true;
    }

    public byte[] readFully() {
        return m_Bytes.clone();
    }
}
