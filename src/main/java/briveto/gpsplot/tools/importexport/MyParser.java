/*
 * Base for importers. It keeps the source path and its File, an option value for subclasses, and
 * four public counters that handlers increment and result messages report. Subclasses provide the
 * processing, the result message and the charset.
 */
package briveto.gpsplot.tools.importexport;

import android.app.Activity;

import java.io.File;

import briveto.gpsplot.tools.MyProcess;

public abstract class MyParser extends MyProcess {
    public int nb1, nb2, nb3, nb4;

    public String path;
    public File file;
    protected int option;


    public MyParser(String path, int option, Activity context) {
        super(context, null);
        this.path = path;
        this.option = option;
        file = new File(path);
    }

//------ Overriden methods -----------------------------------------------------------------------

    public abstract String getResultMessage();

    public abstract String doProcess();

    /**
     * Return the charset used to read the file
     * @return The charset string
     */
    public abstract String getCharset();
}
