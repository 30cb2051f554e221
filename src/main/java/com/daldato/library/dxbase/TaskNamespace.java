package com.daldato.library.dxbase;

/**
 * The namespace of the task running on the current thread.
 */
public class TaskNamespace {
    /**
     * Each thread has its own value. Clear it when the task ends so a pooled thread does not carry
     * it over.
     */
    private static final ThreadLocal<Integer> NAMESPACE = new ThreadLocal<Integer>();

    public static void set(int namespace) {
        NAMESPACE.set(namespace);
    }

    public static void clear() {
        NAMESPACE.remove();
    }
}
