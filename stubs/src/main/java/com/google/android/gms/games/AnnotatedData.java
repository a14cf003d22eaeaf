package com.google.android.gms.games;

/** Stand-in for Play Games' result wrapper (a game's server, not rebuilt). */
public class AnnotatedData<T> {
    private final T m_Data;

    AnnotatedData(T data) {
        m_Data = data;
    }

    public T get() {
        return m_Data;
    }
}
