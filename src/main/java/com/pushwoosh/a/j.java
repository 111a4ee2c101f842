package com.pushwoosh.a;

import com.pushwoosh.function.Result;

/** A job whose result k forwards. */
final class j {

    /**
     * Empty body. The call returns without using job or result.
     */
    static void access$2600(j job, Result result) {
    }
}
