package com.google.android.gms.games.snapshot;

/** Stand-in for a saved game's metadata change (a game's server, not rebuilt). */
public class SnapshotMetadataChange {
    private SnapshotMetadataChange() {
    }

    public static final class Builder {
        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
