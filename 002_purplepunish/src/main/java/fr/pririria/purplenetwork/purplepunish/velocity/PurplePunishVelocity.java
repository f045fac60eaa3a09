package fr.pririria.purplenetwork.purplepunish.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.command.CommandRegistry;
import fr.pririria.purplenetwork.purplepunish.velocity.command.VelocityCommandRegistration;
import fr.pririria.purplenetwork.purplepunish.velocity.listener.VelocityEnforcementListener;
import fr.pririria.purplenetwork.purplepunish.velocity.platform.VelocityPlatformAdapter;

import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * Velocity bootstrap. Builds and enables the core on proxy init, registers
 * commands and listeners, and disables the core on proxy shutdown.
 */
@Plugin(
        id = "purplepunish",
        name = "PurplePunish",
        version = "1.0.0",
        description = "Cross-platform punishment plugin - Velocity module",
        authors = {"ExampleAuthor"}
)
public final class PurplePunishVelocity {

    private final ProxyServer proxy;
    private final Logger slf4jLogger;
    private final Path dataDirectory;

    // Null until onInit runs. Anything reading it earlier must handle null.
    private PurplePunishCore core;

    @Inject
    public PurplePunishVelocity(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        this.slf4jLogger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent event) {
        // The platform adapter wraps the Velocity objects.
        VelocityPlatformAdapter adapter = new VelocityPlatformAdapter(this, proxy, slf4jLogger, dataDirectory);

        // The core is built on the adapter and enabled.
        this.core = new PurplePunishCore(adapter);
        // The core must be enabled before registration. registerAll reads core.config() for the
        // command mode, and the listener queries the core on every event.
        core.enable();

        // Platform-specific wiring.
        new VelocityCommandRegistration(this, proxy, core).registerAll(CommandRegistry.buildAll(core));
        // Registered under this plugin instance so Velocity ties the listener to this plugin.
        proxy.getEventManager().register(this, new VelocityEnforcementListener(core));

        slf4jLogger.info("PurplePunish enabled on Velocity.");
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent event) {
        // Shutdown can arrive without a completed init, in which case there is no core to disable.
        if (core != null) {
            core.disable();
        }
    }

    /** Returns the core; null until the proxy has initialized. */
    public PurplePunishCore core() {
        return core;
    }
}
