// Stand-in for MaLiLib's fi.dy.masa.malilib.config.IStringRepresentable.
package fi.dy.masa.malilib.config;

public interface IStringRepresentable {
    String getStringValue();

    /** Parses and stores the value; text that does not parse leaves the value as it was. */
    void setValueFromString(String value);
}
