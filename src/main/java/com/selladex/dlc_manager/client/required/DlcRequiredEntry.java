package com.selladex.dlc_manager.client.required;

import com.selladex.dlc_manager.core.DlcDcConfigIO;
import com.selladex.dlc_manager.client.download.DlcDownloadCandidate;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One file a DLC root requires, declared by {@code <root>/required/<baseName>.dc} (see
 * {@link DlcRequiredLoader} for the keys). The downloaded file is kept beside its config in that
 * required folder and copied from there into the targets. A Java bean because callers use both
 * forms ({@code entry.baseName} and {@code entry.getBaseName()}, {@code entry.resolvedFileName = x}
 * and {@code entry.setResolvedFileName(x)}).
 */
public class DlcRequiredEntry implements DlcDownloadCandidate.Source {
    private final Path configPath;
    private final Path requiredDir;
    private final String baseName;
    private String identifier;
    private String name;
    /**
     * Empty maps rather than null, so localize and getTips start with a map.
     */
    private Map<String, String> displayNames = Map.of();
    private Map<String, String> tips = Map.of();
    private String requiredFileName;
    private String resolvedFileName;
    private boolean inList = true;
    private boolean hidden;
    private boolean userRemoved;
    private List<String> dependencyIds = List.of();
    private final List<DlcRequiredEntry> dependencies = new ArrayList<>();
    /**
     * Starts empty, so an entry the loader gives no targets only keeps its file.
     */
    private List<Path> appliedTargets = List.of();
    /**
     * Null when the config omits the key, unlike DlcRemoteEntry, which stores empty strings.
     */
    private String curseforgeProjectId;
    private String curseforgeFileId;
    private String modrinthProjectId;
    private String modrinthVersionId;
    private List<String> directUrls = List.of();

    public DlcRequiredEntry(Path configPath, Path requiredDir, String baseName) {
        this.configPath = configPath;
        this.requiredDir = requiredDir;
        this.baseName = baseName;
    }

    public Path getConfigPath() { return configPath; }

    /** The folder holding the configs and the downloaded files, {@code <root>/required}. */
    public Path getRequiredDir() { return requiredDir; }

    /** The config's name without {@code .dc}; a downloaded file without a declared name is found as {@code baseName.*}. */
    public String getBaseName() { return baseName; }

    public String getIdentifier() { return identifier; }

    public void setIdentifier(String identifier) { this.identifier = identifier; }

    public void setName(String name) { this.name = name; }

    public void setDisplayNames(Map<String, String> displayNames) { this.displayNames = displayNames; }

    /** Tooltips by language code, never null. */
    public Map<String, String> getTips() { return tips; }

    public void setTips(Map<String, String> tips) { this.tips = tips; }

    /** The file name the config declares (or that was written back after a download), or null. */
    public String getRequiredFileName() { return requiredFileName; }

    public void setRequiredFileName(String requiredFileName) { this.requiredFileName = requiredFileName; }

    /** The name the screens settled on for this session; the declared name until then. */
    public String getResolvedFileName() { return resolvedFileName; }

    public void setResolvedFileName(String resolvedFileName) { this.resolvedFileName = resolvedFileName; }

    public boolean isInList() { return inList; }

    public void setInList(boolean inList) { this.inList = inList; }

    /** Hidden entries are installed only as dependencies of the listed ones. */
    public boolean isHidden() { return hidden; }

    public void setHidden(boolean hidden) { this.hidden = hidden; }

    /** The user uninstalled it in the required manager, so the prompt leaves it out. */
    public boolean isUserRemoved() { return userRemoved; }

    public void setUserRemoved(boolean userRemoved) { this.userRemoved = userRemoved; }

    public List<String> getDependencyIds() { return dependencyIds; }

    public void setDependencyIds(List<String> dependencyIds) { this.dependencyIds = dependencyIds; }

    /** The required entries named by {@link #getDependencyIds()} that were found, linked by the loader. */
    public List<DlcRequiredEntry> getDependencies() { return dependencies; }

    public void setAppliedTargets(List<Path> appliedTargets) { this.appliedTargets = appliedTargets; }

    @Override
    public String getCurseforgeProjectId() { return curseforgeProjectId; }

    public void setCurseforgeProjectId(String curseforgeProjectId) { this.curseforgeProjectId = curseforgeProjectId; }

    @Override
    public String getCurseforgeFileId() { return curseforgeFileId; }

    public void setCurseforgeFileId(String curseforgeFileId) { this.curseforgeFileId = curseforgeFileId; }

    @Override
    public String getModrinthProjectId() { return modrinthProjectId; }

    public void setModrinthProjectId(String modrinthProjectId) { this.modrinthProjectId = modrinthProjectId; }

    @Override
    public String getModrinthVersionId() { return modrinthVersionId; }

    public void setModrinthVersionId(String modrinthVersionId) { this.modrinthVersionId = modrinthVersionId; }

    @Override
    public List<String> getDirectUrls() { return directUrls; }

    public void setDirectUrls(List<String> directUrls) { this.directUrls = directUrls; }

    /** The name in the game's language, then English, then the declared name, then the identifier. */
    public String resolveDisplayName() {
        String localized = DlcDcConfigIO.localize(displayNames, CrossPlatformRuntime.languageCode());
        if (localized != null && !localized.isBlank()) {
            return localized;
        }
        // The last fallback is the identifier, which the loader sets to the base name when none is
        // declared.
        return name != null && !name.isBlank() ? name : identifier;
    }

    /** Where a file of that name sits in the required folder; null for no name or one that leaves the folder. */
    public Path resolveRequiredPath(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return null;
        }
        try {
            // normalize folds .. segments, so ../x.jar ends up outside the folder and its parent
            // no longer matches. A name with a subfolder such as a/b.jar fails the same test
            // because its parent is required/a.
            Path path = requiredDir.resolve(fileName).normalize();
            return requiredDir.normalize().equals(path.getParent()) ? path : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /** Absolute targets: folders the file is copied into, or {@code .jar}/{@code .zip} paths that are the copy. */
    public List<Path> resolveAppliedTargets() { return appliedTargets; }
}
