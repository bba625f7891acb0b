/*
 * Common entry point for the mod. On initialization it first moves any old-layout files into
 * config/buildprint, then loads the config, then registers five schematic readers with the format
 * registry and logs that startup finished.
 */
package com.brivezo;

import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.format.axiom.AxiomFormat;
import com.brivezo.schematic.format.classic.ClassicSchematicFormat;
import com.brivezo.schematic.format.litematica.LitematicaFormat;
import com.brivezo.schematic.format.sponge.SpongeSchematicFormat;
import com.brivezo.schematic.format.structure.StructureNbtFormat;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Buildprint implements ModInitializer {
    public static final String MOD_ID = "buildprint";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        BuildprintPaths.migrateLegacy();
        ConfigManager.load();

        // Register every schematic format Buildprint can read.
        SchematicFormatRegistry.register(new LitematicaFormat());
        // Each register call adds one format instance, so all five readers are available to the
        // registry once onInitialize returns.
        SchematicFormatRegistry.register(new SpongeSchematicFormat());
        SchematicFormatRegistry.register(new StructureNbtFormat());
        SchematicFormatRegistry.register(new ClassicSchematicFormat());
        SchematicFormatRegistry.register(new AxiomFormat());

        LOGGER.info("Buildprint initialized");
    }
}
