/*
 * The supported server platforms, flagging BUNGEE and VELOCITY as proxies and SPIGOT as not.
 */
package fr.pririria.purplenetwork.purplepunish.common.platform;

public enum PlatformType {

    SPIGOT(false),
    BUNGEE(true),
    VELOCITY(true);

    private final boolean proxy;

    PlatformType(boolean proxy) {
        this.proxy = proxy;
    }

    public boolean isProxy() {
        return proxy;
    }
}
