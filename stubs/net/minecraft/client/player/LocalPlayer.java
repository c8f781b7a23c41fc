// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: a profile and a permission
// level (op level), both given by the host.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

public class LocalPlayer {
    private final GameProfile profile;
    private final int permissionLevel;

    public LocalPlayer(GameProfile profile, int permissionLevel) {
        this.profile = profile;
        this.permissionLevel = permissionLevel;
    }

    /** hasPermissions */
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return profile;
    }
}
