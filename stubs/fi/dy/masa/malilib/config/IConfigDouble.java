// Stand-in for MaLiLib's fi.dy.masa.malilib.config.IConfigDouble: a bounded decimal config.
package fi.dy.masa.malilib.config;

public interface IConfigDouble extends IConfigValue {
    double getDoubleValue();

    void setDoubleValue(double value);

    double getMinDoubleValue();

    double getMaxDoubleValue();
}
