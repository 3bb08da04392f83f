package com.talvaren.client.ui.activity;

/**
 * A piece of work that HolaBaseActivity runs once, on its next resume.
 */
public interface QueuedTask {

    public void execute();
}
