/*
 * Immutable wrapper around a long id where 0 means no id: of(0) returns the shared ZERO, and
 * toString prints an empty string for it.
 */
package com.zalvobex.launcher.login;

public final class Pid {
    public static final Pid ZERO = new Pid(0L);

    private final long value;

    private Pid(long value) {
        this.value = value;
    }

    public static Pid of(long value) {
        return (value == 0) ? ZERO : new Pid(value);
    }
    
    public boolean hasValue() {
        return value != 0L;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Pid && ((Pid) obj).value == this.value;
    }

    @Override
    public int hashCode() {
        // Keeps the low 32 bits, so values differing by a multiple of 2^32 share a hash.
        return (int) value;
    }

    @Override
    public String toString() {
        return hasValue() ? String.valueOf(value) : "";
    }
}
