// Stand-in for NeoForge's ModContainer.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    /**
     * Unlike NeoForge's, keeps configs in a public list.
     */
    public final List<ModConfig> configs = new ArrayList<>();

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, fileName));
    }
}
