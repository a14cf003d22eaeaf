package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Play Games' saved games (a game's server, not rebuilt). A snapshot is opened by
 * name, created empty when asked to, and commitAndClose stores its contents for the next open.
 * A snapshot stays open until it is committed or discarded, and can't be opened again till then.
 */
public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    private static final Map<String, byte[]> s_Saves = new HashMap<String, byte[]>();
    private static final Set<String> s_Open = new HashSet<String>();
    private final String m_Player;

    SnapshotsClient(String player) {
        m_Player = player;
    }

    public static class DataOrConflict<T> {
        private final T m_Data;

        DataOrConflict(T data) {
            m_Data = data;
        }

        public boolean isConflict() {
            return false;
        }

        public T getData() {
            return m_Data;
        }
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        String key = m_Player + "/" + name;
        synchronized (s_Saves) {
            if (!s_Saves.containsKey(key)) {
                if (!createIfNotFound) {
                    return Tasks.forException(new FileNotFoundException(name));
                }
                s_Saves.put(key, new byte[0]);
            }
            if (!s_Open.add(key)) {
                return Tasks.forException(new IllegalStateException(name + " is already open"));
            }
            return Tasks.forResult(new DataOrConflict<Snapshot>(new Snapshot(key, s_Saves.get(key))));
        }
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (s_Saves) {
            s_Saves.put(snapshot.getName(), snapshot.getSnapshotContents().readFully());
            s_Open.remove(snapshot.getName());
        }
        return Tasks.forResult(new SnapshotMetadata());
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        synchronized (s_Saves) {
            s_Open.remove(snapshot.getName());
        }
        return Tasks.forResult(null);
    }
}
