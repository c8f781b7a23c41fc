// Stand-in for Minecraft's net.minecraft.client.multiplayer.ServerData (a server list entry).
package net.minecraft.client.multiplayer;

public class ServerData {
    /** name */
    public String f_105362_;
    /** ip: "host[:port]" */
    public String f_105363_;

    /**
     * The lan flag is ignored in this stub, unlike Minecraft, which stores it.
     */
    public ServerData(String name, String ip, boolean lan) {
        this.f_105362_ = name;
        this.f_105363_ = ip;
    }
}
