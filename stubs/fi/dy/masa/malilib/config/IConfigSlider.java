// Stand-in for MaLiLib's fi.dy.masa.malilib.config.IConfigSlider: marks a numeric config that the
// config screens show as a slider (together with IConfigDouble or IConfigInteger).
package fi.dy.masa.malilib.config;

public interface IConfigSlider extends IConfigResettable {
}
