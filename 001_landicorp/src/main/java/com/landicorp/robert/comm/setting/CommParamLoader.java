/*
 * Loading maps the tag to a class name through PARAM_CLASSES and builds that class by reflection.
 * It then calls its one-argument XCP_set methods with the trimmed text of each child of the first
 * element with the tag's name. Saving walks the public no-argument XCP_get methods and writes
 * their String.valueOf results under params and the tag. A round trip keeps only the properties
 * that have both accessors and an int, short or float setter.
 */
package com.landicorp.robert.comm.setting;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Reads and writes communication parameters as XML. The first element named by the tag holds
 * one child element per property, e.g. &lt;audio&gt;&lt;SendBaud&gt;3000&lt;/SendBaud&gt;&lt;/audio&gt;,
 * mapped onto the XCP_set / XCP_get accessors of the parameter class the tag stands for.
 * Every failure, a missing resource included, gives null (or false), and callers fall back to
 * their defaults.
 */
public class CommParamLoader<T> {

    private static final String ROOT_TAG = "params";
    private static final String ACCESSOR_GET = "XCP_get";
    private static final String ACCESSOR_SET = "XCP_set";
    /**
     * Only these tags can be loaded; saving works for any value, whatever its tag.
     */
    private static final Map<String, String> PARAM_CLASSES = new HashMap<String, String>();

    static {
        PARAM_CLASSES.put("audio", "com.landicorp.robert.comm.setting.AudioCommParam");
        PARAM_CLASSES.put("bluetooth", "com.landicorp.liu.comm.api.BluetoothCommParam");
    }

    private final String mTagName;

    public CommParamLoader(String tagName) {
        mTagName = tagName;
    }

    public T LoadFromResource(String resPath) {
        // The class loader resolves the path from the classpath root, and a missing resource gives
        // null before any parsing.
        InputStream in = CommParamLoader.class.getClassLoader().getResourceAsStream(resPath);
        if (in == null) {
            return null;
        }
        // load closes the stream whether parsing succeeds or not.
        return load(in);
    }

    public T LoadFromFileSystem(String path) {
        try {
            // A missing or unreadable file throws here and turns into null.
            return load(new FileInputStream(new File(path)));
        } catch (Exception e) {
            return null;
        }
    }

    public boolean SaveToFileSystem(String path, T value) {
        if (value == null) {
            return false;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(ROOT_TAG);
            Element param = doc.createElement(mTagName);
            doc.appendChild(root);
            root.appendChild(param);
            // getMethods includes public inherited methods in no fixed order, so the order of
            // elements in the file may vary. XCP_getSendBaud, for example, becomes the element
            // SendBaud.
            for (Method m : value.getClass().getMethods()) {
                if (m.getName().startsWith(ACCESSOR_GET) && m.getParameterTypes().length == 0) {
                    Element item = doc.createElement(m.getName().substring(ACCESSOR_GET.length()));
                    // An int writes as "3000" and a float as "1.0", both of which set parses back.
                    item.setTextContent(String.valueOf(m.invoke(value)));
                    param.appendChild(item);
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The indentation adds whitespace text nodes, which load skips along with all other
            // non-element nodes.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            OutputStream out = new FileOutputStream(path);
            try {
                transformer.transform(new DOMSource(doc), new StreamResult(out));
            } finally {
                // Closed even when the transform throws, before the failure turns into false.
                out.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private T load(InputStream in) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            // Searches the whole document, so on load the root element's name is never checked.
            NodeList params = doc.getElementsByTagName(mTagName);
            String className = PARAM_CLASSES.get(mTagName);
            // A file without the element, or a tag missing from PARAM_CLASSES, gives null.
            if (params.getLength() == 0 || className == null) {
                return null;
            }
            // The parameter class needs a public no-argument constructor, or the load gives null.
            Object value = Class.forName(className).getConstructor().newInstance();
            NodeList items = params.item(0).getChildNodes();
            for (int i = 0; i < items.getLength(); i++) {
                Node item = items.item(i);
                // Only element children count, so whitespace and comments between the properties
                // are skipped.
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    set(value, item.getNodeName(), item.getTextContent().trim());
                }
            }
            // The cast is unchecked: the class comes from the tag, not from T.
            return (T) value;
        } catch (Exception e) {
            // One unknown property or one bad number fails the whole load, and nothing is returned
            // partly filled.
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                // nothing left to do
            }
        }
    }

    /**
     * Takes the first public one-argument method named XCP_set plus the element name:
     * "<SendBaud>3000</SendBaud>" calls XCP_setSendBaud(3000) when that method takes an int. A
     * text that does not parse throws NumberFormatException.
     */
    private static void set(Object target, String name, String text) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(ACCESSOR_SET + name) && m.getParameterTypes().length == 1) {
                Class<?> type = m.getParameterTypes()[0];
                if (type == int.class) {
                    m.invoke(target, Integer.parseInt(text));
                } else if (type == short.class) {
                    m.invoke(target, Short.parseShort(text));
                } else if (type == float.class) {
                    m.invoke(target, Float.parseFloat(text));
                } else {
                    throw new IllegalArgumentException("unsupported type of " + name);
                }
                return;
            }
        }
        // An element with no matching setter fails the load, and load turns that into null.
        throw new IllegalArgumentException("no parameter " + name);
    }
}
