/*
 * Callback that hands each result, with the key and owner captured at creation, to b.access$2600.
 */
package com.pushwoosh.a;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

final class d implements Callback {
    private final String key;
    private final o owner;

    public static Callback create(String key, o owner) {
        return new d(key, owner);
    }

    private d(String key, o owner) {
        this.key = key;
        this.owner = owner;
    }

    @Override
    public void process(Result result) {
        b.access$2600(this.key, this.owner, result);
    }
}
