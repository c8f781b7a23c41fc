// Stand-in for MaLiLib's fi.dy.masa.malilib.config.IConfigValue: a config edited as text.
package fi.dy.masa.malilib.config;

public interface IConfigValue extends IConfigBase, IConfigResettable, IStringRepresentable {
}
