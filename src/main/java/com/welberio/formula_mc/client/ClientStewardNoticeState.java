/*
 * Holds steward notices for the HUD: one timed notice set by show, and persistent notices keyed by
 * title that setPersistent adds or removes. While the timed notice is live the getters return it;
 * once it expires they return the most recently set persistent notice. shouldRender is true while
 * either exists.
 */
package com.welberio.formula_mc.client;

import java.util.LinkedHashMap;

import net.minecraft.client.Minecraft;

public final class ClientStewardNoticeState {
    /**
     * Keeps insertion order, so the last entry is the newest notice.
     */
    private static final LinkedHashMap<String, Notice> PERSISTENT_NOTICES = new LinkedHashMap<>();

    private static String titleKey = "";
    private static String subtitleKey = "";
    private static int accentColor = 0xFFFFFFFF;
    private static long visibleUntilGameTime = Long.MIN_VALUE / 2;

    public static void show(String newTitleKey, String newSubtitleKey, int newAccentColor, long durationTicks) {
        Minecraft minecraft = Minecraft.m_91087_();
        long now = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
        titleKey = newTitleKey == null ? "" : newTitleKey;
        subtitleKey = newSubtitleKey == null ? "" : newSubtitleKey;
        accentColor = newAccentColor;
        // Lasts at least one tick: a duration of 0 still shows until now + 1.
        visibleUntilGameTime = now + Math.max(1L, durationTicks);
    }

    public static void setPersistent(String newTitleKey, String newSubtitleKey, int newAccentColor, boolean visible) {
        String key = newTitleKey == null ? "" : newTitleKey;
        if (key.isEmpty()) {
            return;
        }

        // Removing before putting moves an updated notice to the end, because re-putting an
        // existing key keeps its old position; visible false only removes it. A null or empty
        // title is ignored.
        PERSISTENT_NOTICES.remove(key);
        if (visible) {
            PERSISTENT_NOTICES.put(key, new Notice(key, newSubtitleKey == null ? "" : newSubtitleKey, newAccentColor));
        }
    }

    public static boolean shouldRender(Minecraft minecraft) {
        return minecraft.f_91073_ != null && (!currentTemporaryExpired(minecraft) || latestPersistentNotice() != null);
    }

    public static String titleKey() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Each getter makes the same choice, so within one tick the title, subtitle and color come
        // from the same notice.
        Notice persistent = currentTemporaryExpired(minecraft) ? latestPersistentNotice() : null;
        return persistent == null ? titleKey : persistent.titleKey();
    }

    public static String subtitleKey() {
        Minecraft minecraft = Minecraft.m_91087_();
        Notice persistent = currentTemporaryExpired(minecraft) ? latestPersistentNotice() : null;
        return persistent == null ? subtitleKey : persistent.subtitleKey();
    }

    public static int accentColor() {
        Minecraft minecraft = Minecraft.m_91087_();
        Notice persistent = currentTemporaryExpired(minecraft) ? latestPersistentNotice() : null;
        return persistent == null ? accentColor : persistent.accentColor();
    }

    public static void clear() {
        PERSISTENT_NOTICES.clear();
        titleKey = "";
        subtitleKey = "";
        accentColor = 0xFFFFFFFF;
        visibleUntilGameTime = Long.MIN_VALUE / 2;
    }

    private static boolean currentTemporaryExpired(Minecraft minecraft) {
        // An empty title counts as expired, as does a missing f_91073_; the notice is still live
        // at exactly the expiry tick.
        return minecraft.f_91073_ == null
                || titleKey.isEmpty()
                || minecraft.f_91073_.m_46467_() > visibleUntilGameTime;
    }

    private static Notice latestPersistentNotice() {
        // Walks to the last value; null when no persistent notice exists.
        Notice latest = null;
        for (Notice notice : PERSISTENT_NOTICES.values()) {
            latest = notice;
        }
        return latest;
    }

    private record Notice(String titleKey, String subtitleKey, int accentColor) {
    }

    private ClientStewardNoticeState() {
    }
}
