package com.zentevo.operatingmode;

/**
 * A service was asked for what its operating mode does not allow.
 */
public class OperatingModeException extends Exception
{
    /**
     * Exceptions are serializable; a fixed id keeps serialized forms compatible across builds.
     */
    private static final long serialVersionUID = 1L;
}
