package com.oroinc.net.smtp.mail;

import com.oroinc.net.smtp.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;

/**
 * 
 * An Email Attachment object Implementation
 *
 */
public class Attachment {

	private static final String CRLF = "\r\n";
	
	private String __attachmentFilename;
	/**
	 * Stays 0 until isExistingAttachment finds a regular file, so toString must run that check
	 * before the memory estimate.
	 */
	private long __attachmentSize = 0;
	private String __shortFilename;
	private String __fileExtension;
	private String __encodingFormat;
			
	private String __mimeType;
	private String __disposition;
	
	/**
	 * Empty means no error; Message treats any non-empty value after toString as a failed
	 * attachment.
	 */
	private String __lastError = "";
	
	/**
	 * Attachment Constructor.
	 * 
	 * @param filename A String representing the absolute name of the file to attach.
	 */
	public Attachment( String filename ) {
		
		__attachmentFilename = filename;
		// The short name must be set first: getFileExtention reads it, and the extension then
		// picks encoding, MIME type and disposition from the MIMEType table.
		__shortFilename = getShortFilename();
		__fileExtension = getFileExtention();
		__encodingFormat = MIMEType.getEncodingFormat( __fileExtension );	
		__mimeType = MIMEType.getMIMEType( __fileExtension );
		__disposition = MIMEType.getDisposition( __fileExtension );
		
	}
	
	/**
	 *  Returns last error if problem occured when attachement was 
	 *  called for sending.
	 * 
	 * @return String with error message
	 */
	public String getLastError() {
		return __lastError;
	}
	
	/**
	 *  Overided toString method.
	 * 
	 * @return String representation of this attachment object.<br> 
	 *         <b>Note:</b> if for any reason it could not encode the requested attachment, 
	 *         it will return a default string containing an error message you can 
	 *         get with <code>getLastError()</code> method of the object.
	 *         
	 */
	public String toString() {
		
		StringBuffer pStringBuffer = new StringBuffer();
				
		// This call also loads __attachmentSize, which the memory estimate below depends on.
		if( !isExistingAttachment() ) {
			
			pStringBuffer.append( "Content-Type: text/plain; name=\"attachment_error_report.txt\"" );
			pStringBuffer.append( CRLF );
			pStringBuffer.append( "Content-Transfer-Encoding: 7bit" );
			pStringBuffer.append( CRLF );
			pStringBuffer.append( "Content-Disposition: inline; filename=\"attachment_error_report.txt\"" );
			pStringBuffer.append( CRLF );
			pStringBuffer.append( CRLF );
			pStringBuffer.append( new StringBuffer( "Error : missing attachment : " ).append( __lastError).toString() );
			pStringBuffer.append( CRLF );
			
		} else {
			
			
			Runtime pRuntime = Runtime.getRuntime();
		
			long remainingMemory = pRuntime.freeMemory();
			long estimatedEncodedAttachmentMinSize = 0;
			String attachmentContent = "";
			
			// The guard avoids dividing by zero. An empty file leaves the ratio at 0, so it goes
			// to the error branch below.
			if( __attachmentSize > 0 ) {
				estimatedEncodedAttachmentMinSize = remainingMemory / __attachmentSize;
			}
			
			// Free heap must hold at least twice the file size. For example, 10 MB free with a 4
			// MB file gives 2 and passes, while a 6 MB file gives 1 and fails.
			if( estimatedEncodedAttachmentMinSize >= 2 ) {
									
				attachmentContent = getAttachmentContent();
				
				// An empty result means reading or encoding failed; the getters normally set
				// __lastError before returning it.
				if ( attachmentContent.equals( "" ) ) {
				
					pStringBuffer.append( "Content-Type: text/plain; name=\"attachment_error_report.txt\"" );
					pStringBuffer.append( CRLF );
					pStringBuffer.append( "Content-Transfer-Encoding: 7bit" );
					pStringBuffer.append( CRLF );
					pStringBuffer.append( "Content-Disposition: inline; filename=\"attachment_error_report.txt\"" );
					pStringBuffer.append( CRLF );
					pStringBuffer.append( CRLF );
					pStringBuffer.append( "Error : missing attachment : " );
					
					if( __lastError.equals( "" ) ) {
						__lastError = "An error occured !";
					}
					
					pStringBuffer.append( __lastError );
					pStringBuffer.append( CRLF );

				} else {
					
					pStringBuffer.append( new StringBuffer( "Content-Type: " ).append( __mimeType ).append( "; name=\"" ).append( __shortFilename ).append( "\"" ).toString() );					
					pStringBuffer.append( CRLF );
					pStringBuffer.append( new StringBuffer( "Content-Transfer-Encoding: " ).append( __encodingFormat ).toString() );
					pStringBuffer.append( CRLF );
					pStringBuffer.append( new StringBuffer( "Content-Disposition: " ).append( __disposition ).append( "; filename=\"" ).append( __shortFilename ).append( "\"" ).toString() );
					pStringBuffer.append( CRLF );
					pStringBuffer.append( CRLF );					
					pStringBuffer.append( attachmentContent );
					pStringBuffer.append( CRLF );
					
					attachmentContent = null;
				}
				
			} else {
				
				pRuntime.gc();
								
				// Size 0 here means an empty file rather than a shortage of memory, and gets its
				// own message.
				if( __attachmentSize == 0 ) {
					
					__lastError = new StringBuffer( "Attachment is empty. File '" ).append( __attachmentFilename ).append( "' cannot be inserted in mail." ).toString();
					
				} else {
					
					__lastError = new StringBuffer( "Either attachment is too big or could not allocate memory. File '" ).append( __attachmentFilename  ).append( "' cannot be inserted in mail." ).toString();
					
				}
				
				pStringBuffer.append( "Content-Type: text/plain; name=\"attachment_error_report.txt\"" );
				pStringBuffer.append( CRLF );
				pStringBuffer.append( "Content-Transfer-Encoding: 7bit" );
				pStringBuffer.append( CRLF );
				pStringBuffer.append( "Content-Disposition: inline; filename=\"attachment_error_report.txt\"" );
				pStringBuffer.append( CRLF );
				pStringBuffer.append( CRLF );
				pStringBuffer.append( "Error : missing attachment : " );
				pStringBuffer.append( __lastError );
				pStringBuffer.append( CRLF );
			}
			
			pRuntime = null;
			
		}
	
		return pStringBuffer.toString();
	}
	
	/**
	 *  Returns the existence of the attachment file. An Exception occuring shows up a non existing attachment.
	 * 
	 * @return true if the attachment exist, else otherwise.
	 * 
	 */
	public boolean isExistingAttachment() {
		
		boolean bool = true;
		
		try {	
			
			File pFile;
			WeakReference pWeakRef = new WeakReference( new File( __attachmentFilename ) );
			pFile = ( File )pWeakRef.get();
			
			// A directory counts as missing, and the size is read only for an existing regular
			// file.
			if( pFile.exists() && !pFile.isDirectory() ) {
				__attachmentSize = pFile.length();
			} else {
				bool = false;
			}
			
			pWeakRef.clear();
			pWeakRef = null;
			pFile = null;

			
		} catch ( Exception e ) {
			bool = false;
		}
			
		// Every failure, including an exception, is reported as "not found".
		if ( !bool ) {
			__lastError = new StringBuffer( "File '" ).append( __attachmentFilename ).append( "' not found !" ).toString();
		}
		
		return bool;
		
	}	
	
	/**
	 *  Returns the short filename, if filename is / or \ separator sensitive.
	 * 
	 * @return A String with the short filename.
	 * 
	 */
	private String getShortFilename() {
		
		try {
			File pFile;
			WeakReference pWeakRef = new WeakReference( new File( __attachmentFilename ) );
			pFile = ( File )pWeakRef.get();
			
			String name = pFile.getName();
			
			pWeakRef.clear();
			pWeakRef = null;
			pFile = null;
			
			return name;
		} catch ( Exception e ) {
			// On failure the name becomes empty, so the extension is "" and the default MIME row
			// applies.
			__lastError = new StringBuffer( "Cannot get extension from file '" ).append( __attachmentFilename ).append( "' name." ).toString();
			return "";
		}
	}
	
	/**
	 *  Returns the file extenstion if any, returns a empty String otherwise.
	 * 
	 * @return A String representing the file type.
	 * 
	 */
	private String getFileExtention() {
				
		// The extension keeps its dot and is taken from the last one, so "a.tar.gz" gives ".gz". A
		// name with no dot gives "".
		int dotIndex = __shortFilename.lastIndexOf('.');
				
		if( dotIndex > -1 ) {
			return __shortFilename.substring( dotIndex );
		} else {
			return "";
		}
	}
	
	/**
	 *  Returns the encoded attachment content.
	 * 
	 * @return A String with the encoded file content
	 * 
	 */
	private String getAttachmentContent() {
		
		// Only these two values are handled; any other value produces an empty result and an error
		// message.
		if( __encodingFormat.equals("base64" ) ) {
			
			return getBase64AttachmentContent();
			
		} else if ( __encodingFormat.equals("7bit" ) ) {
			
			return get7BitsAttachmentContent();
			
		} else {
			
			__lastError = new StringBuffer( "Cannot encode file '" ).append( __attachmentFilename ).append( "'. Unsupported encoding format : '" ).append( __encodingFormat ).append( "'." ).toString();
			return ""; 
		}
	}
	
	/**
	 *  Returns the attachment content
	 * 
	 * @return A String with the file content
	 * 
	 */
	private String get7BitsAttachmentContent() {
		
		String attachmentContent = "";
		
		try ( BufferedReader reader = new BufferedReader( new FileReader( __attachmentFilename ) ) ) {
		
			StringBuffer pStringBuffer = new StringBuffer();
			String line = "";
	
			// readLine drops line terminators, so every line, the last one included, is ended with
			// CRLF here.
			while( ( line = reader.readLine() ) != null ) {
				pStringBuffer.append( line );
				pStringBuffer.append( CRLF );
			}
		
			attachmentContent = pStringBuffer.toString();
			
			pStringBuffer = null;
			
		} catch ( OutOfMemoryError e ) {
			Runtime.getRuntime().gc();
			__lastError = new StringBuffer( "Attachment too big ! (" ).append( __attachmentSize ).append( " octets). File '" ).append( __attachmentFilename ).append( "' cannot be inserted in mail." ).toString();
		} catch ( Exception e ) {
			__lastError = new StringBuffer( "Error occured while reading file '" ).append( __attachmentFilename ).append( "' content." ).toString();			
		}
		
		return attachmentContent;
		
	}
	
	/**
	 *  Returns the Base64 encoded attachment content.
	 * 
	 * @return A String with the encoded file content
	 * 
	 */
	private String getBase64AttachmentContent() {
		
		String encodedFile = "";
		
		try {			
			
			encodedFile = Base64.encodeFile( __attachmentFilename );
			
			// A null result becomes "" so the caller's emptiness check also catches it.
			if( encodedFile == null ) {
				
				encodedFile = "";
				__lastError = new StringBuffer( "Error occured while encoding to Base64 file '" ).append( __attachmentFilename ).append( "'" ).toString();
			}
			
		} catch ( OutOfMemoryError e ) {
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch. The
			// result stays "".
			Runtime.getRuntime().gc();
			__lastError = new StringBuffer( "Attachment too big ! (" ).append( __attachmentSize ).append( " octets). File '" ).append( __attachmentFilename ).append( "' cannot be inserted in mail." ).toString();
		} catch ( Exception e ) {
			__lastError = new StringBuffer( "Error occured while reading file '" ).append( __attachmentFilename ).append( "' content." ).toString();			
		}
		
		return encodedFile;
	}
	
}
