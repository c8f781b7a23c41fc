// Stand-in for Minecraft's net.minecraft.Util: a monotonic clock and an OS whose openUri records
// the address instead of starting a browser.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Util {
    private Util() {
    }

    /** getMillis: monotonic milliseconds. */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }

    /** getPlatform: openUri only records, so one platform serves every system. */
    public static OS m_137581_() {
        // Always LINUX, whereas Minecraft picks the system from the os.name property.
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        private static final List<String> OPENED = new CopyOnWriteArrayList<>();

        /** openUri: recorded so a host or test can see which address the game would open. */
        public void m_137646_(String uri) {
            OPENED.add(uri);
        }

        /** Host side: every address passed to openUri, oldest first. */
        public static List<String> openedUris() {
            return OPENED;
        }
    }
}
