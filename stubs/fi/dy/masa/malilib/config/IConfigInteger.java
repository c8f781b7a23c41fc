// Stand-in for MaLiLib's fi.dy.masa.malilib.config.IConfigInteger: a bounded whole-number config.
package fi.dy.masa.malilib.config;

public interface IConfigInteger extends IConfigValue {
    int getIntegerValue();

    void setIntegerValue(int value);

    int getMinIntegerValue();

    int getMaxIntegerValue();
}
