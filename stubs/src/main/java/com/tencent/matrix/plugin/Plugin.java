package com.tencent.matrix.plugin;

import android.app.Application;

import com.tencent.matrix.report.Issue;

/**
 * Stand-in for Tencent Matrix: a plugin that Matrix starts and that reports issues to its
 * listener.
 */
public abstract class Plugin {

    protected Application application;
    private PluginListener listener;

    public void init(Application app, PluginListener listener) {
        this.application = app;
        this.listener = listener;
        listener.onInit(this);
    }

    public void start() {
        listener.onStart(this);
    }

    /**
     * Passes the issue on bare, unlike Matrix, which also sets this plugin on it.
     */
    protected void onDetectIssue(Issue issue) {
        listener.onReportIssue(issue);
    }
}
