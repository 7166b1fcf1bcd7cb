/*
 * Client-side copy of the driver roster, holding player names with their team keys. It is replaced
 * wholesale on update and queried for sorted name lists and per-player team lookups.
 */
package com.welberio.formula_mc.client;

import java.util.List;

public final class ClientDriverRosterState {
    public record Entry(String playerName, String teamKey) {
        public Entry {
            // Nulls become empty strings, so the queries below can call isEmpty and
            // equalsIgnoreCase without null checks; an empty team key means no team.
            playerName = playerName == null ? "" : playerName;
            teamKey = teamKey == null ? "" : teamKey;
        }
    }

    private static List<Entry> entries = List.of();

    public static void update(List<Entry> newEntries) {
        // Stores an unmodifiable copy, so later changes to the caller's list are not seen.
        // List.copyOf throws on a null list or on null elements.
        entries = List.copyOf(newEntries);
    }

    public static List<Entry> entries() {
        return entries;
    }

    public static List<String> onlinePlayerNames() {
        return entries.stream()
                .map(Entry::playerName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public static List<String> assignedDriverNames() {
        return entries.stream()
                .filter(entry -> !entry.teamKey().isEmpty())
                .map(Entry::playerName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public static String teamKeyFor(String playerName) {
        for (Entry entry : entries) {
            // Matches case-insensitively and returns the first match, or an empty string if there
            // is none.
            if (entry.playerName().equalsIgnoreCase(playerName)) {
                return entry.teamKey();
            }
        }
        return "";
    }

    public static void clear() {
        entries = List.of();
    }

    private ClientDriverRosterState() {
    }
}
