/*
 * Shared helpers for the views: they run reflective code while turning any throwable into a
 * ReffyException, concatenate arrays, and format toString output.
 */
package me.x150;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

class Util {

    /**
     * Catches Throwable, so errors, checked exceptions and runtime exceptions are all rethrown as
     * ReffyException with the given message.
     */
    static void wrapException(String err, ThrowingRunnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            throw new ReffyException(err, t);
        }
    }

    static <T> T wrapException(String err, ThrowingReturningRunnable<T> r) {
        try {
            return r.run();
        } catch (Throwable t) {
            throw new ReffyException(err, t);
        }
    }

    static <T> T[] join(T[]... t) {
        // With no arrays passed, the reduce is empty and orElseThrow throws.
        int combinedLength = Arrays.stream(t).map(arr -> arr.length).reduce(Integer::sum).orElseThrow();
        // The result takes the first array's runtime component type; e.g. arrays of length 2 and 3
        // give length 5, copied at offsets 0 and 2.
        T[] ret = (T[]) Array.newInstance(t[0].getClass()
                .componentType(), combinedLength);
        int writer = 0;
        for (T[] ts : t) {
            System.arraycopy(ts, 0, ret, writer, ts.length);
            writer += ts.length;
        }
        return ret;
    }

    static String generateToString(String className, Map<String, String> params) {
        // E.g. class name "A" with {name=b} gives "A{ name: b }".
        return String.format("%s{ %s }",
                className,
                params.keySet()
                        .stream()
                        .map(s -> String.format("%s: %s", s, params.get(s)))
                        .collect(Collectors.joining(", "))
        );
    }

    static String arrayToString(Object[] t) {
        // An empty array prints as "[]"; otherwise elements are joined as "[ a, b ]".
        if (t.length == 0) {
            return "[]";
        }
        return String.format("[ %s ]", Arrays.stream(t).map(Object::toString).collect(Collectors.joining(", ")));
    }

    /**
     * Lets lambdas throw checked exceptions into wrapException.
     */
    interface ThrowingRunnable {
        void run() throws Throwable;
    }

    interface ThrowingReturningRunnable<T> {
        T run() throws Throwable;
    }
}
