/*
 * Replacement for the ORO NetComponents class of this name, which no registry
 * serves: the SMTP client below calls it for each command and reply.
 */
package com.oroinc.net;

/**
 * Listens to the commands that a client sends and to the replies it receives.
 */
public interface ProtocolCommandListener {

    /**
     * Called for each command sent.
     *
     * @param event the command.
     */
    void protocolCommandSent( ProtocolCommandEvent event );

    /**
     * Called for each reply received.
     *
     * @param event the reply.
     */
    void protocolReplyReceived( ProtocolCommandEvent event );
}
