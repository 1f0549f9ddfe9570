/*
 * Base SAX handler that tracks the current element as a lowercased path such as "/gpx/wpt/name/",
 * so subclasses can match elements through tagPath. startElement pushes the tag onto tags and the
 * extended prefix onto path. endElement checks that the closing tag matches the top entry, pops
 * both, and leaves tagPath set to the path of the element just closed, which is what subclasses
 * test after calling super. Text collects in value, which each start tag clears, and endLineValue
 * is called at newlines. Each callback throws a SAXException once the owning process is cancelled.
 */
package briveto.gpsplot.tools.importexport;

import java.util.Vector;

import briveto.gpsplot.units.Units;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MyXMLHandler extends DefaultHandler {
    protected Locator locator;
    protected MyParser process;
    protected StringBuffer value;
    protected Vector<String> path;
    protected Vector<String> tags;
    /**
     * groupe starts as the file name without its extension. Subclasses use it as the default group
     * for imported points.
     */
    protected String groupe, tagPath, tagName;

    public MyXMLHandler(MyParser process) {
        int ps;

        this.process = process;

        this.value = new StringBuffer();
        this.groupe = process.file.getName();
        // The check ps > 0 keeps a name that starts with a dot whole. "trip.gpx" becomes "trip",
        // while ".gpx" stays ".gpx".
        ps = this.groupe.lastIndexOf(".");
        if (ps > 0)
            this.groupe = this.groupe.substring(0, ps);

        this.path = new Vector<String>();
        // path holds the root "/" plus one prefix per open element, so its last entry is the
        // prefix of the innermost open element.
        this.path.add("/");
        this.tags = new Vector<String>();
        this.tagName = "";
        this.tagPath = "/";
    }

//------ Overriden methods -----------------------------------------------------------------------

    protected void endLineValue() throws SAXException {}

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (process.isCancel())
            throw(new SAXException("Import cancelled"));

        if (qName.equals(""))
            tagName = localName.toLowerCase();
        else
            tagName = qName.toLowerCase();

        // A closing tag that does not match the innermost open tag, or one with nothing open,
        // stops the parse.
        if ((tags.size() <= 0) || !tags.get(tags.size() - 1).equals(tagName))
            throw(new SAXException("Invalid end tag '" + qName + "'"));

        tags.remove(tags.size() - 1);
        path.remove(path.size() - 1);
        // After the pop, the last entry is the parent's prefix, so tagPath becomes the full path
        // of the closed element. Closing "name" under "/gpx/wpt/" gives "/gpx/wpt/name/".
        tagPath = path.get(path.size() - 1) + tagName + "/";
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // value holds only text seen since the latest start tag. At a parent's end tag it
        // therefore still contains its last child's text, plus any text after that child.
        value.delete(0, value.length());

        if (process.isCancel())
            throw (new SAXException("Import cancelled"));

        // qName is empty when the parser reports only localName. Lowercasing makes tag matching
        // case-insensitive.
        if (qName.equals(""))
            tagName = localName.toLowerCase();
        else
            tagName = qName.toLowerCase();

        tags.add(tagName);
        tagPath = path.get(path.size() - 1) + tagName + "/";
        path.add(tagPath);
    }

    /**
     * The attribute getters return unDef when the attribute is missing. The numeric ones throw a
     * SAXException that quotes the text when it is present but cannot be parsed.
     */
    protected String getAttributeString(Attributes attributes, String qName, String unDef) {
        String val;

        val = attributes.getValue(qName);
        if (val == null)
            val = unDef;
        return(val);
    }

    protected float getAttributeFloat(Attributes attributes, String qName, float unDef) throws SAXException {
        String val;

        val = attributes.getValue(qName);
        if (val != null)
            try {
                unDef = Units.parseFloat(val);
            } catch (Exception exception)
            {
                throw(new SAXException("Invalid float value in '" + val + "'"));
            }
        return(unDef);
    }

    protected double getAttributeDouble(Attributes attributes, String qName, double unDef) throws SAXException {
        String val;

        val = attributes.getValue(qName);
        if (val != null)
            try {
                unDef = Units.parseDouble(val);
            } catch (Exception exception)
            {
                throw(new SAXException("Invalid double value in '" + val + "'"));
            }
        return(unDef);
    }

    protected int getAttributeInt(Attributes attributes, String qName, int unDef) throws SAXException {
        String val;

        val = attributes.getValue(qName);
        if (val != null)
            try {
                unDef = Integer.parseInt(val);
            } catch (Exception exception)
            {
                throw(new SAXException("Invalid integer value in '" + val + "'"));
            }
        return(unDef);
    }

    protected long getAttributeLong(Attributes attributes, String qName, long unDef) throws SAXException {
        String val;

        val = attributes.getValue(qName);
        if (val != null)
            try {
                unDef = Long.parseLong(val);
            } catch (Exception exception)
            {
                throw(new SAXException("Invalid long value in '" + val + "'"));
            }
        return(unDef);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        int i, l;

        l = length;
        if (process.isCancel())
            throw(new SAXException("Import cancelled"));

        // drop trailing control characters
        while (l > 0 && ch[start + l - 1] < 32) l--;

        // The trim applies per chunk, because SAX may split one element's text across several
        // calls. Trimmed characters are still checked for newlines below.
        for (i=0; i!=l; i++) {
            switch (ch[start + i]) {
            case 0x82:
                ch[start + i] = '\'';
                break;
            }
            value.append(ch[start + i]);
            // endLineValue runs after the newline has been appended to value.
            if (ch[start + i] == '\n')
                endLineValue();
        }
        // The trimmed tail triggers at most one endLineValue call, whatever its length. For
        // "ab\n\n", l is 2 and the first '\n' of the tail causes the single call.
        if (length > l) {
            for (i=l; i!=length; i++) {
                if (ch[start + i] == '\n') {
                    endLineValue();
                    break;
                }
            }
        }
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        super.setDocumentLocator(locator);
        // The locator is kept for subclasses.
        this.locator = locator;
    }
}
