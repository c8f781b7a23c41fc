// Stand-in for MaLiLib's fi.dy.masa.malilib.config.IConfigBoolean: an on/off config, the one
// config kind the config screens show as a button (WidgetConfigOption.addConfigButtonEntry).
package fi.dy.masa.malilib.config;

public interface IConfigBoolean extends IConfigValue {
    boolean getBooleanValue();

    void setBooleanValue(boolean value);
}
