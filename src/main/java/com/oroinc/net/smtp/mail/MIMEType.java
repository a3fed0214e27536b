package com.oroinc.net.smtp.mail;

/**
 * Maps a file extension to its transfer encoding, MIME type and disposition, and guesses whether a
 * message body is HTML.
 */
public class MIMEType {
	
	/**
	 * Column indexes into each MIME row; the first column is matched against the extension.
	 */
	private static final int EXTENSION = 0;
	private static final int ENCODING = 1;
	private static final int MIMETYPE = 2;
	private static final int DISPOSITION = 3;
	/**
	 * Row 0, with an empty extension, is also the fallback for unknown extensions.
	 */
	private static final int DEFAULT_MIME = 0;
			
	/*
		MIME Encoding format is either base64 or 7bit		
 */ 
	
	private static String[][] MIME =
   	{	/*	Extension	Encoding	MimeType	Disposition	*/
		{	"", 		"base64",	"application/octet-stream",	"attachment" },
			
		{	".exe",		"base64",	"application/x-msdownload",	"attachment" },
		{	".zip",		"base64",	"application/x-zip-compressed",	"attachment" },
		{	".xls",		"base64",	"application/vnd.ms-excel",	"attachment" },
		{	".pdf",		"base64",	"application/pdf",	"attachment" },
		{	".doc",		"base64",	"application/msword",	"attachment" },
			
		{	".txt",		"7bit",		"text/plain",	"attachment" },
		{	".csv",		"7bit",		"text/plain",	"attachment" },
			
		{	".xml",		"7bit",		"text/xml",	"attachment" },			
		{	".html",	"7bit",		"text/html",	"attachment" },
		{	".htm",		"7bit",		"text/html",	"attachment" },
			
		{	".gif",		"base64",	"image/gif",	"inline" },
		{	".jpeg",	"base64",	"image/jpeg",	"inline" },
		{	".jpg",		"base64",	"image/jpeg",	"inline" },

		{	".bmp",		"base64",	"image/bmp",	"inline" },			
		{	".png",		"base64",	"image/png",	"inline" },			
		{	".tif",		"base64",	"image/tiff",	"inline" },
		{	".tiff",	"base64",	"image/tiff",	"inline" }	
	};
	
	/**
	 * Tags are matched after lowercasing and removing spaces, so "<A HREF" is found as "<ahref".
	 */
	private static String[] HTMLTags = { "<html>", "<body>", "<br>", "<i>", "<b>", "<p>", "<hr>", "<ahref", "<!--", "<center>", "<font", "<table", "<img" };
	
	/**
	 *  Returns the MIME Type of the message by identification of potential HTML tags.
	 * 
	 * @param String pContenu 
	 *            
	 * @return String Message MIME Type (text/plain or text/html)
	 * 
	 */	
	public static String getMessageMIMEType( String pContenu ) {	
		
		String contenu = pContenu.toLowerCase();
		
		String sansEspace = "";
		for( int i = 0; i < contenu.length(); i++ ) {
			// Only plain spaces are removed; tabs and line breaks stay in place.
			if( contenu.charAt( i ) != ' ' ) {
				sansEspace = new StringBuffer( sansEspace ).append( contenu.charAt( i ) ).toString();
			}
		}
	
		boolean isHTML = false;
		int index = 0;
		
		// Stops at the first tag found.
		while( ( index < HTMLTags.length ) && !isHTML ) {		
			if( sansEspace.indexOf( HTMLTags[ index ] ) > -1 ) {
				isHTML = true;
			}
			index++;
		}
		
		if( isHTML ) {
			return "text/html";
		} else {
			return "text/plain";
		}
		
	}	
	
	/**
	 *  Returns default MIME Type.
	 * 
	 * @param String extension 
	 *            
	 * @return default MIME Type based on file extension.
	 * 
	 */
	public static String getMIMEType( String extension ) {				
		return getMIME( extension, MIMETYPE );
	}
	
	/**
	 *  Returns default Encoding Format to use for each attachment file type.
	 * 
	 * @param extension the file extension.
	 * 
	 * @return default encoding format to use, either base64 or 7bit.
	 */	
	public static String getEncodingFormat( String extension ) {
		return getMIME( extension, ENCODING );
	}
	
	/**
	 *  Returns default Disposition String.
	 * 
	 * @param extension The file extension
	 * 
	 * @return Disposition String, either inline or attachment.
	 *         
	 */	
	public static String getDisposition( String extension )
 {
		return getMIME( extension, DISPOSITION );
	}
	
	/**
	 *  Returns a MIME info String.
	 * 
	 * @param extension The file extension
	 * @param index The column index (See Disposition, Encoding, MIMEType private static variables)
	 * 
	 * @return MIME info
	 *         
	 */	
	private static String getMIME( String extension, int index ) {
		
		String pMIME = "";
		boolean found = false;
		int row = 0;	
	
		while( ( row < MIME.length ) && !found ) {
			// The match ignores case, so ".PDF" finds the ".pdf" row, and the first matching row
			// wins.
			if( extension.equalsIgnoreCase( MIME[ row ][ EXTENSION ] )) {
				found = true;				
				pMIME = MIME[ row ][ index ];		
			}
			row++;
		}
		
		// default value
		if ( !found ) {
			// An unknown extension gets base64, application/octet-stream and attachment.
			pMIME = MIME[ DEFAULT_MIME ][ index ];
		}
		
		return pMIME;
	}
	
}
