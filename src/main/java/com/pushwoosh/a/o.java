package com.pushwoosh.a;

/** Owner of the tasks that c and d report back to. */
final class o {
}
