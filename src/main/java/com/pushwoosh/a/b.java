package com.pushwoosh.a;

import com.pushwoosh.function.Result;

/** Receives the results that c and d forward. */
final class b {

    /**
     * The bodies are empty. Calls return without using their arguments.
     */
    static void access$2500(o owner, String tag, Result result) {
    }

    static void access$2600(String key, o owner, Result result) {
    }
}
