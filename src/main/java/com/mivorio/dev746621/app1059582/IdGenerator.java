package com.mivorio.dev746621.app1059582;

import java.util.concurrent.atomic.AtomicInteger;

/** Numbers unique within the process, e.g. request codes that keep PendingIntents apart. */
final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
