/*
 * Replacement for the ORO NetComponents class of this name, which no registry
 * serves: an Apache Commons Net SMTP client, with the ORO forms of the
 * listener and of the login that the service calls.
 */
package com.oroinc.net.smtp;

import com.oroinc.net.ProtocolCommandEvent;
import com.oroinc.net.ProtocolCommandListener;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.net.smtp.AuthenticatingSMTPClient;

/**
 * SMTP client.
 */
public class SMTPClient extends AuthenticatingSMTPClient {

    /**
     * Adds a listener, called for each command sent and each reply received.
     *
     * @param listener the listener.
     */
    public void addProtocolCommandListener( final ProtocolCommandListener listener ) {
        addProtocolCommandListener( new org.apache.commons.net.ProtocolCommandListener() {
            public void protocolCommandSent( org.apache.commons.net.ProtocolCommandEvent event ) {
                listener.protocolCommandSent( new ProtocolCommandEvent( event.getMessage() ) );
            }

            public void protocolReplyReceived( org.apache.commons.net.ProtocolCommandEvent event ) {
                listener.protocolReplyReceived( new ProtocolCommandEvent( event.getMessage() ) );
            }
        } );
    }

    /**
     * Greets the server and authenticates with an account (AUTH LOGIN).
     *
     * @param login the account.
     * @param password its password.
     * @return true when the server accepted the login.
     * @throws IOException if the server cannot be reached.
     */
    public boolean login( String login, String password ) throws IOException {
        try {
            return elogin() && auth( AUTH_METHOD.LOGIN, login, password );
        } catch ( GeneralSecurityException e ) {
            throw new IOException( e );
        }
    }
}
