package com.zentevo.framework;

/**
 * A technical failure of a service.
 */
public class TechnicalException extends Exception
{
    /**
     * Exceptions are serializable; a fixed id keeps serialized forms compatible across builds.
     */
    private static final long serialVersionUID = 1L;
}
