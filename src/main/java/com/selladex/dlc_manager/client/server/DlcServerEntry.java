package com.selladex.dlc_manager.client.server;

import java.util.Locale;

/**
 * One saved DLC server: where its DLC API listens, its password, and the RCON login kept for it.
 * A Java bean because callers use both {@code entry.key} and {@code entry.getKey()}.
 */
public class DlcServerEntry {
    private String name;
    private String host;
    private int port;
    private String password;
    /**
     * A new entry starts on TCP.
     */
    private boolean useTcp = true;
    private int rconPort;
    private String rconPassword;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getHost() { return host; }

    public void setHost(String host) { this.host = host; }

    /** The DLC API port; zero or less means unset. */
    public int getPort() { return port; }

    public void setPort(int port) { this.port = port; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }

    public boolean getUseTcp() { return useTcp; }

    public void setUseTcp(boolean useTcp) { this.useTcp = useTcp; }

    /** Zero or less means the RCON default. */
    public int getRconPort() { return rconPort; }

    public void setRconPort(int rconPort) { this.rconPort = rconPort; }

    public String getRconPassword() { return rconPassword; }

    public void setRconPassword(String rconPassword) { this.rconPassword = rconPassword; }

    /**
     * The host, trimmed and lower-cased. The port is left out: an in-game entry is built with the
     * configured port and must still find the saved entry whose port the user changed.
     */
    public String getKey() {
        // Lower-cased with Locale.ROOT so the key does not change with the user's locale. Example:
        // " Example.COM " gives "example.com". A null host gives the empty key, which every entry
        // without a host shares.
        return host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
    }

    /** The name, or the key when the name is blank. */
    public String getDisplayName() {
        return name == null || name.isBlank() ? getKey() : name;
    }
}
