package com.cydevia.lagulinkinpark;

import java.util.concurrent.atomic.AtomicInteger;

/** Gives each PendingIntent a request code of its own. */
final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {}

    static int next() { return lastCode.incrementAndGet(); }
}
