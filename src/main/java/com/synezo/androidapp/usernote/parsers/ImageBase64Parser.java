/*
 * A SAX handler base that parses an XML stream, gathering the text of ordinary elements into
 * currentValue and streaming the base64 text of image elements into a temporary file instead of
 * into memory. When an element picked by processImageBase64ToDecode closes, that file is decoded
 * into the image storage folder under the name from getImageFileName, and fileOut records the
 * written file. Subclasses choose the image tag, the decode trigger and the file name, and read
 * tagName and currentValue in their own endElement before calling up. Each parse call first resets
 * the shared fields through initParse, so one instance can serve consecutive parses.
 */
package com.synezo.androidapp.usernote.parsers;

import android.content.Context;
import android.util.Base64;
import android.util.Base64InputStream;

import com.synezo.androidapp.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class ImageBase64Parser extends DefaultHandler
{
    /**
     * True between a start tag and the next end tag, so text seen after an end tag is not
     * gathered.
     */
    Boolean currentElement = false;
    String currentValue = "";

    /**
     * Local name of the element opened most recently. endElement does not reset it, so at an outer
     * end tag it still names the last child that was opened.
     */
    String tagName = null;
    Context context;

    /**
     * Temporary file holding raw base64 text; it is kept after its stream closes until the decode
     * step uses it.
     */
    File auxBase64File;
    FileOutputStream auxBase64FOut;
    /**
     * Decoded image from the latest decode step; subclasses read its name and may clear it.
     */
    File fileOut;

    public ImageBase64Parser(Context context)
    {
        super();
        this.context = context;
    }

    public Context getContext()
    {
        return context;
    }

    protected void initParse()
    {
        tagName = null;
        currentElement = false;
        currentValue = "";

        auxBase64FOut = null;
        auxBase64File = null;
        fileOut = null;
    }

    /**
     * The finally block closes the input and any temporary output that is still open, even when
     * parsing throws.
     */
    public void parse(InputStream in)
            throws IOException, ParserConfigurationException, SAXException
    {
        initParse();

        try {

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // Do not resolve external entities
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            xr.setContentHandler(this);
            xr.parse(new InputSource(in));

        } finally {
            if (auxBase64FOut != null) {
                auxBase64FOut.flush();
                auxBase64FOut.close();
                auxBase64FOut = null;
            }
            in.close();
        }
    }

    @Override
    public void startElement(
            String uri, String localName, String qName, Attributes attributes)
            throws SAXException
    {
        tagName = localName.trim();

        currentElement = true;
        currentValue = "";

        // Each image tag gets a fresh temporary file. If the file cannot be made, the stream stays
        // null and that image's text is dropped.
        if (isImageBase64Tag(tagName)) {
            try {
                auxBase64File = prepareTempZipFile("auxbase64");
                if (auxBase64File != null) {
                    auxBase64FOut = new FileOutputStream(auxBase64File);
                }
            } catch (Exception e) {
                //Ignore
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException
    {
        // Copies the whole buffer and then takes the slice from start to start + length, which
        // gives the same text as new String(ch, start, length).
        String chars = (new String(ch)).substring(start, start + length);

        if (isImageBase64Tag(tagName)) {
            try {
                if (auxBase64FOut != null) {
                    // getBytes uses the platform charset; base64 text is ASCII, so the bytes
                    // written match the characters.
                    auxBase64FOut.write(chars.getBytes());
                }
            } catch (IOException e) { }

            // Image text is never held in memory, because a large image arrives in many character
            // chunks.
            currentValue = "";
        }
        else {
            if (currentElement) {
                currentValue += new String(ch, start, length);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException
    {
        currentElement = false;

        // Closing here flushes all the base64 text before the decode step below reads the file.
        if (isImageBase64Tag(localName)) {
            try {
                if (auxBase64FOut != null) {
                    auxBase64FOut.flush();
                    auxBase64FOut.close();
                    auxBase64FOut = null;
                }
            } catch (IOException e) { }
        }

        // auxBase64File is cleared after decoding, so a later trigger tag without a new image does
        // not decode the same file again. Without an image, fileOut keeps its earlier value.
        if (processImageBase64ToDecode(localName)) {
            if (auxBase64File != null && auxBase64File.exists()) {
                decodeBase64Image(getImageFileName());
                auxBase64File = null;
            }
        }
    }

    protected abstract boolean processImageBase64ToDecode(String element);
    protected abstract boolean isImageBase64Tag(String element);
    protected abstract String getImageFileName();

    /**
     * Deletes every entry in the temp folder, then returns a new empty file named zippedFilename
     * in it. Returns null when external storage is not writable, the folder cannot be made, or the
     * file already exists.
     */
    private File prepareTempZipFile(String zippedFilename)
            throws IOException {

        File tmpFolder;

        if (FileUtils.isExternalStorageWritable()) {

            tmpFolder = FileUtils.getTempStorageDir(context);

            tmpFolder.mkdirs();

            if (tmpFolder.isDirectory()) {
                //Cleaning
                for (File child : tmpFolder.listFiles()) {
                    FileUtils.delete(child);
                }

                File zippedFile = new File(tmpFolder, zippedFilename);
                boolean tempFile = zippedFile.createNewFile();

                if (tempFile) {
                    return zippedFile;
                }
            }
        }

        return null;
    }

    /**
     * Streams auxBase64File through a base64 decoder, 1024 bytes at a time, into filename inside
     * the image folder. Errors are swallowed; fileOut is set before any writing, so after a
     * failure it can name a partial or empty file.
     */
    protected void decodeBase64Image(String filename)
    {
        FileInputStream fis = null;
        Base64InputStream base64is = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(auxBase64File);
            base64is = new Base64InputStream(fis, Base64.DEFAULT);

            int len = 0;
            byte[] buffer = new byte[1024];

            File imagesFolder = FileUtils.getImageStorageDir(context);
            imagesFolder.mkdirs();
            fileOut = new File(imagesFolder.getAbsolutePath(), filename);

            fos = new FileOutputStream(fileOut);

            while ((len = base64is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }

        } catch (Exception e) {
            /* Ignore */
        } finally {
            // Each close runs in its own try, so one failed close does not skip the others.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception e2) { }
            }

            if (base64is != null) {
                try {
                    base64is.close();
                } catch (Exception e2) { }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e2) { }
            }
        }
    }
}
