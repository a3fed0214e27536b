/*
 * Replacement for the ORO NetComponents class of this name, which no registry
 * serves: a command sent or a reply received by the SMTP client.
 */
package com.oroinc.net;

/**
 * A command sent or a reply received.
 */
public class ProtocolCommandEvent {

    /**
     * Unlike the ORO event, this holds no command or reply code.
     */
    private String __message;

    /**
     * ProtocolCommandEvent Constructor.
     *
     * @param message the command or the reply, as on the wire.
     */
    public ProtocolCommandEvent( String message ) {
        __message = message;
    }

    /**
     * Returns the command or the reply, as on the wire.
     *
     * @return the command or the reply, as on the wire.
     */
    public String getMessage() {
        return __message;
    }
}
