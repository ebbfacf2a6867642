package com.tencent.matrix.plugin;

import com.tencent.matrix.report.Issue;

/**
 * Stand-in for Tencent Matrix: told of a plugin's life and of the issues it reports.
 */
public interface PluginListener {

    void onInit(Plugin plugin);

    void onStart(Plugin plugin);

    void onStop(Plugin plugin);

    void onDestroy(Plugin plugin);

    void onReportIssue(Issue issue);
}
