package com.mobile.bizo.common;

/**
 * Maps a progress bar position (0..maxProgress) to a value and back.
 */
public interface IProgressValueConverter<T> {

    T progressToValue(int progress, int maxProgress);

    int valueToProgress(T value, int maxProgress);
}
