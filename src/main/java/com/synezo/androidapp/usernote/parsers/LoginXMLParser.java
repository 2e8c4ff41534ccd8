/*
 * Parses a login response into a User. The base class gathers element text, this class stores the
 * id, name, surname and email children, and when userBean closes the imageBase64 text is decoded
 * into a file named from the user id. parseUser swallows parse errors and returns null unless an
 * id, a name and an email were all read.
 */
package com.synezo.androidapp.usernote.parsers;

import android.content.Context;

import com.synezo.androidapp.utils.FileUtils;

import java.io.InputStream;

import org.xml.sax.SAXException;

public class LoginXMLParser extends ImageBase64Parser
{
    private static final String TAG_USERBEAN = "userBean";
    private static final String TAG_ID = "id";
    private static final String TAG_NAME = "name";
    private static final String TAG_SURNAME = "surname";
    private static final String TAG_EMAIL = "email";

    private static final String TAG_IMAGE = "imageBase64";

    private long id = -1;
    private String name = null;
    private String surname = null;
    private String email = null;
    private String image = null;

    public LoginXMLParser(Context context)
    {
        super(context);
    }

    @Override
    protected void initParse()
    {
        super.initParse();

        id = -1;
        name = null;
        surname = null;
        email = null;
        image = null;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // currentElement is true only at an end tag that directly follows a start tag. Leaf values
        // are therefore stored, while the outer userBean end tag is not mistaken for its last
        // child.
        if (currentElement) {
               if (tagName == null) {
                   return ;
               }

            if (tagName.equals(TAG_ID)) {
                // Non-numeric text throws NumberFormatException, which ends the parse; parseUser
                // catches it, and with no id stored it returns null.
                id = Long.valueOf(currentValue);

            } else if (tagName.equals(TAG_NAME)) {
                name = currentValue;

            } else if (tagName.equals(TAG_SURNAME)) {
                surname = currentValue;

            } else if (tagName.equals(TAG_EMAIL)) {
                email = currentValue;
            }
        }

        // Called after the fields are stored, so at userBean the id is already set when
        // getImageFileName builds the image name.
        super.endElement(uri, localName, qName);
    }

    public User parseUser(InputStream xmlStream)
    {
        try {
            parse(xmlStream);
        } catch (Exception e) {
            // Ignore
        }

        User user = null;

        // surname may be null: id 7 with a name and an email but no surname still yields a User.
        if (id != -1 && name != null && email != null) {
            String imageFileName = null;
            // fileOut stays null when no image was decoded, and then imageFileName is null too.
            if (fileOut != null) {
                imageFileName = fileOut.getName();
            }
            user = new User(id, name, surname, email, imageFileName);
        }

        return user;
    }

    @Override
    protected boolean processImageBase64ToDecode(String element)
    {
        return element != null && element.equals(TAG_USERBEAN);
    }

    @Override
    protected boolean isImageBase64Tag(String element)
    {
        return element != null && element.equals(TAG_IMAGE);
    }

    @Override
    protected String getImageFileName() {
        return FileUtils.getUserImageFileName(id);
    }

    /**
     * Immutable value returned by parseUser and also built by QueryDBManager from the user table.
     */
    public static class User
    {
        public final long id;
        public final String name;
        public final String surname;
        public final String email;
        public final String imageFileName;

        public User(long id, String name, String surname, String email, String imageFileName)
        {
            this.id = id;
            this.name = name;
            this.surname = surname;
            this.email = email;
            this.imageFileName = imageFileName;
        }
    }
}
