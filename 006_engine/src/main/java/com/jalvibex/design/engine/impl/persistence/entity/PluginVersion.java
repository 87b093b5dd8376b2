/*
 * Parses and orders plugin version strings made of up to three dot-separated non-negative
 * integers. parse trims and splits the text, leaves absent parts at zero, and keeps the original
 * string for toString. compareTo orders by major, then minor, then patch.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;

/**
 * Plugin version of the form major[.minor[.patch]], ordered by its numbers. Missing parts count as
 * 0; the text is kept as given.
 */
public class PluginVersion implements Comparable<PluginVersion> {

    protected final int major;
    protected final int minor;
    protected final int patch;
    protected final String text;

    protected PluginVersion(String text, int major, int minor, int patch) {
        this.text = text;
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public static PluginVersion parse(String version) {
        String[] parts = version.trim().split("\\.");
        if (parts.length > 3) {
            throw new FlowableIllegalArgumentException("Invalid plugin version " + version);
        }
        // Java zero-fills new int arrays, which is how absent parts count as 0: "2" becomes 2.0.0.
        int[] numbers = new int[3];
        try {
            for (int i = 0; i < parts.length; i++) {
                numbers[i] = Integer.parseInt(parts[i]);
                // parseInt accepts a leading minus, so "-1" would parse. Throwing
                // NumberFormatException here sends it to the same invalid-version error as
                // non-numeric text.
                if (numbers[i] < 0) {
                    throw new NumberFormatException(parts[i]);
                }
            }
        } catch (NumberFormatException e) {
            throw new FlowableIllegalArgumentException("Invalid plugin version " + version, e);
        }
        // The untrimmed input is kept as the text, so " 1.0 " prints with its spaces but compares
        // as 1.0.0.
        return new PluginVersion(version, numbers[0], numbers[1], numbers[2]);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    @Override
    public int compareTo(PluginVersion other) {
        // Example: 1.2 against 1.10 has equal majors, then minor 2 < 10, so the result is
        // negative. "1.0" and "1.0.0" compare as 0, though equals is not overridden.
        int result = Integer.compare(major, other.major);
        if (result == 0) {
            result = Integer.compare(minor, other.minor);
        }
        return result != 0 ? result : Integer.compare(patch, other.patch);
    }

    @Override
    public String toString() {
        return text;
    }
}
