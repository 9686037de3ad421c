package com.melnovan.mynt.task;

/**
 * A task that runs itself on a new thread.
 */
public abstract class ThreadTask implements Runnable {

    /**
     * Every call starts a new thread, so calling start twice runs run() twice at the same time.
     */
    public void start() {
        new Thread(this).start();
    }

}
