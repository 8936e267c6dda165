/*
 * Turns objects into dom4j XML text and back, picking a Converter for each value by its runtime
 * class. serialize builds a document whose root "XML" element records the class name, lets that
 * class's converter fill it, optionally runs an XSLT Transformer over it, and returns the text.
 * rebuild parses text with the configured SAXReader, loads the root's class through loadClass's
 * allow list and lets that class's converter rebuild it. Both entry points reset the shared
 * references map and currentRef counter at the start and drop the map at the end, so
 * registerObject, getObject and getReference only work during such a call. The inner converters
 * are non-static, so nested values go back through getConverter and loadClass of the same
 * instance.
 */
package de.bramezo.xml.serializer;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * XMLSerializer, a java to xml seralizer. In the following written XML means
 * XML using dom4j.
 *
 */
public class XMLSerializer {
	/**
	 * Class keys mapped to Converter values; besides driving getConverter, the keys form the allow
	 * list in loadClass, so registering a converter also widens what XML may name.
	 */
	private HashMap converters = new HashMap();
	/**
	 * Live only while serialize or rebuild runs; it is null before the first call and after each
	 * one, and registerObject would then throw NullPointerException.
	 */
	private HashMap references;
	/**
	 * Last __id given out by getReference; reset to 0 per call, so ids start at 1 in each
	 * document.
	 */
	private int currentRef = 0;
	/**
	 * When true, getConverter falls back to a new DefaultConverter instead of throwing for classes
	 * with no registered match.
	 */
	private boolean useDefaultConverter;
	/**
	 * Returned by getConverter(null); the array, list and map converters use it for null entries.
	 */
	private NullConverter nullConverter = new NullConverter();
	/**
	 * One reader shared by every rebuild(String) call on this instance.
	 */
	private SAXReader reader = createReader();
	
	/**
	 * Creates the reader of a serializer, with external entities and DTDs disabled.
	 */
	private static SAXReader createReader() {
		SAXReader saxReader = new SAXReader();
		// One try covers all three calls, so a rejected feature skips the ones after it; the
		// reader is returned either way.
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException ex) {
			ex.printStackTrace();
		}
		return saxReader;
	}
	
	/**
	 * Primitive and wrapper classes are distinct Class keys, so each is registered twice.
	 * Hashtable and HashMap reach MapConverter by the superclass walk in getConverter, and
	 * ArrayList reaches ListConverter by the interface walk.
	 */
	public XMLSerializer(boolean useDefaultConverter){
		this.useDefaultConverter = useDefaultConverter;
		registerConverter(Class.class, new ClassConverter());
		registerConverter(byte.class, new ByteConverter());
		registerConverter(Byte.class, new ByteConverter());
		registerConverter(short.class, new ShortConverter());
		registerConverter(Short.class, new ShortConverter());
		registerConverter(long.class, new LongConverter());
		registerConverter(Long.class, new LongConverter());
		registerConverter(boolean.class, new BooleanConverter());
		registerConverter(Boolean.class, new BooleanConverter());
		registerConverter(int.class, new IntConverter());
		registerConverter(Integer.class, new IntConverter());
		registerConverter(float.class, new FloatConverter());
		registerConverter(Float.class, new FloatConverter());
		registerConverter(double.class, new DoubleConverter());
		registerConverter(Double.class, new DoubleConverter());
		registerConverter(Character.class, new CharacterConverter());
		registerConverter(Locale.class, new LocaleConverter());
		registerConverter(Date.class, new DateConverter());
		registerConverter(Timestamp.class, new TimestampConverter());
		registerConverter(String.class, new StringConverter());
		registerConverter(Dictionary.class, new MapConverter());
		registerConverter(AbstractMap.class, new MapConverter());
		registerConverter(StringBuffer.class, new StringBufferConverter());
		registerConverter(List.class, new ListConverter());
	}
	
	/**
	 * Walks from clazz up through its superclasses and returns the first declared field with that
	 * name, private ones included; returns null instead of throwing when no class in the chain
	 * declares it.
	 */
	public static Field getDeclaredField(Class clazz, String name) throws SecurityException, NoSuchFieldException {
	    Field field = null;
	    Class testClazz = clazz; 
	    while (testClazz != null && field == null) {
	    	try {
	    		field = testClazz.getDeclaredField(name);
	    	} catch (Exception ex) {
	    		// ignore, because this class has no field like that
	    	}
	    	testClazz = testClazz.getSuperclass();
	    }
	    return field;
	}
	
	/**
	 * Loads a class named in the XML without initializing it. Besides arrays, only the program's own
	 * classes and those a registered converter reads are allowed, so the XML can't have any other
	 * class created.
	 */
	public Class loadClass(String name) throws ClassNotFoundException {
		// Initialization is off, so static initializers don't run merely to check a name.
		Class clazz = Class.forName(name, false, XMLSerializer.class.getClassLoader());
		// Arrays pass on their own class; each item's class is checked again when ArrayConverter
		// loads it.
		if(clazz.isArray() || name.startsWith("de.bramezo.")){
			return clazz;
		}
		// Assignability lets subclasses of registered types through, e.g. java.util.HashMap passes
		// via AbstractMap and java.util.ArrayList via List.
		for(Object registered : converters.keySet()){
			if(((Class)registered).isAssignableFrom(clazz)){
				return clazz;
			}
		}
		throw new ClassNotFoundException("Class not allowed in XML: " + name);
	}
	
	/**
	 * Registers a object with a corresponding element. Will be used later to reuse
	 * already serialized objects.
	 */
	public void registerObject(Object key, Object obj) {
		// getReference expects object keys mapped to their Element, while getObject looks up by a
		// String id, so callers choose the key kind per use.
		references.put(key, obj);
	}
	
	public Object getObject(String id) {
		return references.get(id);
	}
	
	/**
	 * Returns an unique id for an object
	 */
	public int getReference(Object o) {
		// Returns -1 for an unregistered object. Otherwise it reuses the element's __id or stamps
		// the next counter value: the first two objects asked get 1 and 2, and asking for the
		// first again parses "1" back from its attribute.
		Element element = (Element)references.get(o);
		if(element == null) return -1;
		String tmp = element.attributeValue("__id");
		int ref;
		if(tmp != null && tmp.length() > 0){
			ref = Integer.parseInt(tmp);
		}else{
			ref = ++currentRef;
			element.addAttribute("__id", ""+ref);
		}
		return ref;
	}
	
	/**
	 * Registers an object converter for it's class to use e.g. for serializing <code>clazz</code> objects
	 */
	public void registerConverter(Class clazz, Converter ser) {
		converters.put(clazz, ser);
		ser.setXMLSerializer(this);
	}
	
	/**
	 * Gets the Converter of <code>obj</code>
	 */
	public Converter getConverter(Class clazz) {
		// Order of lookup: null class gets nullConverter, arrays a new ArrayConverter, then the
		// exact class and its superclasses, then interfaces, then the default converter, else a
		// RuntimeException.
		Converter ser = null;
		if (clazz == null) {
			ser = nullConverter;
		}
		if(ser == null && clazz.isArray()){
			ser = new ArrayConverter();
		}
		// First try to get serializer for super classes
		Class clz = clazz;
		// For a null class ser is already set, so both walks are skipped and clazz is never
		// dereferenced.
		while(ser == null && clz != null){
			ser = (Converter)converters.get(clz);
			clz = clz.getSuperclass();
		}

		// Second try to get serializer for interfaces
		if (ser == null) {
			clz = clazz;
			while (ser == null && clz != null) {
				// getInterfaces lists only interfaces a class declares directly, so an interface
				// reached only through another interface is not matched.
				Class[] interfaces = clz.getInterfaces();
				for (Class iface : interfaces) {
					ser = (Converter)converters.get(iface);
					if (ser != null) {
						break;
					}
				}
				clz = clz.getSuperclass();
			}
		}
		if(ser == null && useDefaultConverter == true){
			// A fresh DefaultConverter is made on each lookup and tied to this serializer.
			ser = new DefaultConverter();
			ser.setXMLSerializer(this);
		}
		if(ser == null) throw new RuntimeException("No converter for class: "+clazz);
		return ser;
	}
	/**
	 * Rebuilds an object represented by <code>xml</code>
	 */
	public Object rebuild(String xml) throws IOException {
		try{
			// Parse errors and failures during rebuilding are all wrapped into one IOException
			// with the cause kept.
			return rebuild(reader.read(new StringReader(xml)));
		}catch(Exception ex){
			throw new IOException("Could not rebuild Object.", ex);
		}
	}
	/**
	 * Rebuilds an object represented by <code>xml</code>
	 */
	public Object rebuild(Document doc) throws IOException {
		currentRef = 0;
		references = new HashMap();
		Object obj = null;
		// The first node of the document must be the root element carrying a class attribute, as
		// serialize writes it.
		Element root = (Element)doc.node(0);
		try{
			Class clazz = loadClass(root.attributeValue("class"));
			Converter ser = getConverter(clazz);
			// The root has no parent object, hence null.
			obj = ser.rebuild(null, root);
		}catch(ClassNotFoundException cex){
			throw new IOException("Could not rebuild, because class could not be loaded", cex);
		}
		references = null;
		return obj;
	}
	/**
	 * Puts <code>obj</code> into a XML representation without using additional XSLT
	 */
	public String serialize(Object obj) throws IOException {
		return serialize(obj, null);
	}
	/**
	 * Puts <code>obj</code> into a XML representation using <code>transformer</code> as
	 * XSLT
	 */
	public String serialize(Object obj, Transformer transformer) throws IOException {
		currentRef = 0;
		references = new HashMap();
		Document doc = DocumentHelper.createDocument();
		// obj must not be null, since its class picks the converter and names the root.
		Converter ser = getConverter(obj.getClass());
		Element root = doc.addElement("XML");
		root.addAttribute("class", obj.getClass().getName());
		ser.serialize(root, obj);
		// The map is dropped before the optional transform, which works on the finished document
		// alone.
		references = null;
		// The returned text is the transformer's output, so rebuild can read it back only if the
		// XSLT keeps the root and class attributes.
		if(transformer != null){
			DocumentSource source = new DocumentSource(doc);
			try{
				DocumentResult result = new DocumentResult();
				transformer.transform(source, result);
				doc = result.getDocument();
			}catch(TransformerConfigurationException ex){
				throw new IOException("", ex);
			}catch(TransformerException ex){
				throw new IOException("Could not convert XML Document", ex);
			}
		}
		return doc.asXML();
	}
	/*
	 * Functions to support serializing methods called on the input object
	 */
	protected void serializeMethod(Element parent, String method, Class[] types, Object[] params) throws IOException {
		// Each parameter records its declared type in class, used to find the method again, and
		// its runtime type in objectclass, used to pick the converter; params and types are
		// indexed together and params must be non-null.
		Element el = parent.addElement("Method");
		el.addAttribute("name", method);
		for(int i=0;i<params.length;i++){
			Element param  = el.addElement("Parameter");
			param.addAttribute("class", types[i].getName());
			param.addAttribute("objectclass", params[i].getClass().getName());
			Converter converter = getConverter(params[i].getClass());
			if(params[i] instanceof String){
				// This is necessary to have a text node even if the string is empty
				// in the other case the rebuild method would fail
				param.addText(params[i].toString());
			}else{
				converter.serialize(param, params[i]);
			}
		}
	}
	
	public void rebuildMethod(Object obj, Element element){
		try{
			// The child count is taken as the parameter count, so the Method element must hold
			// only Parameter elements, as serializeMethod writes them.
			Class[] paramClasses = new Class[element.nodeCount()];
			Object[] params = new Object[paramClasses.length];
			for(int i=0;i<paramClasses.length;i++){
				Element param = (Element)element.node(i);
				paramClasses[i] = loadClass(param.attributeValue("class"));
				// String parameters were written as bare text, so their first child node is read
				// directly.
				if(param.attributeValue("objectclass").equals("java.lang.String")){
					params[i] = param.node(0).getText();
				}else{
					// read by the converter that serializeMethod wrote it with
					params[i] = getConverter(loadClass(param.attributeValue("objectclass"))).rebuild(obj, param);
				}
			}
			// getMethod finds only public methods whose parameter types equal the recorded
			// declared types exactly.
			Method method = obj.getClass().getMethod(element.attributeValue("name"), paramClasses);
			method.invoke(obj, params);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the object represented by <code>element</code> and puts the in <code>obj</code>
	 */
	public Object rebuild(Object obj, Element element) throws IOException {
		try{
			// obj must be non-null; its class decides which fields and accessors exist.
			Class clazz = obj.getClass();
			for(int i=0;i<element.nodeCount();i++){
				Element child = (Element)element.node(i);
				// Each child is either a Method call to replay or a property named by the
				// element's name.
				if(child.getName().equals("Method")){
					rebuildMethod(obj, child);
				}else{
					String name = child.getName();
					try{
						// Only public fields, inherited ones included, are found here; anything
						// else falls through to the accessor branch.
						Field field = clazz.getField(name);
						if(field.getType().equals(int.class)){
							field.set(obj, new Integer(child.node(0).getText()));
						}else{
							field.set(obj, getConverter(field.getType()).rebuild(obj, child));
						}
					}catch(NoSuchFieldException ex){
						try{
							// The getter's return type gives the setter's parameter type; passing
							// null as the parameter array means a method without parameters.
							Method method = clazz.getMethod("get"+name, null);
							Class type = method.getReturnType();
							method = clazz.getMethod("set"+name, type);
							// A class attribute overrides the getter's type; a missing attribute
							// throws inside this block and is printed like other failures.
							if(!child.attributeValue("class").equals("")){
								type = loadClass(child.attributeValue("class"));
							}
							if(type == int.class){
								Object o = new Integer(child.node(0).getText());
								method.invoke(obj, o);
							}else{
								// The new empty object is handed to the setter first and filled
								// afterwards by recursion, so the property only ends up filled
								// when the setter keeps that same reference.
								Object o = type.newInstance();
								method.invoke(obj, o);
								rebuild(o, child);
							}
						}catch(Exception ex2){
							ex2.printStackTrace();
						}
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			// The outer failure is rethrown as IOException after printing, without the cause
			// attached.
			throw new IOException("Error on deserializing");
		}
		return obj;
	}
	
	/**
	 * Collects declared fields of the class and each superclass, subclass first, including private
	 * and static ones; a null class gives an empty list.
	 */
	public static List getAllFields(Class clazz) {
	    List list = new ArrayList();
	    while(clazz != null) {
		    Field[] fields = clazz.getDeclaredFields();
		    for(int i=0;i<fields.length;i++){
		    	list.add(fields[i]);
		    }
			clazz = clazz.getSuperclass();
	    }
		return list;
	}
	
	/* Converters for build in classes */
	abstract class BaseConverter implements Converter {
		public void setXMLSerializer(XMLSerializer xml) {
		}

		public Element serialize(Element tag, Object object) throws IOException {
			tag.addText(object.toString());
			return tag;
		}
	}
	
	class LongConverter extends BaseConverter {
		public Object rebuild(Object parent, Element tag) throws IOException {
			Node node = tag.node(0);
			return new Long(node.getText());
		}
	}

	class StringConverter extends BaseConverter {
		public Object rebuild(Object parent, Element tag) throws IOException {
			Node node = tag.node(0);
			String ret = "";
			// An empty string is written as no text node at all, so a missing node maps back to
			// "".
			if(node != null){
				ret = new String(node.getText());
			}
			return ret;
		}
	}
	
	class ClassConverter extends BaseConverter {
		public Element serialize(Element tag, Object object) throws IOException {
			Class clazz = (Class)object;
			tag.addText(clazz.getName());
			return tag;
		}
		
		public Object rebuild(Object parent, Element tag) throws IOException {
			Class clazz = null;
			Node node = tag.node(0);
			try {
				// Loads by name without initializing; a failure is printed and null returned.
				clazz = Class.forName(node.getText(), false, XMLSerializer.class.getClassLoader());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return clazz;
		}
	}
	
	class DateConverter extends BaseConverter {
		public Element serialize(Element tag, Object object) throws IOException {
			Date date = (Date)object;
			// Written as milliseconds since the epoch, e.g. new Date(1000) becomes "1000" and
			// parses back to the same instant.
			tag.addText(date.getTime()+"");
			return tag;
		}

		public Object rebuild(Object parent, Element tag) throws IOException {
			Date date = null;
			Node node = tag.node(0);
			try {
				long time = Long.parseLong(node.getText());
				date = new Date(time);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return date;
		}
	}

	class TimestampConverter extends BaseConverter {
		public Element serialize(Element tag, Object object) throws IOException {
			Timestamp date = (Timestamp)object;
			// getTime gives whole milliseconds, so nanoseconds below a millisecond are not kept in
			// the round trip.
			tag.addText(date.getTime()+"");
			return tag;
		}

		public Object rebuild(Object parent, Element tag) throws IOException {
			Timestamp date = null;
			Node node = tag.node(0);
			try {
				long time = Long.parseLong(node.getText());
				date = new Timestamp(time);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return date;
		}
	}

	class StringBufferConverter extends BaseConverter {
		public Object rebuild(Object parent, Element tag) throws IOException {
			Node node = tag.node(0);
			// As with strings, an empty buffer has no text node and rebuilds as an empty buffer.
			return new StringBuffer(node == null ? "" : node.getText());
		}
	}

	
	class ByteConverter extends BaseConverter {
		public Object rebuild(Object parent, Element tag) throws IOException {
			Node node = tag.node(0);
			return new Byte(node.getText());
		}
	}

	class ShortConverter extends BaseConverter {
		public Object rebuild(Object parent, Element tag) throws IOException {
			Node node = tag.node(0);
			return new Short(node.getText());
		}
	}

	
	class IntConverter extends BaseConverter {
		public Object rebuild(Object parent, Element tag) throws IOException {
			Node node = tag.node(0);
			return new Integer(node.getText());
		}
	}

	class CharacterConverter extends BaseConverter {
		public Object rebuild(Object parent, Element tag) throws IOException {
			Node node = tag.node(0);
			// Only the first character of the text is used.
			return new Character(node.getText().charAt(0));
		}
	}

	class FloatConverter extends BaseConverter {
		public Object rebuild(Object parent, Element tag) throws IOException {
			Node node = tag.node(0);
			return new Float(node.getText());
		}
	}

	class DoubleConverter extends BaseConverter {
		public Object rebuild(Object parent, Element tag) throws IOException {
			Node node = tag.node(0);
			return new Double(node.getText());
		}
	}

	class LocaleConverter extends BaseConverter {
		public Object rebuild(Object parent, Element tag) throws IOException {
			Node node = tag.node(0);
			// Locale.toString() gives language_country_variant
			String[] parts = node.getText().split("_", 3);
			return parts.length == 1 ? new Locale(parts[0])
					: parts.length == 2 ? new Locale(parts[0], parts[1])
					: new Locale(parts[0], parts[1], parts[2]);
		}
	}
	
	class BooleanConverter extends BaseConverter {
		public Object rebuild(Object parent, Element tag) throws IOException {
			Node node = tag.node(0);
			// Boolean(String) yields true only for "true" in any case; any other text gives false.
			return new Boolean(node.getText());
		}
	}

	/**
	 * The tag and each item carry class names so rebuild can size and type the array, e.g.
	 * int[]{1,2} becomes two item elements of class java.lang.Integer with texts "1" and "2".
	 */
	class ArrayConverter implements Converter {
		public void setXMLSerializer(XMLSerializer xml) {
		}

		public Element serialize(Element tag, Object array) throws IOException {
			tag.addAttribute("class", array.getClass().getName());
			for (int i = 0; i < Array.getLength(array); i++) { // Alle Items des
															   // Arrays durch den
															   // Converter
															   // jagen
				Element c = tag.addElement("item");
				if(Array.get(array, i) != null){
					Object item = Array.get(array, i);
					c.addAttribute("class", item.getClass().getName());
					Converter ser = getConverter(item.getClass());
					ser.serialize(c, item);
				}else{
					Converter ser = getConverter(null);
					// Null items get no class attribute; the null converter alone writes them.
					ser.serialize(c, null);
				}
			}
			return tag;
		}

		public Object rebuild(Object parent, Element tag) throws IOException {
			Object array = null;
			try {
				Class clazz = loadClass(tag.attributeValue("class"));
				// Array length equals the child count, so the tag must contain only item elements.
				array = Array.newInstance(clazz.getComponentType(), tag.nodeCount());
				for (int i=0;i<tag.nodeCount();i++) {
					Element element = (Element)tag.node(i);
					// Items marked isNull true are skipped, leaving that slot at its default, so
					// positions are kept.
					if (element.attributeValue("isNull") == null || 
						element.attributeValue("isNull").equalsIgnoreCase("true") == false) {
						clazz = loadClass(element.attributeValue("class"));
						Converter ser = getConverter(clazz);
						Object value = ser.rebuild(array, element);
						// Array.set unwraps Integer and other wrappers into primitive arrays such
						// as int[].
						Array.set(array, i, value);
					}
				}
			} catch (ClassNotFoundException e) {
				// A class that fails to load stops the loop; the array built so far, or null, is
				// returned.
				e.printStackTrace();
			}
			return array;
		}
	}

	/**
	 * Writes items like ArrayConverter, but rebuilds into the instance getInstance returns,
	 * appending in document order.
	 */
	class ListConverter extends AbstractConverter {
		public Element serialize(Element tag, Object array) throws IOException {
			tag.addAttribute("class", array.getClass().getName());
			List<?> list = (List<?>)array;
			for (int i = 0; i < list.size(); i++) { // Alle Items der
															   // Liste durch den
															   // Converter
															   // jagen
				Element c = tag.addElement("item");
				if(list.get(i) != null){
					Object item = list.get(i);
					c.addAttribute("class", item.getClass().getName());
					Converter ser = getConverter(item.getClass());
					ser.serialize(c, item);
				}else{
					Converter ser = getConverter(null);
					ser.serialize(c, null);
				}
			}
			return tag;
		}


		public void rebuild(List list, Element tag) throws IOException {
			try {
				for (int i=0;i<tag.nodeCount();i++) {
					Element element = (Element)tag.node(i);
					if (element.attributeValue("isNull") == null || 
						element.attributeValue("isNull").equalsIgnoreCase("true") == false) {
						Class clazz = loadClass(element.attributeValue("class"));
						Converter ser = getConverter(clazz);
						Object value = ser.rebuild(list, element);
						// Skipped null items shrink the list, so [a, null, b] rebuilds as [a, b].
						list.add(value);
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		public Object rebuild(Object parent, Element tag) throws IOException {
			Object obj = null;
			try {
				obj = getInstance(parent, tag);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// If getInstance fails, obj stays null and the cast passes null on to the item loop.
			rebuild((List)obj, tag);
			return obj;
		}
	}

	class MapConverter extends AbstractConverter {
		/**
		 * Writes a key element followed by its value element for each entry, each converted by its
		 * own runtime class.
		 */
		public Element serialize(Element tag, Object hash) throws IOException {
			Map map = (Map)hash;
			Set set = map.keySet();
			Iterator iter = set.iterator();
			while(iter.hasNext()) {
				Object key = iter.next();
				Object value = map.get(key);
				Element k = tag.addElement("key");
				k.addAttribute("class", key == null ? null : key.getClass().getName());
				Converter ser = getConverter(key == null ? null : key.getClass());
				ser.serialize(k, key);
				Element v = tag.addElement("value");
				v.addAttribute("class", value == null ? null : value.getClass().getName());
				ser = getConverter(value == null ? null : value.getClass());
				ser.serialize(v, value);
			}
			return tag;
		}
		
		protected void rebuild(Map map, Element parent) throws IOException {
			// Reads nodes in pairs, i as key and i+1 as value, so keys and values must alternate
			// strictly.
			for(int i=0;i<parent.nodeCount();i+=2){
				try{
					Element keyE = (Element)parent.node(i);
					Object key = rebuildObject(map, keyE);
					Element valueE = (Element)parent.node(i+1);
					Object value = rebuildObject(map, valueE);
					map.put(key, value);
				}catch(ClassNotFoundException ex){
					ex.printStackTrace();
				}
			}
		}
		
		public Object rebuild(Object parent, Element tag) throws IOException {
			Object obj = null;
			try {
				obj = getInstance(parent, tag);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			rebuild((Map)obj, tag);
			return obj;
		}
	}

	/**
	 * Round-trips a TestClass with the default converter enabled, prints both XML texts, whether
	 * they match, and the elapsed nanoseconds.
	 */
	public static void main(String[] args) {
		long start = System.nanoTime();
		XMLSerializer ser = new XMLSerializer(true);
		try {
			String xml = ser.serialize(new TestClass());
			System.out.println(xml);
			// Parses with DocumentHelper.parseText rather than the configured reader.
			Object obj = ser.rebuild(DocumentHelper.parseText(xml));
			String xml2 = ser.serialize(obj);
			System.out.println(xml2);
			System.out.println(xml.equals(xml2));
		} catch (Exception e) {
			e.printStackTrace();
		}
		long end = System.nanoTime();
		System.out.println((end-start));
	}
	
}
