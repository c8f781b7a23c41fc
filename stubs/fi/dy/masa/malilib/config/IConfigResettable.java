// Stand-in for MaLiLib's fi.dy.masa.malilib.config.IConfigResettable.
package fi.dy.masa.malilib.config;

public interface IConfigResettable {
    /** True while the value differs from its default. */
    boolean isModified();

    void resetToDefault();
}
