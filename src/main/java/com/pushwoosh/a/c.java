/*
 * Callback whose process forwards each result, together with the owner and tag captured by create,
 * to b.access$2500.
 */
package com.pushwoosh.a;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

final class c implements Callback {
    private final o owner;
    private final String tag;

    public static Callback create(o owner, String tag) {
        return new c(owner, tag);
    }

    private c(o owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public void process(Result result) {
        b.access$2500(this.owner, this.tag, result);
    }
}
