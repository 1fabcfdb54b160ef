/*
 * Binds a form element to an XML instance document, filled either by a remote load or, when no
 * reference is given, from the device's contact list through the PIM API. activate chooses the
 * path. A reference (child 179, after ${...} expansion and an optional url-decode) becomes a
 * posted load whose result comes back in onResult. The inline path builds the tree synchronously.
 * Both paths end with setModel, which makes this element the document's owner and notifies the
 * engine, and then endBatch; failures call DependencyResolver.sendClose instead. writeTo and
 * readFrom persist the model behind a presence flag.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class ContactsImporter extends FormElement implements LoadListener
{
	public Document model;
	/**
	 * True from posting a remote load until onResult runs; while it is set, an activate that finds
	 * neither a reference nor inline data does not end the batch.
	 */
	private boolean loadPending;

	public ContactsImporter( PageContext pageContext )
	{
		this( pageContext, 41085 );
	}

	private ContactsImporter( PageContext pageContext, int id )
	{
		super( pageContext, id, 2 );
		model = null;
		loadPending = false;
	}

	public final void activate()
	{
		// Child 179 is expanded before use; child 102 only acts as a switch for the contact-list
		// path, and its text is not read further.
		final String xmlDataRef = expandTemplate( getChildText( 179 ) );
		final String readInlineData = getChildText( 102 );
		try {
			if ( xmlDataRef != null ) {
				final PageContext pageContext = (PageContext) this.document;
				String substring = xmlDataRef;
				// A value of the form url-decode( text ) is cut to the part before the last ')',
				// trimmed and decoded, so url-decode( a%20b ) yields "a b".
				if ( substring.startsWith( "url-decode(" ) ) {
					substring = substring.substring( "url-decode(".length(), substring.lastIndexOf( 41 ) );
					substring = substring.trim();
					substring = UrlCodec.urlDecode( substring );
				}
				final Uri binding = pageContext.createBinding( substring );
				// When no binding can be made, the load is skipped and the engine is closed below.
				if ( binding != null ) {
					// Set before posting so that a later activate with neither source leaves the
					// batch open for onResult to end.
					this.loadPending = true;
					final HttpRequest load = pageContext.m_browser.newLoad( binding );
					// Mode 3 is used when child 181 reads as true, otherwise mode 2; this element
					// is the listener given to the request, so the outcome arrives through
					// onResult or onError.
					final byte mode = (byte) ( this.isSecure() ? 3 : 2 );
					final TypedKey request = new TypedKey( this, load, mode );
					pageContext.m_browser.post( request, 11 );
					return;
				}
				DependencyResolver.sendClose( this.getEngine() );
			}
			else {
				// With neither a reference nor inline data, the batch ends here unless a remote
				// load is still outstanding.
				if ( readInlineData == null) {
					if(!this.loadPending) this.getEngine().endBatch();
					return;
				}
				try {
					final PIM instance = PIM.getInstance();
					// An existing model is reused and its data cleared rather than replaced; a new
					// one is created as strict.
					Document model = this.model;
					if ( model == null ) {
						( model = new Document( this.document.factory , this.isSecure() ) ).setStrict( true );
					}
					model.data = null;
					// Builds a root element (410) holding one list element (406), to which each
					// contact adds an entry element (407).
					final TreeNode root = model.createElement( (short) 410 );
					final TreeNode contacts = model.createElement( (short) 406 );
					model.attachChild(root);
					root.attachChild( contacts );
					// The cast below requires the opened list to be a ContactList; a PIMException
					// while opening or reading closes the engine.
					final PIMList openPIMList = instance.openPIMList( 1 ,  3 );
					final ContactList contactList = (ContactList) openPIMList;
					final Enumeration items = contactList.items();
					while ( items.hasMoreElements()) {
						final PIMItem contact = (Contact)items.nextElement();
						final TreeNode entry = model.createElement( (short) 407 );
						String name = null;
						// Each value of field 115 becomes a number element (408) holding the
						// string, tagged through attribute 409 by the first matching bit in the
						// order sms, mobile, home, work. Attributes 0x110 carry both the sms and
						// mobile bits and give "sms"; a value with none of these bits gets no tag.
						if ( openPIMList.isSupportedField( 115 ) ) {
							for ( int countValues = contact.countValues( 115 ) , i = 0 ; i < countValues ; ++i ) {
								contact.getString( 115 , i );
								final int attributes = contact.getAttributes( 115 , i );
								final TreeNode number = model.createElement( (short) 408 );
								String[] array = { null };
								if ( ( attributes & 0x100 ) != 0x0 ) {
									array = new String[] { "sms" };
								}
								else if ( ( attributes & 0x10 ) != 0x0 ) {
									array = new String[] { "mobile" };
								}
								else if ( ( attributes & 0x8 ) != 0x0 ) {
									array = new String[] { "home" };
								}
								else if ( ( attributes & 0x200 ) != 0x0 ) {
									array = new String[] { "work" };
								}
								if ( array[0] != null ) {
									number.addAttribute( Document.createNamed( (short) 409 , array[0] ) );
								}
								number.data = contact.getString( 115 , i );
								entry.attachChild( number );
							}
						}
						// The name is the first value of field 105 when the list supports that
						// field and attribute 0 and the contact has such a value; otherwise
						// "Unknown" is stored under attribute 165.
						if ( openPIMList.isSupportedField( 105 ) && openPIMList.isSupportedAttribute( 105 , 0 ) && contact.countValues( 105 ) > 0 ) {
							name = contact.getString( 105 , 0 );
						}
						if ( name == null ) {
							name = "Unknown";
						}
						entry.addAttribute( Document.createNamed( (short) 165 , name ) );
						contacts.attachChild( entry );
					}
					// The list is closed before the model is published and the batch ended; an
					// exception thrown earlier skips all three steps.
					openPIMList.close();
					this.setModel(model);
					this.getEngine().endBatch();
				}
				catch ( PIMException ex ) {
					DependencyResolver.sendClose( this.getEngine() );
				}
			}
		}
		catch ( IOException ex2 ) {}
	}

	/**
	 * Makes this element the model's owner and tells the engine a new instance is in place; a null
	 * model throws at setOwner.
	 */
	public final void setModel( final Document model )
	{
		(this.model = model).setOwner(this);
		this.getEngine().onInstanceSet(this);
	}

	/**
	 * Writes the superclass state, then a boolean presence flag, then the model if there is one;
	 * readFrom must read in the same order.
	 */
	public final void writeTo( final Serializer serializer ) throws IOException
	{
		super.writeTo( serializer );
		if ( this.model != null ) {
			serializer.out.writeBoolean( true );
			serializer.serialize( this.model , serializer.out );
		}
		else {
			serializer.out.writeBoolean( false );
		}
	}

	/**
	 * Mirrors writeTo: after the superclass state, a true flag is followed by a model read into a
	 * new strict document. Unlike setModel, this sets the owner without notifying the engine.
	 */
	public final void readFrom( final StreamTreeReader streamTreeReader ) throws IOException
	{
		super.readFrom( streamTreeReader );
		if ( streamTreeReader.in.readBoolean() ) {
			final Document model = new Document( this.document.factory , this.isSecure() );
			model.setStrict( true );
			streamTreeReader.read( model , streamTreeReader.in );
			(this.model = model).setOwner(this);
		}
	}

	private boolean isSecure()
	{
		// The result picks the load mode and the secure setting of new documents.
		return TextUtil.isTrue( this.getChildText( 181 ) );
	}

	// Replaces each ${name} with the page property of that name
	private String expandTemplate( final String s )
	{
		if ( s == null || s.length() <= 0 ) {
			return s;
		}
		final PageContext pageContext = (PageContext) this.document;
		final StringBuffer sb = new StringBuffer();
		int i = 0;
		// Each pass copies text up to the next "${", looks up the trimmed name up to the next '}'
		// and moves i past the brace; "a${ x }b" with property x = 1 gives "a1b".
		while ( i >= 0 ) {
			final int index = s.indexOf( "${" , i );
			if ( index < 0 ) {
				sb.append( s.substring( i ) );
				break;
			}
			sb.append( s.substring( i , index ) );
			i = s.indexOf( 125 , index + 2 );
			if ( i > 0 ) {
				final String trim = s.substring( index + 2 , i ).trim();
				final String property = pageContext.getProperty( trim );
				sb.append( property );
				++i;
			}
			else {
				// With no closing brace, i becomes -1: the rest after "${" is copied without the
				// marker and the loop ends.
				sb.append( s.substring( index + 2 ) );
			}
		}
		return sb.toString();
	}

	public final void onFinished()
	{
	}

	public final void onError( final TypedKey typedKey )
	{
		// Any failure reported for the posted request closes the engine.
		final DependencyResolver engine = this.getEngine();
		final Object stateValue = typedKey.state.getUri();
		stateValue.toString();
		DependencyResolver.sendClose( engine );
	}

	public final void onLoadStarted( final TypedKey typedKey )
	{
	}

	public final void onResult( final Object o , final TypedKey typedKey )
	{
		// Clears the pending flag, installs the loaded document as the model and ends the batch,
		// the same ending as the inline path.
		this.loadPending = false;
		this.setModel((Document)o);
		this.getEngine().endBatch();
	}
}
