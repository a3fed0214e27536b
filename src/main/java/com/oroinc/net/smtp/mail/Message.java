package com.oroinc.net.smtp.mail;

import com.zentevo.util.Jni;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

/**
 * 
 * An Email Message object Implementation
 *
 */
public class Message {
    
    /** The Constant CRLF. */
    private static final String CRLF = "\r\n";
    
    /** The Constant MAIL_DATEFORMAT. */
    private static final String MAIL_DATEFORMAT = "EEE, d MMM yyyy HH:mm:ss";	
    
    
    /** The Constant PREFERRED_CHARSET. */
    private static final String PREFERRED_CHARSET = "ISO-8859-1";
    
    /** The Constant MIME_VERSION. */
    private static final String MIME_VERSION = "1.0";
    
    /** The Constant USER_AGENT. */
    private static final String USER_AGENT = "FCHMI embedded User Agent";	
    
    /**
     * An empty boundary is the signal to generate a random one; setBoundary never stores it as the
     * boundary.
     */
    private static final String AUTO_SPAWN_BOUNDARY = "";
    
    /** The __from. */
    private String __from = "";	
    
    /** The __reply to. */
    private String __replyTo = "";	
    
    /** The __to list. */
    private Vector __toList = new Vector();
    
    /** The __subject. */
    private String __subject = "";	
    
    /** The __date. */
    private String __date = "";
    
    /** The __body message. */
    private String __bodyMessage = "";
    
    /** The __body message mime type. */
    private String __bodyMessageMimeType = "";
    
    /** The __body message format. */
    private String __bodyMessageFormat = "";
    
    /** The __attachment list. */
    private Vector __attachmentList = new Vector();
    
    /** The __boundary. */
    private String __boundary = "";
    
    /** The __intermediate boundary. */
    private String __intermediateBoundary = "";
    
    /** The __final boundary. */
    private String __finalBoundary = "";
    
    /** The __is sms. */
    private boolean __isSms = false;
    
    /** The index. */
	private int index;
	
	 /** The attachment_err. */
	 private boolean attachment_err;
	
	/** The count. */
	private static int count = 0;
    
    /**
    *Constructor Method.
    * 
    */
    public Message() {
        
        // This constructor does not call setIndex, so the index stays 0.
        setBoundary( AUTO_SPAWN_BOUNDARY );
    }
    
    /**
    *Message Constructor.
    * 
    * @param from A String with the E-Mail address of sender.
    * @param replyto A String with the E-Mail address to whom the reply has to be sent.
    * @param to A String with the E-Mail address of receiver for this message.
    * @param subject A String with the subject to show up along with this message.
    * @param body A String representing the message body.
    */
    public Message( String from, String replyto, String to, String subject, String body ) {
        
        setBoundary( AUTO_SPAWN_BOUNDARY );
        
        // From must come before setReplyTo, so that an empty reply-to falls back to the sender.
        setFrom( from );
        setReplyTo( replyto );
        addTo( to );
        setSubject( subject );
        setBodyMessage( body );
        setIndex();
    }
    
    /**
    *	 Message Constructor.
    * 
    * @param from A String with the E-Mail address of sender.
    * @param replyto A String with the E-Mail address to whom the reply has to be sent.
    * @param toList A Vector containing the E-Mail addresses of receivers for this message.
    * @param subject A String with the subject to show up along with this message.
    * @param bodymessage A String representing the message body.
    */
    public Message( String from, String replyto, Vector toList, String subject, String bodymessage ) {
        
        setBoundary( AUTO_SPAWN_BOUNDARY );
        
        setFrom( from );
        setReplyTo( replyto );
        setTo( toList );
        setSubject( subject );
        setBodyMessage( bodymessage );
        setIndex();
    }	
    
    /**
    *	Message Constructor.
    * 
    * @param from A String with the E-Mail address of sender.
    * @param replyto A String with the E-Mail address to whom the reply has to be sent.
    * @param toList A Vector containing the E-Mail addresses of receivers for this message.
    * @param subject A String with the subject to show up along with this message.
    * @param bodymessage A String representing the message body.
    * @param attachmentList A Vector containing the file names of files to attach with this message.
    */
    public Message( String from, String replyto, Vector toList, String subject, String bodymessage, Vector attachmentList ) {
        
        setBoundary( AUTO_SPAWN_BOUNDARY );
        
        setFrom( from );
        setReplyTo( replyto );
        setTo( toList );
        setSubject( subject );
        setBodyMessage( bodymessage );
        setAttachments( attachmentList );
        setIndex();
    }
    
    /**
    *	Message Constructor.
    * 
    * @param message A Message object.
    */
    public Message( Message message ) {
        
        setBoundary( AUTO_SPAWN_BOUNDARY );
        
        setFrom( message.getFrom() );
        setReplyTo( message.getReplyTo() );
        // Recipients and attachments are copied element by element into this message's own lists;
        // the boundary is generated fresh.
        setTo( message.getRecipients() );
        setType( message.getType() );
        setSubject( message.getSubject() );
        setBodyMessage( message.getBodyMessage() );
        setAttachments( message.getAttachments() );
        // The copy keeps the source's index instead of taking a new one.
        setIndex( message.getIndex() );
    }
    
    /**
    *	boundarySet method.
    * 
    * @param boundary A String representing the boundary to separate multi part message in MIME format.
    */
    public void setBoundary( String boundary ) {
        
        // an empty boundary means a random one is generated
        if( boundary.equals( AUTO_SPAWN_BOUNDARY ) ) {
            __boundary = getUniqueBoundary();
        } else {
            __boundary = boundary;
        }		
        
        // For a boundary "abc", parts are separated by "--abc" and the message ends with
        // "--abc--".
        __intermediateBoundary = new StringBuffer( "--" ).append( __boundary ).toString();
        __finalBoundary = new StringBuffer( __intermediateBoundary ).append( "--" ).toString();
        
    }
    
    /**
    *	From Message set method.
    * 
    * @param from A String with the E-Mail address of sender.
    */
    public void setFrom( String from ) {
        
        __from = from;
        
        // This compares identity with the initial literal, which is true while __replyTo still
        // holds its starting value.
        if( __replyTo == "" ) {
            __replyTo = from;
        }
    }
    
    /**
    *	From Message set method.
    * 
    * @param replyto A String with the E-Mail address to whom the reply has to be sent.
    */
    public void setReplyTo( String replyto ) {
        
        if( replyto.equals( "" ) ) {
            __replyTo = __from;
        } else {
            __replyTo = replyto;
        }
    }
    
    /**
    *	To Message set method.
    * 
    * @param toList A Vector containing E-Mail addresses of recipients.
    */
    public void setTo( Vector toList ) {
        
        String m;
        
        // Entries are appended rather than replacing the list, so repeated calls add up and
        // duplicates are kept. Each element must be a String.
        Enumeration e = toList.elements();
        
        while( e.hasMoreElements() ) {
            m = ( String )e.nextElement();
            __toList.addElement( new String( m ) );
        }
    }
    
    /**
    *	Message Type set method.
    * 
    * @param isSms A boolean that indicates whether it is a E-Mail message or SMS through SMTP gate.
    */
    public void setType( boolean isSms ) {
        
        __isSms = isSms;
        
    }
    
    /**
    *	To Message add method.
    * 
    * @param to a String with recipient E-Mail address.
    */
    public void addTo( String to ) {
        
        __toList.addElement( new String( to ) );
    }
    
    /**
    *	Subject Message set method.
    * 
    * @param subject The subject to show up with the message.
    */
    public void setSubject( String subject ) {		
        __subject = subject;
    }
    
    /**
    *	Message Body set method.
    * 
    * @param body The body of the message.
    */
    public void setBodyMessage( String body ) {		
        __bodyMessage = body;
        
        // The type is detected again on every body change; format=flowed is added only for plain
        // text.
        __bodyMessageMimeType = MIMEType.getMessageMIMEType( __bodyMessage );
        
        if( __bodyMessageMimeType.equals( "text/plain" ) ) {
            __bodyMessageFormat = "; format=flowed";
        } else {
            __bodyMessageFormat = "";
        }
    }
    
    /**
    *	Attachments to Message set method.
    * 
    * @param attachmentList A Vector containing the full name of files to be attached along with the message.
    */
    public void setAttachments( Vector attachmentList ) {
        
        String a;
        
        Enumeration e = attachmentList.elements();
        
        while( e.hasMoreElements() ) {
            a = ( String )e.nextElement();
            __attachmentList.addElement( new String( a ) );
        }
    }
    
    /**
    *	Attachment to Message set method.
    * 
    * @param attachment A String containing the full name of the file to be attached along with the message.
    */
    public void addAttachment( String attachment ) {
        
        __attachmentList.addElement( new String( attachment ) );
    }
    
    /**
    *	toString Message get method.
    * 
    * @return message representation of this Message object.
    */
    public String toString() {
        
        StringBuffer pStringBuffer = new StringBuffer();
        
        Enumeration enumeration;
        // Reset on each render and set again for any attachment that fails.
        attachment_err = false;
        // The date is taken at render time, so each toString call may give a different Date
        // header.
        __date   = getDate();
        
        // Headers
        pStringBuffer.append( new StringBuffer( "Date: " ).append( __date ).toString() );
        pStringBuffer.append( CRLF );
        pStringBuffer.append( new StringBuffer( "From: " ).append( __from ).toString() );
        pStringBuffer.append( CRLF );
        pStringBuffer.append( new StringBuffer( "User-Agent: " ).append( USER_AGENT ).toString() );
        pStringBuffer.append( CRLF );
        pStringBuffer.append( "X-Accept-Language: fr, en" );
        pStringBuffer.append( CRLF );
        pStringBuffer.append( new StringBuffer( "MIME-Version: " ).append( MIME_VERSION ).toString() );
        pStringBuffer.append( CRLF );
        pStringBuffer.append( new StringBuffer( "Reply-To: " ).append( __replyTo ).toString() );
        pStringBuffer.append( CRLF );
        
        enumeration = __toList.elements();
        
        // one To field for all the recipients
        if( enumeration.hasMoreElements() ) {
            pStringBuffer.append( "To: " );
        }
        while( enumeration.hasMoreElements() ) {
            pStringBuffer.append( ( String )enumeration.nextElement() );
            pStringBuffer.append( enumeration.hasMoreElements() ? ", " : CRLF );
        }
        
        pStringBuffer.append( new StringBuffer( "Subject: " ).append( __subject ).toString() );
        pStringBuffer.append( CRLF );
        
        // Multipart headers appear only when there are attachments; otherwise the body is the only
        // part.
        if( !__attachmentList.isEmpty() ) {
            pStringBuffer.append( new StringBuffer( "Content-Type: multipart/mixed; boundary=\"" ).append( __boundary ).append( "\"" ).toString() );
            pStringBuffer.append( CRLF );
            pStringBuffer.append( CRLF );
            pStringBuffer.append( "This is a multi-part message in MIME format." );
            pStringBuffer.append( CRLF );
            pStringBuffer.append( __intermediateBoundary );
            pStringBuffer.append( CRLF );
        }
        // The body part is always declared ISO-8859-1 with 7bit encoding.
        pStringBuffer.append( new StringBuffer( "Content-Type: " ).append( __bodyMessageMimeType ).append( "; charset=" ).append( PREFERRED_CHARSET ).append( __bodyMessageFormat ).toString() );
        pStringBuffer.append( CRLF );
        pStringBuffer.append( "Content-Transfer-Encoding: 7bit" );
        pStringBuffer.append( CRLF );
        pStringBuffer.append( CRLF );
        pStringBuffer.append( __bodyMessage );
        pStringBuffer.append( CRLF );
        pStringBuffer.append( CRLF );
        
        // Attachments
        if( !__attachmentList.isEmpty() ) {
            
            pStringBuffer.append( CRLF );
            
            enumeration = __attachmentList.elements();
            
            while( enumeration.hasMoreElements() ) {
                pStringBuffer.append( __intermediateBoundary );
                pStringBuffer.append( CRLF );
                
                // Each render builds a new Attachment and reads the file again. A missing or
                // failed file becomes an error-report part instead of an exception.
                Attachment atta = new Attachment( ( String )enumeration.nextElement() );		
                pStringBuffer.append( atta.toString() );
                // The error text is also appended after the part, and the message is marked as
                // failed.
                if( !atta.getLastError().equals( "" ) ){
                	pStringBuffer.append( atta.getLastError() );
                	pStringBuffer.append( CRLF );
                	setAttacheFail(true);
                }
                
                atta = null;
            }
            pStringBuffer.append( __finalBoundary );
            pStringBuffer.append( CRLF );
        }
        
        return pStringBuffer.toString();
    }
    
    /**
    *	UniqueBoundary Message Internal method.
    * 
    * @return a String containing a Unique Boundary to mark the frontier between parts of an HTTP message in MIME format.
    */
    private String getUniqueBoundary() {
        
        Random r = new Random();
        
        // A new Random is created on every call; the result has the form "-----<long>-----<long>".
        return new StringBuffer( "-----" ).append( String.valueOf( r.nextLong() ) ).append( "-----" ).append( String.valueOf( r.nextLong() ) ).toString();
        
    }
    
    /**
    *Message int timestamp date get method.
    * 
    * @return the timestamp for this message creation, in mail format.
    */
    private String getDate() {
        
        // The English locale keeps day and month names English whatever the default locale is.
        SimpleDateFormat pSimpleDateFormat = new SimpleDateFormat( MAIL_DATEFORMAT, Locale.ENGLISH );
        Calendar cal = Calendar.getInstance();
        try {
            // The calendar is set only if all six Jni calls succeed; otherwise it keeps the
            // current system time.
            int s = Jni.getInstance().ntpGetSeconds();
            int min = Jni.getInstance().ntpGetMinutes();
            int h = Jni.getInstance().ntpGetHours();
            int d = Jni.getInstance().ntpGetDay();
            int mo = Jni.getInstance().ntpGetMonth();
            int y = Jni.getInstance().ntpGetYear();
            
            cal.set(y, mo, d, h, min, s);
        }catch(Exception e) {}
        
        
        return pSimpleDateFormat.format( cal.getTime() );
    }
    
    /**
    * Returns the Sender E-Mail address.
    * 
    * @return the Sender E-Mail address.
    */
    public String getFrom() {
        
        return __from;
    }
    
    /**
    * Returns the address to whom the reply will be sent.
    * 
    * @return the address to whom the reply will be sent.
    */
    public String getReplyTo() {
        
        return __replyTo;
    }
    
    /**
    * Returns a Vector containing the list of recipients.
    * 
    * @return a Vector containing the list of recipients.
    */
    public Vector getRecipients() {
        // Returns the live list, so changes made by the caller alter this message.
        return __toList;
    }
    
    /**
    * Returns the subject of this message.
    * 
    * @return the subject of this message.
    */
    public String getSubject() {
        return __subject;
    }
    
    /**
    * Returns the body of this message.
    * 
    * @return the body of this message.
    */
    public String getBodyMessage() {
        return __bodyMessage;
    }
    
    /**
    * Returns a Vector containing the list of names cf Attachments.
    * 
    * @return a Vector containing the list of names cf Attachments.
    */
    public Vector getAttachments() {
        // Returns the live list, so changes made by the caller alter this message.
        return __attachmentList;
    }
    
    /**
    * Returns a boolean indicating the type of message, either E-Mail (false), or SMS through SMTP Gate (true).
    * 
    * @return a boolean indicating the type of message, either E-Mail (false), or SMS through SMTP Gate (true).
    */
    public boolean getType() {
        return __isSms;
    }
    
    /**
    * Returns a boolean indicating that this message is an sms delivery through SMTP Gate.
    * 
    * @return a boolean indicating that this message is an sms delivery through SMTP Gate.
    */
    public boolean isSms() {
        return __isSms;
    }
    
    //---
	//Ajout de la gestion d'un index unique identifiant le message
	//On a une variable static qui s'incrémente a chaque message
	//---
	public void setIndex() {
		// The static counter is shared by all messages. At Integer.MAX_VALUE the increment wraps
		// negative and the next line resets it to 1.
		count++;
		count = count > 0 ? count : 1;//avoid negative value
		index = count; 
	}

	public void setIndex(int idx) {
		index = idx;
	}
	
	public int getIndex() {
		return index;
	}
	
	  public void setAttacheFail(boolean attachmentFailed)
	  {
		  attachment_err = attachmentFailed;
	  }
	  
	  public boolean getAttachementFailed()
	  {
		  return attachment_err;
	  }
	  
	//---
    
    /**
    *	Default finalize method.
    * 
    * @throw Throwable the Throwable exception
    */
    protected void finalize() throws Throwable {
        try
        {
            // Clears the attachment names and drops the body before the superclass finalizer runs.
            if( !__attachmentList.isEmpty() ) {
                __attachmentList.removeAllElements();
            }
            __bodyMessage = null;
        }
        finally
        {
            super.finalize();
        }
    }
    
}
