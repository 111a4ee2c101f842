/*
 * Callback that passes each result, with the job captured by create, to j.access$2600.
 */
package com.pushwoosh.a;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

final class k implements Callback {
    private final j job;

    public static Callback create(j job) {
        return new k(job);
    }

    private k(j job) {
        this.job = job;
    }

    @Override
    public void process(Result result) {
        j.access$2600(this.job, result);
    }
}
