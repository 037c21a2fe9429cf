package WelraTec;

/**
 * Represents a DAV property with namespace, name, depth,
 * prefix, language and value.
 *
 */
public class DavProperty extends DavElement {

	private String namespace;
	private String name;
	private String prefix;
	private String lang;
	/**
	 * Has no setter, so it keeps the value given at construction.
	 */
	private int depth;
	private String value;

	/**
     * Creates a new instance of the DavProperty class with default values.
     */
	public DavProperty() {
		// Defaults to the "DAV:" namespace with depth 0 and empty strings, so no String field
		// starts out null.
		this( "DAV:",
	          "",
			  0,
			  "",
			  "",
			  "");
	}

	/**
	 * Creates a new instance of the DavProperty class.
	 *
	 * @param namespace namespace
	 * @param name property name
	 * @param depth depth
	 * @param prefix property name prefix
	 * @param lang language
	 * @param value value
	 */
	public DavProperty(String namespace, String name, int depth,  String prefix, String lang, String value) {
		this.namespace = namespace;
		this.name = name;
		this.depth = depth;
		this.prefix = prefix;
		this.lang = lang;
		this.value = value;
	}

	/**
	 * Sets the value of the property.
	 * @param value the value of the property to set
	 */
	public void setValue(String value) {
	    this.value = value;
	}

	/**
	 * Sets the name of the property.
	 * @param name the name of the property
	 */
	public void setName(String name) {
	    this.name = name;
	}

	/**
	 * Sets the namespace of the property.
	 * @param namespace the namespace of the property to set
	 */
	public void setNamespace(String namespace) {
	    this.namespace = namespace;
	}

	/**
	 * Sets the prefix of the property.
	 * @param prefix the prefix of the property name to set
	 */
	public void setPrefix(String prefix) {
	    this.prefix = prefix;
	}

	/**
	 * Sets the language of the property.
	 * @param lang the language of the property to set
	 */
	public void setLang(String lang) {
	    this.lang = lang;
	}

	/**
	 * Provides the clonable DavProperty object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {

		// All fields are immutable Strings or an int, so a field-by-field copy needs no deep
		// copying.
		return super.clone();

	}

}
