/*
 * Replacement for the ORO NetComponents class of this name, which no registry
 * serves: hands on to Apache Commons Net.
 */
package com.oroinc.net.smtp;

/**
 * SMTP reply codes.
 */
public final class SMTPReply {

    private SMTPReply() {
    }

    /**
     * Returns whether a reply code tells of a completed command.
     *
     * @param reply the reply code.
     * @return true for a 2xx reply code.
     */
    public static boolean isPositiveCompletion( int reply ) {
        return org.apache.commons.net.smtp.SMTPReply.isPositiveCompletion( reply );
    }
}
