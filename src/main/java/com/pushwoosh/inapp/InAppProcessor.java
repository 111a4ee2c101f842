package com.pushwoosh.inapp;

/**
 * Does the work that an InAppTask names by its key.
 */
interface InAppProcessor {
    void execute(String key);
}
