package com.evnetia.android.cmis.client.task;

import com.faba5.android.utils.service.ServiceException;

/**
 * Work that ClientConfig.schedule runs off the main thread.
 */
public abstract class BackgroundTask {

    private final String name;

    protected BackgroundTask(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Subclasses call this first: a task whose thread was interrupted does not start.
     */
    public boolean execute() throws ServiceException, InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException(name);
        }
        return true;
    }
}
