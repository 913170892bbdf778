/*
 * Parses a certificate XML byte array with an Android pull parser and stores values in the
 * inherited settings, title, body, section and createElement result. The constructor walks the
 * direct children of the certificate root and hands each known tag to a reader. Other tags are
 * skipped whole. Each reader checks a fixed order of children with require and nextTag, and calls
 * the matching create method before writing any field.
 */
package unnamed;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The constructor parses a DrabeFen certificate XML extension into the inherited fields. A parse
 * error is logged and leaves whatever had been filled in up to that point.
 */
public class CertificateXmlParser extends Document {

    static final Logger LOG = Logger.getLogger("com.lantarex.drabefen.acms");
	

    public CertificateXmlParser(byte[] xmlStream) {
        final ByteArrayInputStream in = new ByteArrayInputStream(xmlStream);
      
		try {
			final XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, the null namespace passed to every require call means
			// only the event type and the tag name are checked.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser work out the encoding of the bytes itself.
			parser.setInput(in, null);
			parser.nextTag();

			// A root element other than certificate throws here, so nothing is filled in.
			parser.require(XmlPullParser.START_TAG, null, "certificate");
			// The loop stops at the first END_TAG returned by next(). Every reader leaves the
			// parser on its own closing tag, so that event is consumed here, and the END_TAG that
			// ends the loop is the one for certificate. Text and other events are skipped.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				if (parser.getName().equals( "version"))
					readVersion(parser,null);
				else if (parser.getName().equals( "appIdentifier"))
	        		readAppIdentifier(parser,null);
				else if (parser.getName().equals( "appListEntry"))
					readAppListEntry(parser,null);
				else if (parser.getName().equals( "appCertInfoEntry" ) )
					readAppCertInfoEntry(parser,null);
				else if (parser.getName().equals( "serverProperties" ))
					readServerProperties(parser,null);
				else
					skipElement(parser);
			}
		} catch (Exception e) {
			// Exceptions from malformed structure, an out-of-order child, or parseInt on
			// non-numeric text all end here. Fields set before the failure keep their values.
			LOG.severe("Parsing of the certificate DrabeFen XML extension failed");
		}
   } 
    
    
    private String readText(XmlPullParser parser,String ns,String name) throws IOException, XmlPullParserException 
    {
    	String result = "";
    	parser.require(XmlPullParser.START_TAG, ns, name);
    	// nextText fails if the element holds a child element. Otherwise it leaves the parser on
    	// the closing tag, which the next line checks.
    	result = parser.nextText();
        parser.require(XmlPullParser.END_TAG, ns, name);
		return result;
    }       
    
    
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        
    	if (parser.getEventType() != XmlPullParser.START_TAG) 
            throw new IllegalStateException();
         
    	
    	// Tracks nesting so that nested elements are skipped too. For a, then b, then /b, then /a,
    	// depth goes 1, 2, 1, 0, and the method returns on the closing tag of a.
    	int depth = 1;
         while (depth != 0) {
             switch (parser.next()) {
                 case XmlPullParser.END_TAG:
                     depth--;
                     break;
                 case XmlPullParser.START_TAG:
                     depth++;
                     break;
             }
         }
     }   
    

    
    private void readVersion(XmlPullParser parser,String ns) throws IOException, XmlPullParserException
    {
    	parser.require(XmlPullParser.START_TAG, ns, "version");
    	createSettings();
    	parser.nextTag();
    	// For majorVersion 2 and minorVersion 1, settings gets 2 and 1. Both children are
    	// required, in this order.
    	settings.majorVersion = Integer.parseInt(readText(parser,ns,"majorVersion"));
    	parser.nextTag();
    	settings.minorVersion = Integer.parseInt(readText(parser,ns,"minorVersion"));
    	parser.nextTag();
    	parser.require(XmlPullParser.END_TAG, ns, "version");
    }
    

	private void readAppIdentifier(XmlPullParser parser,String ns) throws IOException, XmlPullParserException
	{
		this.title = readText(parser,ns,"appIdentifier");
	}    
    
    


	private void readIconList(XmlPullParser parser,String ns) throws IOException, XmlPullParserException
	{
    	parser.require(XmlPullParser.START_TAG, ns, "iconList");
    	parser.nextTag();
    	
    	
		// Stops at the first tag not named icon. For an empty iconList, that is the closing
		// iconList tag, so no entry is added.
		while(parser.getName().equals("icon"))
		{
    		parser.require(XmlPullParser.START_TAG, ns, "icon");
        	// Each icon gets a new entry. All five children are required, in the order below.
        	Entry icon = body.addEntry();
    		parser.nextTag();
    		
    		icon.name = readText (parser,ns,"mimetype");
    		parser.nextTag();
    		
    		icon.width = Integer.parseInt(readText (parser,ns,"width"));
    		parser.nextTag();
    		
    		icon.height = Integer.parseInt(readText (parser,ns,"height"));
    		parser.nextTag();
    		
    		icon.depth = Integer.parseInt(readText (parser,ns,"depth"));
    		parser.nextTag();
    		
    		icon.type = readText (parser,ns,"url");
    		parser.nextTag();
    		
    		parser.require(XmlPullParser.END_TAG, ns, "icon");
    		parser.nextTag();
		}
    	parser.require(XmlPullParser.END_TAG, ns, "iconList");
    	parser.nextTag();
	}
	
	private void readAppInfo(XmlPullParser parser,String ns) throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, ns, "appInfo");
	    body.createInfo();
		
		parser.nextTag();

    	// appCategory is optional, but any other child makes the require for the closing appInfo
    	// tag throw.
    	if (parser.getName().equals("appCategory"))
    	{			
    		body.info.text = readText(parser,ns,"appCategory");
    		parser.nextTag();
    	}	
    		
    	parser.require(XmlPullParser.END_TAG, ns, "appInfo");
    	parser.nextTag();
	}
	
	private void  readDisplayInfo(XmlPullParser parser,String ns) throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, ns, "displayInfo");
		body.createReference();
    	parser.nextTag();
    	
    	if (parser.getName().equals("contentCategory"))
    	{	
    	body.reference.id = readText(parser,ns,"contentCategory");
    	parser.nextTag();
    	}
    	
    	// Both children are optional, but contentCategory must come before orientation if both are
    	// present.
    	if (parser.getName().equals("orientation"))
    	{	
    	body.reference.url = readText(parser,ns,"orientation");
    	parser.nextTag();
    	}
    	
    	
    	parser.require(XmlPullParser.END_TAG, ns, "displayInfo");
    	parser.nextTag();
	}
	

	private void readAudioInfo(XmlPullParser parser,String ns) throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, ns, "audioInfo");
		body.createCredentials();
    	parser.nextTag();
    	
    	if (parser.getName().equals("audioType"))
    	{
    		body.credentials.secret = readText(parser,ns,"audioType");
    		parser.nextTag();
    	}
    	
    	// As in displayInfo, audioType must come before contentCategory.
    	if (parser.getName().equals("contentCategory"))
    	{
    		body.credentials.user = readText(parser,ns,"contentCategory");
    		parser.nextTag();    		
    	}
    	
    	parser.require(XmlPullParser.END_TAG, ns, "audioInfo");
    	parser.nextTag();    	
	}	
	
 
	

    

    
	/**
	 * readAppListEntry fills the app list entry from an appListEntry element.
	 */
	private void readAppListEntry(XmlPullParser parser,String ns) throws IOException, XmlPullParserException
	{
    	parser.require(XmlPullParser.START_TAG, ns, "appListEntry");
    	// The body is created before any body field is written, and the nested readers below also
    	// write into it.
    	createBody();
    	parser.nextTag();
    	
    	
    	// name is the only required child and must come first.
    	body.title = readText (parser,ns,"name");
		parser.nextTag();
		
		if (parser.getName().equals("providerName"))
		{
			body.subtitle = readText (parser,ns,"providerName");
			parser.nextTag();
		}
		
		if (parser.getName().equals("providerURL"))
		{
			body.code = readText (parser,ns,"providerURL");
			parser.nextTag();
		}
		
		if (parser.getName().equals("description"))
		{
			body.summary = readText (parser,ns,"description");
			parser.nextTag();	
		}
		// Each nested reader consumes its closing tag and moves to the next tag, so each later
		// check sees the following sibling or the closing appListEntry tag.
		if (parser.getName().equals("iconList"))
    		readIconList(parser,ns);


		if (parser.getName().equals("appInfo"))
			readAppInfo(parser,ns);
		
		if (parser.getName().equals("displayInfo"))
			readDisplayInfo(parser,ns);
		

		if (parser.getName().equals("audioInfo"))
			readAudioInfo(parser,ns);
		
		// There is no nextTag here, because the constructor's next() call steps past this closing
		// tag.
		parser.require(XmlPullParser.END_TAG, ns, "appListEntry");
	}
    

	
	

	

	

	
	
	/**
	 * readEntities fills the cert info entry with consecutive entity elements.
	 */
	private void readEntities(XmlPullParser parser,String ns) throws IOException, XmlPullParserException
	{
		// Reads zero or more consecutive entity elements. It returns with the parser on the first
		// tag that is not an entity.
		while(parser.getName().equals("entity"))
		{
    		parser.require(XmlPullParser.START_TAG, ns, "entity");
    		Item entity = section.createItem();
        	parser.nextTag();

        	entity.key = readText(parser,ns,"name");
    		parser.nextTag();
    		    		

    		if (parser.getName().equals("targetList"))
    		{
    			parser.require(XmlPullParser.START_TAG, ns, "targetList");
    			parser.nextTag();
    			// Each target's text is added in document order. An empty targetList adds none.
    			while (parser.getName().equals("target")) 
    			{
    				entity.addValue(readText(parser,ns,"target"));
    				parser.nextTag();
    			}
    			parser.require(XmlPullParser.END_TAG, ns, "targetList");
    			parser.nextTag();
    		}
    		
    		if (parser.getName().equals("restricted"))
    		{
    			entity.label = readText(parser,ns,"restricted");
    			parser.nextTag();	        		    			
    		}
    		
    		if (parser.getName().equals("nonRestricted"))
    		{
    			entity.value = readText(parser,ns,"nonRestricted");
    			parser.nextTag();	        		    			
    		}
    		
    		
    		if (parser.getName().equals("serviceList"))
    		{
    			parser.require(XmlPullParser.START_TAG,ns,"serviceList");
    			parser.nextTag();
    			while (parser.getName().equals("service")) 
    			{
    				entity.addNote(readText(parser,ns,"service"));
    				parser.nextTag();
    			}
    			parser.require(XmlPullParser.END_TAG,ns,"serviceList");
    			parser.nextTag();
    		}
    		parser.require(XmlPullParser.END_TAG, ns, "entity");
    		parser.nextTag();
		}
	}

	
	/**
	 * readAppCertInfoEntry fills the cert info entry from an appCertInfoEntry element.
	 */
	private void readAppCertInfoEntry(XmlPullParser parser,String ns) throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, ns, "appCertInfoEntry");
		// The section is created before readEntities adds items to it.
		createSection();
    	parser.nextTag();
    	
    	if (parser.getName().equals("appUUID"))
    	{
    	section.name = readText (parser,ns,"appUUID");
    	parser.nextTag();
    	}
    	// Runs even without appUUID. The parser then sits on the first child, or on the closing
    	// tag if there are no children.
    	readEntities(parser,ns);
    		
    	if (parser.getName().equals("properties"))
    	{
    	section.description = readText (parser,ns,"properties");
    	parser.nextTag();
    	}
    		parser.require(XmlPullParser.END_TAG, ns, "appCertInfoEntry");
    	}
    	
	
	/**
	 * readServerProperties fills the platform details from a serverProperties element.
	 */
	private void readServerProperties(XmlPullParser parser,String ns) throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, ns, "serverProperties");
		parser.nextTag();
	    	
		// Exactly one platform element is required, with all four children present in the order
		// below.
		parser.require(XmlPullParser.START_TAG, ns, "platform");
		Element platform = createElement();

		parser.nextTag();
		platform.text = readText(parser,ns,"platformID");

		parser.nextTag();
		platform.tag =readText(parser,ns,"blacklistedPlatformVersions");

		parser.nextTag();
		platform.source =readText(parser,ns,"runtimeID");

		parser.nextTag();
		platform.language = readText(parser,ns,"blacklistedRuntimeVersions");

		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, ns, "platform");

		parser.nextTag();
	    // The parser stays on this closing tag for the constructor's loop to step past.
	    parser.require(XmlPullParser.END_TAG, ns, "serverProperties");
	}    
}
