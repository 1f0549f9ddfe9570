/*
 * Parses the file with SAX, using the handler that a subclass must assign to xmlHandler before
 * doProcess runs. The file is read through MyFileReader in a charset taken from the preference or
 * from the file's XML declaration. The reader reports its position to readerHandler, which drives
 * progress. The result is getResultMessage on success, a cancel message, or the exception text
 * with onError set. The reader is closed in every case.
 */
package briveto.gpsplot.tools.importexport;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.tools.MyFileReader;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public abstract class MyXMLParser extends MyParser {
    protected MyFileReader freader;
    protected MyXMLHandler xmlHandler;
    protected String charset;


    public MyXMLParser(String path, int option, Activity context) {
        super(path, option, context);
    }

//----- Methods ----------------------------------------------------------------------------------

    @Override
    public String doProcess() {
        String message;

        // A missing handler is only logged, and doProcess carries on regardless.
        if (xmlHandler == null)
            Log.e("MyXMLParser", "MyXMLHandler not defined, update constructor");

        if (!file.exists())
            message = "Unable to open " + path;
        else {
            Global.freeMaxMemory();
            // The progress maximum is the file length in bytes, the same scale as the reader
            // positions posted to readerHandler.
            updateMax((int)file.length(), true);
            try {
                SAXParserFactory parserFactor = SAXParserFactory.newInstance();
                SAXParser parser = parserFactor.newSAXParser();
                XMLReader xmlReader = parser.getXMLReader();

                // don't resolve external entities
                try {
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                } catch (Exception ignored) {}
                try {
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) {}

                xmlReader.setContentHandler(xmlHandler);

                freader = new MyFileReader(file, getCharset());
                // The reader posts messages to readerHandler, whose arg1 becomes the progress
                // value.
                freader.setHandler(readerHandler, 0, 250);

                xmlReader.parse(new InputSource(freader));
                message  = getResultMessage();
            } catch(Exception e) {
                e.printStackTrace();
                if (cancel)
                    message = "Import cancelled";
                else {
                    // toString includes the exception class name as well as its message.
                    message = e.toString();
                    onError = true;
                }
                if (message == null)
                    message = "null";
                Log.e("MyXMLParser", message);
            } finally {
                if (freader != null)
                    try { freader.close(); } catch (IOException ignored) {}
            }
        }

        return message;
    }

    /**
     * Read charset from options or from file and return its value string
     * @return The charset string
     */
    public String getCharset() {
        // With the preference at "0" the charset comes from the file. The method returns null when
        // no declaration is found or reading fails.
        String charset = null;

        if (!Global.preference.getString("import_charset", "0").equals("0"))
            charset = Global.application.getResources().getStringArray(R.array.charsets)[Integer.parseInt(Global.preference.getString("import_charset", "0"))];
        else {
            try {
                // Only the first 1024 characters are read, in the reader's default charset, and
                // lowercased before the search.
                MyFileReader reader = new MyFileReader(file, null);
                char[] buf = new char[1024];
                reader.read(buf);
                reader.close();
                String sbuf = new String(buf).toLowerCase();

                int start = sbuf.indexOf("<?xml");
                if (start != -1) {
                    int end = sbuf.indexOf("?>", start);
                    if (end != -1) {
                        // For <?xml version="1.0" encoding='UTF-8'?>, start skips the 9 characters
                        // of "encoding=" and lands on a quote. The value up to the matching quote
                        // is then returned as "utf-8". An unquoted value runs up to the next
                        // space.
                        start = sbuf.indexOf("encoding=", start);
                        if (start != -1) {
                            start += 9;
                            char quote = sbuf.charAt(start);
                            if (quote == '\"' || quote == '\'') {
                                start++;
                                end = sbuf.indexOf(quote, start);
                            } else
                                end = sbuf.indexOf(" ", start);
                            if ((start != -1) && (end != -1))
                                charset = sbuf.substring(start, end);
                        }
                    }
                }
            } catch (IOException ioException) {}
        }
        return(charset);
    }

//----- Handler ----------------------------------------------------------------------------------

    protected Handler readerHandler = new Handler() {
        // arg1 carries the reader position used as progress.
        public void handleMessage(Message msg) {
            update(msg.arg1);
        }
    };
}
