package com.zentevo.services.email;

/**
 * Yet another <code>Exception</code> class that provides nothing but a way
 * to pass exceptions of predetermined type.
 */
public class EmailException extends Exception
{
    /**
     * AnEmail.postEmail catches this type apart from other exceptions and logs it as a full queue
     * or stopped service.
     */
    private static final long serialVersionUID = -8745733620073130678L;

    /**
     * Empty constructor.
     */
    public EmailException()
    {
        super();
    }

    /**
     * Constructor with a detailed message.
     * 
     * @param message
     *            The message.
     */
    public EmailException(final String message)
    {
        super(message);
    }
}
