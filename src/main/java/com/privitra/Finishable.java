/*
 * Declares a single finish() callback that implementing classes must provide.
 */
package com.privitra;

public interface Finishable
{
    public void finish();
}
