// Stand-in for the registrant the Flutter tool generates (no registry serves it): the project
// names no Flutter plugins, so none are registered.
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginRegistry registry) {
    }
}
