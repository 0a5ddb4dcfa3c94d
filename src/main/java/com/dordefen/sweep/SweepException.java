/*
 * Checked exception whose message says why the sweep could not be built.
 */
package com.dordefen.sweep;

/**
 * A sweep can't be built from the inputs given.
 */
public class SweepException extends Exception
{
    public SweepException(String strMessage)
    {
        super(strMessage);
    }
}
