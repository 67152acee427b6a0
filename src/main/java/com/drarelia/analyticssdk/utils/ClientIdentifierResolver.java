package com.drarelia.analyticssdk.utils;

/**
 * Picks the client identifier from candidates read in order of preference.
 */
public final class ClientIdentifierResolver {

    /** One identifier source, read only when its turn comes. */
    public interface Candidate {
        String get();
    }

    private ClientIdentifierResolver() {
    }

    /** The first valid candidate, trimmed, or "" when none is; a candidate that throws is passed over. */
    public static String resolve(Candidate... candidates) {
        if (candidates == null) return "";
        for (Candidate candidate : candidates) {
            try {
                String value = candidate == null ? null : candidate.get();
                if (isValid(value)) return value.trim();
            } catch (Throwable ignored) {
            }
        }
        return "";
    }

    /** Refuses null, blank and placeholder ids: all zeros (separators aside), "null" and "unknown". */
    public static boolean isValid(String value) {
        if (value == null) return false;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return false;
        if ("null".equalsIgnoreCase(trimmed) || "unknown".equalsIgnoreCase(trimmed)) return false;
        return !trimmed.replaceAll("[-:\\s]", "").matches("0*");
    }
}
