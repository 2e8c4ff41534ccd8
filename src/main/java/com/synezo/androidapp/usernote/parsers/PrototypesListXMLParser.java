/*
 * Parses one prototype or a list of them into Prototype objects. The base class gathers element
 * text and decodes each imageBase64 block. This class keeps the pending id, name, modify and
 * sizeFromFolder values, and when a prototype or prototypes element closes it turns them into a
 * Prototype added to the prototypes list. initParse clears that list at the start of every parse,
 * and parsePrototypes returns this same list object.
 */
package com.synezo.androidapp.usernote.parsers;

import android.content.Context;

import com.synezo.androidapp.utils.FileUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class PrototypesListXMLParser extends ImageBase64Parser
{
    private static final String TAG_LIST = "prototypesList";
    private static final String TAG_PROTOTYPE = "prototype"; 
    private static final String TAG_PROTOTYPES = "prototypes";
    private static final String TAG_ID = "id";
    private static final String TAG_NAME = "name";
    private static final String TAG_MODIFY = "modify";
    private static final String TAG_IMAGE = "imageBase64";
    private static final String TAG_SIZE = "sizeFromFolder";

    long id = -1;
    String name = null;
    String modify = null;
    String image = null;
    String size = null;
    List<Prototype> prototypes = new ArrayList<>();

    public PrototypesListXMLParser(Context context)
    {
        super(context);
    }

    @Override
    protected void initParse()
    {
        super.initParse();

        id = -1;
        name = null;
        modify = null;
        image = null;
        size = null;
        prototypes.clear();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        if (tagName != null) {
            // Only a leaf end tag stores a value; an outer end tag leaves the pending fields as
            // they are.
            if (currentElement) {
                if (tagName.equals(TAG_ID)) {
                    // A non-numeric id throws NumberFormatException, which ends the parse; records
                    // already added stay in the list.
                    id = Long.valueOf(currentValue);

                } else if (tagName.equals(TAG_NAME)) {
                    name = currentValue;

                } else if (tagName.equals(TAG_MODIFY)) {
                    modify = currentValue;

                } else if (tagName.equals(TAG_SIZE)) {
                    size = currentValue;
                }
            }
            // The base class runs first, so the record's image is decoded, using the id already
            // read, before parsePrototype takes fileOut's name.
            super.endElement(uri, localName, qName);
            if (localName.equals(TAG_PROTOTYPE) || localName.equals(TAG_PROTOTYPES)) {
                parsePrototype();
            }
        }
    }

    /**
     * Adds a record only when both an id and a name were read; otherwise nothing is added and the
     * partial values wait for the next closing tag.
     */
    private void parsePrototype()
    {
        // A record's fields are cleared after it, so a later record that leaves one out does not
        // take the previous value.
        if (id != -1 && name != null) {
            // A missing or unparsable size gives 0: "2048" gives 2048, while "2.5" throws and
            // leaves 0.
            int zippedSize = 0;
            if(size != null){
                try{
                    zippedSize = Integer.valueOf(size);
                } catch (NumberFormatException e){
                    // Ignore
                }
            }
            String iconFileName = null;
            if (fileOut != null) {
                iconFileName = fileOut.getName();
            }
            Prototype prototype =
                    new Prototype(id, name, modify, iconFileName, zippedSize);

            prototypes.add(prototype);
            fileOut = null;
            id = -1;
            name = null;
            modify = null;
            size = null;
        }
    }

    /**
     * Returns the first record built, or null when there is none; any later records are parsed but
     * not returned.
     */
    public Prototype parseSinglePrototype(InputStream xmlStream)
    {
        try {
            parse(xmlStream);
        } catch (Exception e) {
            // Ignore
        }

        // returns the first parsed prototype, if any
        return prototypes.isEmpty() ? null : prototypes.get(0);
    }

    /**
     * Parse errors are swallowed, so the list holds the records completed before the error. The
     * next parse on this instance clears it.
     */
    public List<Prototype> parsePrototypes(InputStream xmlStream)
    {
        try {
            parse(xmlStream);
        } catch (Exception e) {
            // Ignore
        }

        return prototypes;
    }

    @Override
    protected boolean processImageBase64ToDecode(String element)
    {
        // Matches the same end tags that complete a record, so each record's image is decoded just
        // before parsePrototype reads it.
        return element != null && (element.equals(TAG_PROTOTYPE) || element.equals(TAG_PROTOTYPES));
    }

    @Override
    protected boolean isImageBase64Tag(String element)
    {
        return element != null && element.equals(TAG_IMAGE);
    }

    @Override
    protected String getImageFileName() {
        return FileUtils.getPrototypeImageFileName(id);
    }

    /**
     * Immutable result; updateDate holds the modify text as read, and size is 0 when it was
     * missing or unreadable.
     */
    public static class Prototype
    {
        public final long id;
        public final String name;
        public final String updateDate;
        public final String imageFilename;
        public final int size;

        public Prototype(long id, String name, String updateDate, String imageFilename, int size)
        {
            this.id = id;
            this.name = name;
            this.updateDate = updateDate;
            this.imageFilename = imageFilename;
            this.size = size;
        }
    }
}
