/*
 * Bootstraps the plugin on a BungeeCord proxy. onEnable wraps this plugin in a platform adapter,
 * builds and enables the shared core, then registers every command from the registry and the
 * enforcement listener, both of which read from that core. onDisable hands shutdown to the core.
 */
package fr.pririria.purplenetwork.purplepunish.bungee;

import fr.pririria.purplenetwork.purplepunish.bungee.command.BungeeCommandRegistration;
import fr.pririria.purplenetwork.purplepunish.bungee.listener.BungeeEnforcementListener;
import fr.pririria.purplenetwork.purplepunish.bungee.platform.BungeePlatformAdapter;
import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.command.CommandRegistry;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

/**
 * PurplePunish BungeeCord plugin entrypoint.
 */
public final class PurplePunishBungee extends Plugin {

    private PurplePunishCore core;

    @Override
    public void onEnable() {
        BungeePlatformAdapter adapter = new BungeePlatformAdapter(this);
        this.core = new PurplePunishCore(adapter);
        // Must run before registration, because registerAll reads proxy.command-mode from
        // core.config(), which stays null until enable loads it.
        core.enable();

        BungeeCommandRegistration registration = new BungeeCommandRegistration(this, core);
        registration.registerAll(CommandRegistry.buildAll(core));

        ProxyServer.getInstance().getPluginManager().registerListener(this,
                new BungeeEnforcementListener(core));

        getLogger().info("PurplePunish enabled on BungeeCord.");
    }

    @Override
    public void onDisable() {
        // core is assigned only in onEnable, so this guard covers a disable where onEnable never
        // got that far.
        if (core != null) {
            core.disable();
        }
    }
}
