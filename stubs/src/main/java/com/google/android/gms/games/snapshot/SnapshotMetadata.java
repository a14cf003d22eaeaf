package com.google.android.gms.games.snapshot;

/** Stand-in for a saved game's metadata (a game's server, not rebuilt). */
public class SnapshotMetadata {
}
