/*
 * Declares one query that long-running work can poll to learn whether it has been cancelled.
 */
package com.aldevex.util;

public interface Cancelable
    {
    public boolean isCancelled();
    }
