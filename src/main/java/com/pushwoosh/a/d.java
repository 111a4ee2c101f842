package com.pushwoosh.a;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

/**
 * Binds key and owner when created, so process needs only the Result. All three go to
 * b.access$2600.
 */
final class d implements Callback {
    private final String a;
    private final o b_3;

    public static Callback a(String key, o owner) {
        return new d(key, owner);
    }

    private d(String key, o owner) {
        this.a = key;
        this.b_3 = owner;
    }

    @Override
    public void process(Result result) {
        b.access$2600(this.a, this.b_3, result);
    }
}
