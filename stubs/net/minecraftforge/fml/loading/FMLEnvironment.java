// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment: the physical side, set by the host before it constructs the mod.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * Mutable and CLIENT until the host sets it; Forge's field is final.
     */
    public static Dist dist = Dist.CLIENT;
}
