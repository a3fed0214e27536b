/*
 * Replacement for the ORO NetComponents class of this name, which no registry
 * serves: hands on to the JDK's MIME base64 encoder.
 */
package com.oroinc.net.smtp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Base64 encoding of files, for MIME attachments.
 */
public class Base64 {

    /**
     * Returns the content of a file, base64 encoded in MIME lines.
     *
     * @param filename the name of the file.
     * @return the encoded content, or null when the file cannot be read.
     */
    public static String encodeFile( String filename ) {
        try {
            return java.util.Base64.getMimeEncoder().encodeToString( Files.readAllBytes( Paths.get( filename ) ) );
        } catch ( IOException e ) {
            return null;
        }
    }
}
