package com.tencent.matrix;

import android.app.Application;

import com.tencent.matrix.plugin.Plugin;
import com.tencent.matrix.plugin.PluginListener;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Tencent Matrix, which no registry serves: holds the plugins, starts them and hands
 * their issues to the listener.
 */
public class Matrix {

    private static volatile Matrix sInstance;

    private final Set<Plugin> plugins;

    private Matrix(Application app, PluginListener listener, Set<Plugin> plugins) {
        this.plugins = plugins;
        for (Plugin plugin : plugins) {
            plugin.init(app, listener);
        }
    }

    public static Matrix init(Matrix matrix) {
        if (sInstance == null) {
            sInstance = matrix;
        }
        return sInstance;
    }

    public static Matrix with() {
        if (sInstance == null) {
            throw new IllegalStateException("Matrix.init has not run");
        }
        return sInstance;
    }

    /**
     * The stand-in logs through android.util.Log; a log implementation is taken and not used.
     */
    public static void setLogIml(Object logImp) {
    }

    public void startAllPlugins() {
        for (Plugin plugin : plugins) {
            plugin.start();
        }
    }

    public static class Builder {

        private final Application application;
        private PluginListener pluginListener;
        private final Set<Plugin> plugins = new LinkedHashSet<>();

        public Builder(Application app) {
            application = app;
        }

        public Builder pluginListener(PluginListener listener) {
            pluginListener = listener;
            return this;
        }

        public Builder plugin(Plugin plugin) {
            plugins.add(plugin);
            return this;
        }

        public Matrix build() {
            // Without a pluginListener this passes null to every plugin, unlike Matrix, which
            // falls back to a default listener.
            return new Matrix(application, pluginListener, plugins);
        }
    }
}
