// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.button.ButtonGeneric: a plain text button.
package fi.dy.masa.malilib.gui.button;

public class ButtonGeneric extends ButtonBase {
    /** Hover texts are accepted but not shown; the project passes none. */
    public ButtonGeneric(int x, int y, int width, int height, String text, String... hoverStrings) {
        super(x, y, width, height, text);
    }
}
