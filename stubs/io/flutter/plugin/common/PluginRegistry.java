// Stand-in for the Flutter v1 embedding's plugin registry (no registry serves it): plugins are
// registered by key, each through its own Registrar.
package io.flutter.plugin.common;

public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    boolean hasPlugin(String key);

    <T> T valuePublishedByPlugin(String pluginKey);

    /** A plugin's registration handle. */
    interface Registrar {
    }
}
