package com.pushwoosh.a;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

/**
 * Binds owner and tag when created, so process needs only the Result. All three go to
 * b.access$2500.
 */
final class c implements Callback {
    private final o a;
    private final String b_3;

    public static Callback a(o owner, String tag) {
        return new c(owner, tag);
    }

    private c(o owner, String tag) {
        this.a = owner;
        this.b_3 = tag;
    }

    @Override
    public void process(Result result) {
        b.access$2500(this.a, this.b_3, result);
    }
}
