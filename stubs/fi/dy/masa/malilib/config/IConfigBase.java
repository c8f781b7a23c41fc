// Stand-in for MaLiLib's fi.dy.masa.malilib.config.IConfigBase: a named config option.
package fi.dy.masa.malilib.config;

public interface IConfigBase {
    String getName();

    /** The label shown in config screens; may be null or blank, then the name is shown. */
    String getConfigGuiDisplayName();
}
