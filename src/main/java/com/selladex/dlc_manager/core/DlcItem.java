package com.selladex.dlc_manager.core;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * One DLC found by {@link DlcScanner}: a file or folder under a DLC root plus what its
 * {@code <name>.dc} sidecar says about it. A Java bean because callers use both the property form
 * ({@code item.isEnabled = x}) and the setter form ({@code item.setEnabled(x)}).
 */
public class DlcItem {
    /**
     * Id, type and source path are fixed at construction; every other field can be changed through
     * its setter.
     */
    private final String id;
    private final DlcType type;
    private final Path sourcePath;
    /**
     * Null until set; the scanner fills it from the sidecar identifier or the base name.
     */
    private String identifier;
    private String name;
    /**
     * Set by the scanner to whether every target path exists; an item with no targets reads as
     * off.
     */
    private boolean enabled;
    private boolean dirty;
    private boolean hidden;
    private boolean alarm;
    /**
     * Defaults to allowed, matching the scanner's default when the sidecar leaves the key out.
     */
    private boolean allowEnableByAll = true;
    private String redirectUrl;
    /**
     * Collections start as empty immutable lists and maps rather than null; the setters keep the
     * given object itself.
     */
    private Map<String, String> displayNames = Map.of();
    private Map<String, String> tooltips = Map.of();
    private List<String> dependencies = List.of();
    private List<String> conflicts = List.of();
    private List<Path> targetPaths = List.of();
    /**
     * Stays empty unless the scan asked for applied targets, so empty alone does not mean no
     * target is on disk.
     */
    private List<Path> appliedTargets = List.of();

    public DlcItem(String id, DlcType type, Path sourcePath) {
        this.id = id;
        this.type = type;
        this.sourcePath = sourcePath;
    }

    /** Key of the item in the state file and the session state: its source path, game-dir relative. */
    public String getId() { return id; }

    public DlcType getType() { return type; }

    public Path getSourcePath() { return sourcePath; }

    /** Logical id that dependencies, conflicts and presets refer to. */
    public String getIdentifier() { return identifier; }

    public void setIdentifier(String identifier) { this.identifier = identifier; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** Drawing hint only: the manager marks rows whose toggle is not applied yet. */
    public boolean isDirty() { return dirty; }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    public boolean isHidden() { return hidden; }

    public void setHidden(boolean hidden) { this.hidden = hidden; }

    /** Enabling needs the warning dialog; the tooltip is the warning text. */
    public boolean isAlarm() { return alarm; }

    public void setAlarm(boolean alarm) { this.alarm = alarm; }

    /** Whether "enable all" and folder toggles may switch this item on. */
    public boolean isAllowEnableByAll() { return allowEnableByAll; }

    public void setAllowEnableByAll(boolean allowEnableByAll) { this.allowEnableByAll = allowEnableByAll; }

    public String getRedirectUrl() { return redirectUrl; }

    public void setRedirectUrl(String redirectUrl) { this.redirectUrl = redirectUrl; }

    /** Names by language code, e.g. en_us. */
    public Map<String, String> getDisplayNames() { return displayNames; }

    public void setDisplayNames(Map<String, String> displayNames) { this.displayNames = displayNames; }

    /** Tooltips by language code, never null. */
    public Map<String, String> getTooltips() { return tooltips; }

    public void setTooltips(Map<String, String> tooltips) { this.tooltips = tooltips; }

    public List<String> getDependencies() { return dependencies; }

    public void setDependencies(List<String> dependencies) { this.dependencies = dependencies; }

    public List<String> getConflicts() { return conflicts; }

    public void setConflicts(List<String> conflicts) { this.conflicts = conflicts; }

    /** Where applying puts the item: one path per target folder, absolute. */
    public List<Path> getTargetPaths() { return targetPaths; }

    public void setTargetPaths(List<Path> targetPaths) { this.targetPaths = targetPaths; }

    /** The targets found on disk by a scan that asked for them. */
    public List<Path> getAppliedTargets() { return appliedTargets; }

    public void setAppliedTargets(List<Path> appliedTargets) { this.appliedTargets = appliedTargets; }
}
