package com.zentevo.services.email;

import com.oroinc.net.ProtocolCommandEvent;
import com.oroinc.net.ProtocolCommandListener;

import org.apache.log4j.Category;

/**
 * Listener used to log "talking" with the mail server.
 */
public class PrintCommandListener implements ProtocolCommandListener
{

    private Category logger;

    /**
     * Constructor.
     */
    public PrintCommandListener(final Category logger)
    {
        this.logger = logger;
    }

    // listen to sent commands
    public void protocolCommandSent(final ProtocolCommandEvent event)
    {
        // Commands and replies are both logged at debug level, so the SMTP dialogue appears only
        // when debug is enabled for this category.
        logger.debug(event.getMessage());
    }

    // listen to received replys
    public void protocolReplyReceived(final ProtocolCommandEvent event)
    {
        logger.debug(event.getMessage());
    }
}
