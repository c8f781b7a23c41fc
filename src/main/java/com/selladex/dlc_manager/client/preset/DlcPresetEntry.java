package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.core.DlcDcConfigIO;
import java.util.List;
import java.util.Map;

/**
 * One preset, read from one {@code <dlcRoot>/preset/<file>.dc} (see DlcPresetRuntimeState). A Java
 * bean because callers use both the property form ({@code entry.id}) and the getter form
 * ({@code entry.getId()}). {@code enable} and {@code conflicts} hold item identifiers or preset
 * references; the status is the one last synced (on Apply), not the live one.
 */
public class DlcPresetEntry {
    private final String id;
    private final String fileName;
    private final String name;
    private final boolean alarm;
    private final List<String> enable;
    private final List<String> conflicts;
    private final Map<String, String> displayNames;
    private final Map<String, String> tips;
    /**
     * OFF until a reload or a sync sets the stored status.
     */
    private DlcPresetStatus status = DlcPresetStatus.OFF;

    public DlcPresetEntry(String id, String fileName, String name, boolean alarm, List<String> enable, List<String> conflicts,
                          Map<String, String> displayNames, Map<String, String> tips) {
        this.id = id;
        this.fileName = fileName;
        this.name = name;
        this.alarm = alarm;
        // The lists and maps are kept as passed in, without a copy.
        this.enable = enable;
        this.conflicts = conflicts;
        this.displayNames = displayNames;
        this.tips = tips;
    }

    public String getId() { return id; }

    /** The preset file's name without its .dc extension; references may name a preset by it. */
    public String getFileName() { return fileName; }

    /** Enabling needs the warning dialog; the tip is the warning text. */
    public boolean isAlarm() { return alarm; }

    public List<String> getEnable() { return enable; }

    public List<String> getConflicts() { return conflicts; }

    public DlcPresetStatus getStatus() { return status; }

    public void setStatus(DlcPresetStatus status) { this.status = status; }

    public String resolveDisplayName(String lang) {
        String text = DlcDcConfigIO.localize(displayNames, lang);
        // A missing or blank localized name falls back to name, which the reader defaults to the
        // file's base name.
        return text == null || text.isBlank() ? name : text;
    }

    public String resolveTip(String lang) {
        // No fallback: the tip may be null when no language matches.
        return DlcDcConfigIO.localize(tips, lang);
    }
}
