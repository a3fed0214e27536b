package com.zentevo.services.email;

/**
 * Both methods are pass-throughs: callers get back exactly the reference they passed, and null
 * stays null.
 */
public class EncodeDecode
{
    /**
     * Default constructor
     */
    public EncodeDecode()
    {}

    /**
     * Returns the message unchanged.
     * 
     * @param message
     *            The message.
     * @return String The same message.
     */
    public static String encode(final String message)
    {
        return message;
    }

    /**
     * Returns the message unchanged.
     * 
     * @param message
     *            The message.
     * @return String The same message.
     */
    public static String decode(final String message)
    {
        return message;
    }
}
