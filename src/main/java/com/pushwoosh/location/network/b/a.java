package com.pushwoosh.location.network.b;

import com.pushwoosh.function.Result;
import com.pushwoosh.internal.network.NetworkException;
import com.pushwoosh.internal.network.NetworkModule;

public class a implements c<Result<Void, NetworkException>> {
    // Sends the request synchronously
    public Result<Void, NetworkException> a() {
        // Blocks the calling thread until the request finishes, so this must not run on the main
        // thread.
        return NetworkModule.getRequestManager().sendRequestSync(new com.pushwoosh.location.network.a.a());
    }

    @Override
    public void b() {

    }
}
