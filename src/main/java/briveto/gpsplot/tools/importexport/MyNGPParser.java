/*
 * Imports a file that holds either binary records or '|'-separated text lines. doProcess reads the
 * first byte, sends a 0xFF file through doProcessBinary, and otherwise reopens the file as text in
 * the configured charset. Both loops run the same way: doStartRead, then the subclass hook once
 * per line or record, then doEndRead. Each pass reports progress, and a cancel flag aborts the
 * loop by throwing. For text lines, subclasses read fields through line and pos, which the getters
 * share and advance.
 */
package briveto.gpsplot.tools.importexport;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.tools.MyBinaryReader;
import briveto.gpsplot.tools.MyFileReader;
import briveto.gpsplot.units.Units;

public abstract class MyNGPParser extends MyParser {
    protected String charset;
    protected MyFileReader freader;
    protected String line;
    /**
     * pos is the cursor into line for the getters below. doProcessText replaces line but never
     * resets pos, so doReadText must set it before reading the first field.
     */
    protected int pos;


    public MyNGPParser(String path, int option, Activity context) {
        super(path, option, context);
    }

//----- Overriden methods ------------------------------------------------------------------------

    protected abstract void doReadText(String line);

    protected abstract void doReadBinary(MyBinaryReader breader) throws IOException;

    /**
     *   This function is called before all read (text or binary) file
     */
    protected abstract void doStartRead();

    /**
     *   This function is called after all read (text or binary) file
     */
    protected abstract void doEndRead();

//----- Methods ----------------------------------------------------------------------------------

    @Override
    public String doProcess() {
        String message;

        if (!file.exists())
            message = "Unable to open " + path;
        else {
            Global.freeMaxMemory();
            // The progress maximum is the file size in bytes, which matches the positions passed
            // to update by both loops.
            updateMax((int)file.length(), true);
            try {
                MyBinaryReader breader = new MyBinaryReader(file);

                // This consumes the marker byte, so in the binary case doProcessBinary starts
                // right after it.
                if (breader.readUnsignedByte() == 0xFF) {
                    //--- binary file ---------------------------------------------------------------------------------

                    try {
                        doProcessBinary(breader);
                    } finally {
                        breader.close();
                    }

                } else {
                    //--- text file -----------------------------------------------------------------------------------

                    breader.close();
                    // The file is reopened from the start, so the byte consumed by the binary
                    // check is read again as text.
                    MyFileReader reader = new MyFileReader(file, getCharset());
                    try {
                        doProcessText(reader);
                    } finally {
                        reader.close();
                    }
                }

                message = getResultMessage();

            } catch (Exception e) {
                if (cancel)
                    message = "Import cancelled";
                else {
                    message = e.getMessage();
                    onError = true;
                }
            }
        }

        return message;
    }

    /**
     * Returns the text from pos up to the next '|' and moves pos past that separator. With line
     * "12|ab|" and pos 0, it gives "12" with pos 3, then "ab" with pos 6, then null with pos
     * unchanged. A last field with no '|' after it is never returned.
     */
    protected String getValue() {
        int i = line.indexOf("|", pos);
        String val;
        if (i == -1)
            val = null;
        else {
            val = line.substring(pos, i);
            pos = i + 1;
        }
        return(val);
    }

    /**
     * A null from getValue makes Integer.parseInt throw NumberFormatException, which aborts the
     * import through the catch in doProcess.
     */
    protected int getInt() {
        return(Integer.parseInt(getValue()));
    }

    protected double getDouble() {
        return(Units.parseDouble(getValue()));
    }

    protected float getFloat() {
        return(Units.parseFloat(getValue()));
    }

    /**
     * Reads a field with a length prefix, so the text itself may contain '|'. With line "3|a|b|5"
     * and pos 0, len is 3, the result is "a|b", and pos ends at 6, the index of "5".
     */
    protected String getText() {
        String val;
        int len = getInt();

        val = line.substring(pos, pos + len);
        pos += len + 1;
        return(val);
    }

    protected void doProcessText(MyFileReader reader) throws Exception {

        doStartRead();
        while ((line=reader.readLine()) != null) {
            doReadText(line);

            // Progress is the reader's byte position, on the same scale as the file length set as
            // the maximum.
            update((int)reader.getCurrentPos());
            if (cancel)
                throw(new Exception("Cancel"));
        }
        doEndRead();
    }

    protected void doProcessBinary(MyBinaryReader reader) throws Exception{

        doStartRead();
        // The loop stops once 2 or fewer bytes remain, and those trailing bytes are never passed
        // to doReadBinary.
        while (reader.available() > 2) {
            doReadBinary(reader);

            update(reader.getCurrentPos());
            if (cancel)
                throw(new Exception("Cancel"));
        }
        doEndRead();
    }

    /**
     * Read charset from options and return its value string
     * @return The charset string
     */
    public String getCharset() {
        // A preference of "0" selects index 2 of the charsets array. Any other value is parsed as
        // an index into that same array.
        return(Global.preference.getString("import_charset", "0").equals("0") ? Global.application.getResources().getStringArray(R.array.charsets)[2] :
                Global.application.getResources().getStringArray(R.array.charsets)[Integer.parseInt(Global.preference.getString("import_charset", "0"))]);
    }

//----- Handler ----------------------------------------------------------------------------------

    protected Handler readerHandler = new Handler() {
        // Messages sent to this handler report progress through arg1.
        @Override
        public void handleMessage(Message msg) {
            update(msg.arg1);
        }
    };
}
