/*
 * Builds a name-keyed registry of media types during class initialization. Each public constant is
 * created through register, which stores a name and description pair in a shared TreeMap the first
 * time that name is seen, and otherwise hands back the instance the map already holds. Constants
 * are initialized in textual order, so the first constant declared for a given name decides the
 * instance and description that every later constant with that name shares. Callers read single
 * types through the constants and the full set through getTypes, whose map iterates in natural
 * String order of the names.
 */
package com.calnemex.common.licensing.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * Registry of known media types, keyed by their name.
 */
public final class MediaTypes {
	// Declared before the constants so that registering them does not get
	// reset by this initializer.
	private static volatile TreeMap<String, MediaTypes> _types = null;

	public static final MediaTypes APPLICATION_ALL = register(
			"application/*", "All application documents");
	public static final MediaTypes APPLICATION_ALL_XML = register(
			"application/*+xml", "All application/*+xml documents");
	public static final MediaTypes APPLICATION_ATOM = register(
			"application/atom+xml", "Atom document");
	public static final MediaTypes APPLICATION_MSOFFICE_ONETOC = register(
			"application/onenote", "Microsoft Office OneNote 2007 TOC");
	/**
	 * This has the same name as the constant above, so register finds the existing entry and
	 * returns it. The field refers to the very instance APPLICATION_MSOFFICE_ONETOC holds, and its
	 * description is "Microsoft Office OneNote 2007 TOC", not the text passed here.
	 */
	public static final MediaTypes APPLICATION_MSOFFICE_ONETOC2 = register(
			"application/onenote", "Office OneNote 2007 TOC");
	public static final MediaTypes APPLICATION_ATOMPUB_CATEGORY = register(
			"application/atomcat+xml", "Atom category document");
	public static final MediaTypes APPLICATION_ATOMPUB_SERVICE = register(
			"application/atomsvc+xml", "Atom service document");
	public static final MediaTypes APPLICATION_COMPRESS = register(
			"application/x-compress", "Compressed file");
	public static final MediaTypes APPLICATION_ECORE = register(
			"application/x-ecore+xmi+xml", "EMOF ECore metamodel");
	public static final MediaTypes APPLICATION_FLASH = register(
			"application/x-shockwave-flash", "Shockwave Flash object");
	public static final MediaTypes APPLICATION_GNU_TAR = register(
			"application/x-gtar", "GNU Tar archive");
	public static final MediaTypes APPLICATION_GNU_ZIP = register(
			"application/x-gzip", "GNU Zip archive");
	public static final MediaTypes APPLICATION_HTTP_COOKIES = register(
			"application/x-http-cookies", "HTTP cookies");
	public static final MediaTypes APPLICATION_JAVA = register(
			"application/java", "Java class");
	public static final MediaTypes APPLICATION_JAVA_ARCHIVE = register(
			"application/java-archive", "Java archive");
	public static final MediaTypes APPLICATION_JAVA_OBJECT = register(
			"application/x-java-serialized-object", "Java serialized object");
	/**
	 * The "+gwt" and "+xml" suffixes make these keys different from
	 * "application/x-java-serialized-object", so each of the three gets its own instance.
	 */
	public static final MediaTypes APPLICATION_JAVA_OBJECT_GWT = register(
			"application/x-java-serialized-object+gwt",
			"Java serialized object (using GWT-RPC encoder)");
	public static final MediaTypes APPLICATION_JAVA_OBJECT_XML = register(
			"application/x-java-serialized-object+xml",
			"Java serialized object (using JavaBeans XML encoder)");
	public static final MediaTypes APPLICATION_JAVASCRIPT = register(
			"application/x-javascript", "Javascript document");
	public static final MediaTypes APPLICATION_JNLP = register(
			"application/x-java-jnlp-file", "JNLP");
	public static final MediaTypes APPLICATION_JSON = register(
			"application/json", "JavaScript Object Notation document");
	public static final MediaTypes APPLICATION_LATEX = register(
			"application/x-latex", "LaTeX");
	public static final MediaTypes APPLICATION_MAC_BINHEX40 = register(
			"application/mac-binhex40", "Mac binhex40");
	public static final MediaTypes APPLICATION_MATHML = register(
			"application/mathml+xml", "MathML XML document");
	public static final MediaTypes APPLICATION_MSML = register(
			"application/msml+xml", "Media Server Markup Language");
	public static final MediaTypes APPLICATION_OCTET_STREAM = register(
			"application/octet-stream", "Raw octet stream");
	public static final MediaTypes APPLICATION_PDF = register(
			"application/pdf", "Adobe PDF document");
	public static final MediaTypes APPLICATION_POSTSCRIPT = register(
			"application/postscript", "Postscript document");
	/**
	 * Only the name is checked for duplicates. This entry and APPLICATION_RDF_TURTLE carry
	 * identical descriptions but different names, so both are stored.
	 */
	public static final MediaTypes APPLICATION_RDF_TRIG = register(
			"application/x-trig",
			"Plain text serialized Resource Description Framework document");
	public static final MediaTypes APPLICATION_RDF_TRIX = register(
			"application/trix",
			"Simple XML serialized Resource Description Framework document");
	public static final MediaTypes APPLICATION_RDF_TURTLE = register(
			"application/x-turtle",
			"Plain text serialized Resource Description Framework document");
	public static final MediaTypes APPLICATION_RDF_XML = register(
			"application/rdf+xml",
			"Normalized XML serialized Resource Description Framework document");
	public static final MediaTypes APPLICATION_RELAXNG_COMPACT = register(
			"application/relax-ng-compact-syntax",
			"Relax NG Schema document, Compact syntax");
	public static final MediaTypes APPLICATION_RELAXNG_XML = register(
			"application/x-relax-ng+xml", "Relax NG Schema document, XML syntax");
	public static final MediaTypes APPLICATION_RSS = register(
			"application/rss+xml", "Really Simple Syndication document");
	public static final MediaTypes APPLICATION_RTF = register(
			"application/rtf", "Rich Text Format document");
	public static final MediaTypes APPLICATION_SDP = register(
			"application/sdp", "Session Description Protocol");
	public static final MediaTypes APPLICATION_SPARQL_RESULTS_JSON = register(
			"application/sparql-results+json",
			"SPARQL Query Results JSON document");
	public static final MediaTypes APPLICATION_SPARQL_RESULTS_XML = register(
			"application/sparql-results+xml",
			"SPARQL Query Results XML document");
	public static final MediaTypes APPLICATION_SPSS_SAV = register(
			"application/x-spss-sav", "SPSS Data");
	public static final MediaTypes APPLICATION_SPSS_SPS = register(
			"application/x-spss-sps", "SPSS Script Syntax");
	public static final MediaTypes APPLICATION_STATA_STA = register(
			"application/x-stata", "Stata data file");
	public static final MediaTypes APPLICATION_STUFFIT = register(
			"application/x-stuffit", "Stuffit archive");
	public static final MediaTypes APPLICATION_TAR = register(
			"application/x-tar", "Tar archive");
	public static final MediaTypes APPLICATION_TEX = register(
			"application/x-tex", "Tex file");
	public static final MediaTypes APPLICATION_TROFF_MAN = register(
			"application/x-troff-man", "Man page");
	public static final MediaTypes APPLICATION_VOICEXML = register(
			"application/voicexml+xml", "VoiceXML");
	public static final MediaTypes APPLICATION_W3C_SCHEMA = register(
			"application/x-xsd+xml", "W3C XML Schema document");
	public static final MediaTypes APPLICATION_W3C_XSLT = register(
			"application/xslt+xml", "W3C XSLT Stylesheet");
	public static final MediaTypes APPLICATION_WORD = register(
			"application/msword", "Microsoft Word document");
	public static final MediaTypes APPLICATION_WWW_FORM = register(
			"application/x-www-form-urlencoded", "Web form (URL encoded)");
	public static final MediaTypes APPLICATION_XHTML = register(
			"application/xhtml+xml", "XHTML document");
	public static final MediaTypes APPLICATION_XMI = register(
			"application/xmi+xml", "XMI document");
	/**
	 * This repeats the name of APPLICATION_XMI, so the map keeps a single "application/xmi+xml"
	 * entry and both fields point to the same object.
	 */
	public static final MediaTypes APPLICATION_XMI_XML = register(
			"application/xmi+xml", "XMI document");
	public static final MediaTypes APPLICATION_XML = register(
			"application/xml", "XML document");
	public static final MediaTypes APPLICATION_XML_DTD = register(
			"application/xml-dtd", "XML DTD");
	public static final MediaTypes APPLICATION_XQUERY = register(
			"application/xquery", "XQuery document");
	public static final MediaTypes APPLICATION_ZIP = register(
			"application/zip", "Zip archive");
	/**
	 * The registry is not split by top-level type. Audio, image and the other families share the
	 * one map ordered by full name, so "application/..." entries come before "audio/..." ones.
	 */
	public static final MediaTypes AUDIO_ALL = register("audio/*",
			"All audios");
	public static final MediaTypes AUDIO_BASIC = register("audio/basic",
			"AU audio");
	public static final MediaTypes AUDIO_MIDI = register("audio/midi",
			"MIDI audio");
	public static final MediaTypes AUDIO_MPEG = register("audio/mpeg",
			"MPEG audio (MP3)");
	public static final MediaTypes AUDIO_REAL = register("audio/x-pn-realaudio",
			"Real audio");
	public static final MediaTypes AUDIO_WAV = register("audio/x-wav",
			"Waveform audio");
	public static final MediaTypes IMAGE_ALL = register("image/*",
			"All images");
	public static final MediaTypes IMAGE_BMP = register("image/bmp",
			"Windows bitmap");
	public static final MediaTypes IMAGE_GIF = register("image/gif",
			"GIF image");
	public static final MediaTypes IMAGE_ICON = register("image/x-icon",
			"Windows icon (Favicon)");
	public static final MediaTypes IMAGE_JPEG = register("image/jpeg",
			"JPEG image");
	public static final MediaTypes IMAGE_PNG = register("image/png",
			"PNG image");
	public static final MediaTypes IMAGE_SVG = register("image/svg+xml",
			"Scalable Vector Graphics");
	public static final MediaTypes IMAGE_TIFF = register("image/tiff",
			"TIFF image");
	public static final MediaTypes MESSAGE_ALL = register("message/*",
			"All messages");
	public static final MediaTypes MESSAGE_HTTP = register("message/http",
			"HTTP message");
	public static final MediaTypes MODEL_ALL = register("model/*",
			"All models");
	public static final MediaTypes MODEL_VRML = register("model/vrml", "VRML");
	public static final MediaTypes MULTIPART_ALL = register("multipart/*",
			"All multipart data");
	public static final MediaTypes MULTIPART_FORM_DATA = register(
			"multipart/form-data", "Multipart form data");
	public static final MediaTypes TEXT_ALL = register("text/*", "All texts");
	public static final MediaTypes TEXT_CALENDAR = register("text/calendar",
			"iCalendar event");
	public static final MediaTypes TEXT_CSS = register("text/css",
			"CSS stylesheet");
	public static final MediaTypes TEXT_CSV = register("text/csv",
			"Comma-separated Values");
	public static final MediaTypes TEXT_DAT = register("text/x-fixed-field",
			"Fixed-width Values");
	public static final MediaTypes TEXT_HTML = register("text/html",
			"HTML document");
	public static final MediaTypes TEXT_J2ME_APP_DESCRIPTOR = register(
			"text/vnd.sun.j2me.app-descriptor", "J2ME Application Descriptor");
	public static final MediaTypes TEXT_JAVASCRIPT = register("text/javascript",
			"Javascript document");
	public static final MediaTypes TEXT_PLAIN = register("text/plain",
			"Plain text");
	public static final MediaTypes TEXT_RDF_N3 = register("text/n3",
			"N3 serialized Resource Description Framework document");
	public static final MediaTypes TEXT_RDF_NTRIPLES = register(
			"text/n-triples",
			"N-Triples serialized Resource Description Framework document");
	public static final MediaTypes TEXT_TSV = register(
			"text/tab-separated-values", "Tab-separated Values");
	public static final MediaTypes TEXT_URI_LIST = register("text/uri-list",
			"List of URIs");
	public static final MediaTypes TEXT_VCARD = register("text/x-vcard",
			"vCard");
	/**
	 * "text/xml" and "application/xml" are separate keys. Names are compared exactly and
	 * case-sensitively, so two spellings of a name are never merged.
	 */
	public static final MediaTypes TEXT_XML = register("text/xml", "XML text");
	public static final MediaTypes VIDEO_ALL = register("video/*",
			"All videos");
	public static final MediaTypes VIDEO_AVI = register("video/x-msvideo",
			"AVI video");
	public static final MediaTypes VIDEO_MP4 = register("video/mp4",
			"MPEG-4 video");
	public static final MediaTypes VIDEO_MPEG = register("video/mpeg",
			"MPEG video");
	public static final MediaTypes VIDEO_QUICKTIME = register("video/quicktime",
			"Quicktime video");
	public static final MediaTypes VIDEO_WMV = register("video/x-ms-wmv",
			"Windows movie");
	/**
	 * This is set once by the constructor and is never changed by this class. It equals the key
	 * under which register stored the instance.
	 */
	private String name;
	/**
	 * The description is stored as given and is not consulted when register decides whether a name
	 * is new.
	 */
	private String description;

	/**
	 * The constructor is package-private, so classes in this package can build instances that
	 * bypass register and are absent from the map. Outside the package, instances come only from
	 * register, the constants or getTypes.
	 */
	MediaTypes(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The map is created lazily on first use, which is the first register call made while the
	 * constants are initialized. It returns the live TreeMap, not a copy, so entries put or
	 * removed through it change what register and later lookups see.
	 */
	public static Map<String, MediaTypes> getTypes() {
		if (_types == null) {
			_types = new TreeMap<String, MediaTypes>();
		}
		return (_types);
	}

	/**
	 * Registers the type unless one with the same name exists already, and
	 * returns the registered instance for that name.
	 */
	public synchronized static MediaTypes register(String name,
			String description) {
		// Holding the class lock across the check and the put makes the containsKey-then-put pair
		// atomic with respect to other register calls. As a result, two threads registering the
		// same name cannot both create an instance.
		if (!getTypes().containsKey(name)) {
			MediaTypes type = new MediaTypes(name, description);
			getTypes().put(name, type);
		}
		// This returns the mapped instance rather than the local one, so a duplicate name yields
		// the first registration. For example, register("application/zip", "x") returns
		// APPLICATION_ZIP with its description "Zip archive".
		return (getTypes().get(name));
	}
}
