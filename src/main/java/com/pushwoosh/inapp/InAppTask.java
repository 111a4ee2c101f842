/*
 * Binds a processor to one key as a Runnable, so that owner.execute(key) runs whenever the task is
 * later run on some thread.
 */
package com.pushwoosh.inapp;

final class InAppTask implements Runnable {
    private final InAppProcessor owner;
    private final String key;

    private InAppTask(InAppProcessor owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    public static Runnable create(InAppProcessor owner, String key) {
        return new InAppTask(owner, key);
    }

    @Override
    public void run() {
        owner.execute(key);
    }
}
