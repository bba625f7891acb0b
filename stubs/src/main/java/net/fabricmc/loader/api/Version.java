// Stand-in for Fabric Loader's Version: only what Buildprint calls.
package net.fabricmc.loader.api;

/**
 * Unlike Fabric Loader's Version, this one does not extend Comparable<Version>.
 */
public interface Version {
    String getFriendlyString();
}
