package com.zentevo.services.email;

/**
 * The values index typeImage and typeDescription, so they must stay 0 to 3 in this order; AnEmail
 * looks up typeDescription[trigCond].
 */
public interface ITriggerType
{
    /**
     * To be as soon as the master variable receives a change (notification)
     */
    int NOTIFICATION = 0;

    /**
     * When the master value is raising
     */
    int RAISING_EDGE = 1;

    /**
     * When the master value is falling
     */
    int FALLING_EDGE = 2;

    /**
     * A trigger level at which the master value examinates its quality
     */
    int BAD_QUALITY = 3;

    /** Images corresponding to the types of triggers */
    String[] typeImage = { "NY", "RE", "FE", "BQ" };

    /** Descriptions used for trace messages */
    String[] typeDescription = { "Notification", "Raising-Edge", "Falling-Edge", "Bad-Quality" };

}
