package com.zentevo.orb.space;

import com.zentevo.data.IData;

/**
 * Base of the listeners to the variables of the channel.
 */
public abstract class ValueListenerSupport
{
    /**
     * Receives the first value that the subscription gets of a variable.
     * 
     * @param value
     *            The value.
     * @param objectName
     *            The name of the variable.
     */
    public void initValueChange(final IData value, final String objectName)
    {
        // By default the first value is handled like any other; subclasses that need a previous
        // value to compare with override this.
        valueChange(value, objectName);
    }

    /**
     * Receives a new value of a variable.
     * 
     * @param value
     *            The value.
     * @param objectName
     *            The name of the variable.
     */
    public abstract void valueChange(IData value, String objectName);
}
