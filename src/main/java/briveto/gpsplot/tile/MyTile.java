/*
 * Manages one map tile identified by source, zoom and X/Y. It loads the tile's PNG from a
 * per-source folder tree and downloads it on a background thread when it is absent. Failing both,
 * it builds a substitute by enlarging a lower-zoom tile and overlaying reduced higher-zoom tiles,
 * and caches that as a separate scaled file. A caller runs load(), then downloadStart() and
 * downloadComplete() when the status is not LOADED, and scale() when the status becomes SCALER;
 * the status field records each step. File access is serialized on the static sdCard lock, and
 * terminate() sets a flag that each long step checks, so work stops early and bitmaps go back to
 * the shared bitmap manager.
 */
package briveto.gpsplot.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.Date;

import briveto.gpsplot.Global;
import briveto.gpsplot.tools.MyCRC32;
import briveto.gpsplot.tools.MyNetwork;
import briveto.gpsplot.tools.MyString;
import briveto.gpsplot.tools.ViewTools;

public class MyTile {

    /**
     * Values of status; DOWNLOAD_COMPLETED, DOWNLOAD_ERROR and DOWNLOAD_PROCESSING are used for
     * AsyncDownload.status and reuse the numbers 1, -1 and 0 of other states here.
     */
    public final static int NEW = 0;
    public final static int INIT_BACK = 1;
    public final static int LOADING = 2;
    public final static int MISSING = 3;
    public final static int DOWNLOADING = 4;
    public final static int DOWNLOAD_COMPLETED = 1;
    public final static int DOWNLOAD_ERROR = -1;
    public final static int DOWNLOAD_PROCESSING = 0;
    public final static int SCALER = 5;
    public final static int SCALING = 6;
    public final static int TEMP_MISSING = 7;
    public final static int PLANNED = 9;
    public final static int ERROR = 10;
    public final static int LOADED = 11;
    public final static int TERMINATED = -1;
    /**
     * Replacement pools for the *RND* and *ARND* placeholders in a source URL; run() picks one
     * entry at random per download.
     */
    private final static String[] RND = new String[]{"0", "1", "2", "3"};
    private final static String[] ARND = new String[]{"a", "b", "c"};
    /**
     * Shared by all tiles and created on the first construction; bitmap filtering smooths the
     * resized drawing in scale() and upScale().
     */
    public static Paint paint = null;
    /**
     * Lock object serializing file reads, writes, deletions and folder creation across all tiles
     * and download threads.
     */
    private static Object sdCard = new Object();
    /**
     * Path segments: zoom 5 gives "05", coordinate 123 gives "0000123".
     */
    private static DecimalFormat dfZoom = new DecimalFormat("00");
    private static DecimalFormat dfCoord = new DecimalFormat("0000000");
    public int retry;
    public String error;
    public int X, Y, zoom, source;
    public int status;
    /**
     * An absolute time in milliseconds: construction time minus the source's validity value.
     */
    public long validity;
    public boolean allowInvalid;
    public Bitmap bitmap;
    private String mainPath, scaledPath;
    /**
     * Set by load() when only the scaled file was found; scale() then keeps that bitmap instead of
     * rebuilding it.
     */
    private boolean scaled;
    private AsyncDownload asyncDownload;
    private Thread asyncDownloadThread;
    /**
     * Holds the download start time, then, after a successful download, the elapsed milliseconds.
     */
    private long asyncDownloadTime;
    private boolean terminated;

    public MyTile(int x, int y, int zoom, int source) {
        if (paint == null) {
            paint = new Paint();
            paint.setFilterBitmap(true);
        }
        status = NEW;
        X = x;
        Y = y;
        retry = 0;
        error = "";
        scaled = false;
        this.zoom = zoom;
        this.source = source;
        // Source settings are read once here, so TileType.sources must already hold an entry for
        // source.
        TileTypeElement tte = TileType.sources.get(source);
        validity = (new Date()).getTime() - tte.validity;
        allowInvalid = tte.allowInvalid;
        mainPath = TileType.getPath(source, false);
        scaledPath = TileType.getPath(source, true);
        bitmap = null;
    }

    /**
     * Replacing the bitmap returns the old one to the shared manager; passing the current bitmap
     * does nothing, so a bitmap still held is not freed.
     */
    private void setBitmap(Bitmap bmp) {
        if (bmp != bitmap) {
            Global.tileBitmapManager.free(bitmap);
            bitmap = bmp;
        }
    }

    public String toString() {
        return "T(" + source + ":" + zoom + "-" + X + "," + Y + ")";
    }

    private boolean isZoomExists(int z) {
        return new File(getZoomPath(z, false)).exists();
    }

    private String getZoomPath(int z, boolean subSampled) {
        return (subSampled ? scaledPath : mainPath) + dfZoom.format(z);
    }

    private boolean isMainExists(int y, int z) {
        return new File(getMainPath(y, z, false)).exists();
    }

    private String getMainPath(int y, int z, boolean subSampled) {
        return getZoomPath(z, subSampled) + "/" + dfCoord.format(y);
    }

    /**
     * With base path P, zoom 5, X 45 and Y 123 this gives P05/0000123/0000045.png; the subSampled
     * flag switches P to the scaled base.
     */
    private String getFileName(int x, int y, int z, boolean subSampled) {
        return getMainPath(y, z, subSampled) + "/" + dfCoord.format(x) + ".png";
    }

    private String getFileName(boolean subSampled) {
        return getFileName(X, Y, zoom, subSampled);
    }

    public long getLastModified() {
        String name = getFileName(false);
        File fl = new File(name);
        return (fl.exists()) ? fl.lastModified() : 0;
    }

    /**
     * Reads the whole file into memory while holding sdCard, then decodes outside the lock;
     * returns null when terminated, when the file is absent or on a read error.
     */
    private Bitmap loadBitmap(String name) {
        Bitmap bitmap = null;
        if (!terminated) {
            File fl = new File(name);
            if (fl.exists()) {
                if (!terminated) {
                    byte[] buffer = null;
                    synchronized (sdCard) {
                        File file = new File(name);
                        int size = (int) file.length();
                        buffer = new byte[size];
                        try {
                            FileInputStream fin = new FileInputStream(file);
                            fin.read(buffer);
                            fin.close();
                        } catch (IOException e) {
                            Log.e("MyTile", this.toString() + " " + e.toString());
                            buffer = null;
                        }
                    }
                    if (!terminated) bitmap = (buffer != null) ? loadBitmap(buffer) : null;
                }
            }
        }
        return bitmap;
    }

    /**
     * Decodes through the bitmap manager and then applies the filter for this source's layer type.
     */
    private Bitmap loadBitmap(byte[] buffer) {
        if (terminated) {
            return null;
        } else {
            Bitmap bmp = Global.tileBitmapManager.load(buffer);
            bmp = Global.tileBitmapManager.applyFilter(bmp, TileType.getType(source));
            return bmp;
        }
    }

    /**
     * Draws the four child tiles at zoom z+1 into the sz-sized square at (ox, oy), one per
     * quarter; a missing child recurses one zoom deeper into its own quarter while limit stays
     * positive. Example: sz 256 puts child (2x+1, 2y) at (ox+128, oy) with size 128, and limit 2
     * reaches zoom z+2 at size 64. Returns true once anything was drawn.
     */
    private boolean upScale(Canvas canvas, int ox, int oy, int sz, int x, int y, int z, int limit, boolean drawn) {
        if (terminated) return false;
        if (--limit >= 0) {
            int subsz = sz / 2;
            int x2 = x * 2;
            int y2 = y * 2;
            int z2 = z + 1;
            // Checking the zoom folder and row folder first skips a file lookup per child when a
            // whole level or row is absent.
            boolean zoomExist = isZoomExists(z2);
            for (int i2 = 0; i2 != 2; i2++) {
                boolean mainExist = isMainExists(y2 + i2, z2);
                for (int i1 = 0; i1 != 2; i1++) {
                    if (terminated) return false;
                    Bitmap bmp = null;
                    if ((zoomExist) && (mainExist)) {
                        bmp = loadBitmap(getFileName(x2 + i1, y2 + i2, z2, false));
                    }
                    if (bmp == null) {
                        drawn |= upScale(canvas, ox + subsz * i1, oy + subsz * i2, subsz, x2 + i1, y2 + i2, z2, limit, drawn);
                    } else {
                        // The full 256-pixel tile is reduced into its quarter, and the loaded
                        // bitmap is freed right after drawing.
                        Rect src = new Rect(0, 0, 256, 256);
                        Rect dst = new Rect(ox + subsz * i1, oy + subsz * i2, ox + subsz * i1 + subsz, oy + subsz * i2 + subsz);
                        ViewTools.drawBitmapSync(canvas, bmp, src, dst, paint);
                        Global.tileBitmapManager.free(bmp);
                        drawn = true;
                    }
                }
            }
        }
        return drawn;
    }

    /**
     * Builds the substitute bitmap and returns true when one was set; status ends LOADED, or ERROR
     * when nothing could be drawn.
     */
    public boolean scale() {
        if (terminated) return false; else status = SCALING;
        // load() already set the scaled file's bitmap, so that one is kept.
        if (scaled) {
            status = LOADED;
            return false;
        }
        Bitmap bmp = loadBitmap(getFileName(X, Y, zoom, true));
        if (bmp != null) {
            setBitmap(bmp);
            status = LOADED;
            return true;
        }
        int sZoom = zoom;
        int sx = X, sy = Y;
        int ssize = 256, ox1 = 0, oy1 = 0;
        // How many lower zooms to search: 3 for ordinary layers, 2 for info layers, 1 for live
        // layers.
        int zoomDelta = 3;
        if (TileType.getType(source) == TileTypeElement.LAYER_INFO) {
            zoomDelta = 2;
        }
        if (TileType.getType(source) == TileTypeElement.LAYER_LIVE) {
            zoomDelta = 1;
        }
        boolean found = false;
        bmp = Global.tileBitmapManager.create32();
        // enlarge the matching part of the nearest available lower zoom tile
        for (int i = 0; i != zoomDelta; i++) {
            // Each step halves the tile and locates it within its parent: X 5, Y 6, zoom 10 gives
            // tile (2, 3) at zoom 9 with offset (128, 0) and size 128, then tile (1, 1) at zoom 8
            // with offset (64, 128) and size 64.
            sZoom--;
            ssize /= 2;
            ox1 /= 2;
            oy1 /= 2;
            if ((sx & 1) != 0) {
                ox1 += 128;
            }
            if ((sy & 1) != 0) {
                oy1 += 128;
            }
            sx /= 2;
            sy /= 2;
            if (terminated) {
                Global.tileBitmapManager.free(bmp);
                return false;
            }
            // The parent is loaded or downloaded synchronously on this thread; downloadStart may
            // decline when downloads are off, leaving it unloaded.
            MyTile tmp = new MyTile(sx, sy, sZoom, source);
            tmp.load();
            if (tmp.getStatus() != MyTile.LOADED) {
                tmp.downloadStart();
                tmp.downloadComplete();
            }
            if (terminated) {
                tmp.recycle();
                Global.tileBitmapManager.free(bmp);
                return false;
            }
            if (tmp.getStatus() == MyTile.LOADED) {
                // The index of the level found is kept and capped below to limit how deep upScale
                // overlays.
                zoomDelta = i;
                found = true;
                Rect src = new Rect(ox1, oy1, ox1 + ssize, oy1 + ssize);
                Rect dst = new Rect(0, 0, 256, 256);
                Canvas canvas = new Canvas(bmp);
                ViewTools.drawBitmapSync(canvas, tmp.bitmap, src, dst, paint);
                tmp.recycle();
                break;
            }
            // Not LOADED, it may still hold the bitmap of its scaled file.
            tmp.recycle();
        }
        if (terminated) {
            Global.tileBitmapManager.free(bmp);
            return false;
        }
        // Ordinary layers overlay at most 2 higher zooms, and none when the parent one zoom down
        // was found (index 0); info and live layers always overlay 1. When no parent was found the
        // cap of 2 applies.
        zoomDelta = Math.min(2, zoomDelta);
        if (TileType.getType(source) == TileTypeElement.LAYER_INFO) {
            zoomDelta = 1;
        }
        if (TileType.getType(source) == TileTypeElement.LAYER_LIVE) {
            zoomDelta = 1;
        }
        // overlay reduced higher zoom tiles where they exist
        found |= upScale(new Canvas(bmp), 0, 0, 256, X, Y, zoom, zoomDelta, false);
        if (terminated) {
            Global.tileBitmapManager.free(bmp);
            return false;
        }
        if (!found) {
            Global.tileBitmapManager.free(bmp);
            status = ERROR;
            return false;
        }
        // The result is cached as the scaled file, creating folders as needed; a write failure is
        // ignored and the bitmap is still used.
        String name = getFileName(true);
        try {
            File fl = new File(name);
            File fd = new File(fl.getParent());
            synchronized (sdCard) {
                if (!fd.exists()) {
                    fd.mkdirs();
                }
            }
            Bitmap.CompressFormat fmt = Bitmap.CompressFormat.PNG;
            synchronized (sdCard) {
                BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(fl));
                bmp.compress(fmt, 80, fos);
                fos.close();
            }
        } catch (Exception e) {
        }
        if (terminated) {
            Global.tileBitmapManager.free(bmp);
            return false;
        } else {
            setBitmap(bmp);
            status = LOADED;
            return true;
        }
    }

    /**
     * Prefers the downloaded file, returning true with status LOADED when it decodes; otherwise it
     * tries the scaled file.
     */
    public boolean load() {
        if (terminated) return false; else {
            status = LOADING;
        }
        String name = getFileName(false);
        Bitmap bmp = loadBitmap(name);
        if (terminated) {
            Global.tileBitmapManager.free(bmp);
            return false;
        }
        if (bmp != null) {
            if (terminated) {
                Global.tileBitmapManager.free(bmp);
                return false;
            }
            setBitmap(bmp);
            status = LOADED;
            return true;
        }
        // fall back to the scaled tile; the status stays MISSING
        boolean r = false;
        name = getFileName(true);
        if ((bmp = loadBitmap(name)) != null) {
            r = true;
            scaled = true;
            if (terminated) {
                Global.tileBitmapManager.free(bmp);
                return false;
            }
            setBitmap(bmp);
        }
        status = MISSING;
        // True here means only the scaled substitute was loaded, so a true result alone does not
        // mean LOADED.
        return r;
    }

    /**
     * Decodes an in-memory body; if decoding fails it falls back to whatever load() finds on disk.
     */
    public boolean load(byte[] buffer) {
        if (terminated) return false; else status = LOADING;
        Bitmap bmp = null;
        if ((bmp = loadBitmap(buffer)) == null) {
            return load();
        } else if (terminated) {
            Global.tileBitmapManager.free(bmp);
            return false;
        } else {
            setBitmap(bmp);
            status = LOADED;
            return true;
        }
    }

    public boolean exists() {
        String name = getFileName(false);
        File fl = new File(name);
        return (fl.exists());
    }

    public boolean downloadStart() {
        return downloadStart(false);
    }

    /**
     * Passing true forces a fetch even when the download_tiles preference (default true) is off;
     * otherwise status becomes SCALER so the caller builds a substitute. downloadComplete collects
     * the thread's result.
     */
    public boolean downloadStart(boolean download) {
        if (terminated) return false; else status = DOWNLOADING;
        if ((download) || (Global.preference.getBoolean("download_tiles", true))) {
            error = "";
            if (!terminated) {
                asyncDownload = new AsyncDownload(X, Y, zoom, source);
                asyncDownloadThread = new Thread(asyncDownload);
                asyncDownloadThread.start();
                return true;
            } else {
                return false;
            }
        } else {
            status = SCALER;
            return false;
        }
    }

    public boolean downloadComplete() {
        return downloadComplete(false);
    }

    /**
     * Polls the download thread every millisecond; termination aborts the connection and thread.
     * Any end state other than DOWNLOAD_COMPLETED, an empty body, or a body whose CRC equals the
     * source's CRC leaves status SCALER and returns false; a failed download keeps a bitmap loaded
     * before (LOADED) when the source allows invalid tiles.
     */
    public boolean downloadComplete(boolean download) {
        if (asyncDownload != null) {
            {
                // Waits with 1 ms sleeps until the thread leaves DOWNLOAD_PROCESSING;
                // AsyncDownload.status is volatile, so the change made on that thread is seen
                // here.
                while (asyncDownload.status == DOWNLOAD_PROCESSING) {
                    if (terminated) {
                        // Termination flags the download, closes its connection and interrupts the
                        // thread so it ends early.
                        asyncDownload.terminated = true;
                        asyncDownload.disconnect();
                        asyncDownloadThread.interrupt();
                        return false;
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        status = SCALER;
                        return false;
                    }
                }
                if (asyncDownload.status != DOWNLOAD_COMPLETED) {
                    status = (bitmap != null && allowInvalid) ? LOADED : SCALER;
                    return false;
                }
            }
            byte[] buffer = asyncDownload.buf;
            if ((buffer != null) && (buffer.length == 0)) {
                buffer = null;
            }
            if (buffer == null) {
                // Appends the retry counter to the error text.
                error += retry;
                status = (bitmap != null && allowInvalid) ? LOADED : SCALER;
                return false;
            } else {
                // Turns the start time recorded in run() into the elapsed time.
                asyncDownloadTime = System.currentTimeMillis() - asyncDownloadTime;
                if (TileType.getCRC(source).equals(new MyCRC32(buffer))) {
                    status = SCALER;
                    return false;
                } else {
                    if (terminated) return false;
                    String name = getFileName(false);
                    FileOutputStream outputStream = null;
                    File fl = new File(name);
                    File fd = new File(fl.getParent());
                    synchronized (sdCard) {
                        if (terminated) {
                            return false;
                        }
                        if (!fd.exists()) {
                            error = "Mkdir ";
                            if (!fd.mkdirs()) {
                                Log.e("MyTile", "Unable to create folder " + fd.getPath());
                            }
                        }
                        // The old file is deleted before decoding and writing, so a decoding
                        // failure in load(buffer) finds no main file and falls back to the scaled
                        // one.
                        if (fl.exists())
                            if (!fl.delete()) {
                                Log.e("MyTile", "Unable to delete " + fl.getPath());
                            }
                    }
                    if (terminated) {
                        return false;
                    }
                    error = "Load ";
                    // With download true only the status is set and the body is not decoded, so
                    // bitmap is left as it was.
                    if (download) {
                        status = LOADED;
                    } else {
                        load(buffer);
                    }
                    if (terminated) {
                        return false;
                    }
                    try {
                        synchronized (sdCard) {
                            if (terminated) {
                                return false;
                            }
                            // The body is written as received, without re-encoding; the error text
                            // records which step was reached.
                            outputStream = new FileOutputStream(name);
                            error = "Write ";
                            outputStream.write(buffer);
                            outputStream.flush();
                            outputStream.close();
                        }
                    } catch (Exception ex) {
                        status = SCALER;
                        error += ex.toString();
                        ex.printStackTrace();
                        // The scaled substitute stays, and the caller sees the failure.
                        return false;
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.flush();
                                outputStream.close();
                            } catch (Exception ex) {
                                System.out.println("Unable to close output for " + this.toString());
                            }
                        }
                    }
                    // the scaled substitute is no longer needed
                    try {
                        synchronized (sdCard) {
                            name = getFileName(true);
                            File fls = new File(name);
                            fls.delete();
                        }
                    } catch (Exception ex) {
                    }
                    // True means the file was written, even if decoding fell back.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Once terminated, the stored status is reported as TERMINATED.
     */
    public int getStatus() {
        return (terminated) ? TERMINATED : status;
    }

    public void recycle() {
        setBitmap(null);
    }

    /**
     * The flag is set before taking the caller's lock so running steps stop early; the bitmap is
     * freed under that lock.
     */
    public void terminate(Object lock) {
        terminated = true;
        synchronized (lock) {
            recycle();
        }
    }

    /**
     * Runs on its own thread; downloadComplete polls buf and status, which are volatile so writes
     * made here are seen there.
     */
    public class AsyncDownload implements Runnable {
        public volatile byte[] buf = null;
        public volatile int status = DOWNLOAD_PROCESSING;
        public int X, Y, zoom, source;
        public boolean terminated;
        public HttpURLConnection connect;
        public String url;

        public AsyncDownload(int X, int Y, int zoom, int source) {
            this.X = X;
            this.Y = Y;
            this.source = source;
            this.zoom = zoom;
        }

        @Override
        public void run() {
            try {

                String url2 = "";
                url = TileType.getUrl(X, Y, zoom, source);
                if (url == null) {
                    status = DOWNLOAD_ERROR;
                } else {
                    TileType.getCRC(source);
                    // Each stage rechecks terminated and ends with DOWNLOAD_ERROR when it is set,
                    // so a terminated tile stops before connecting or reading.
                    if (terminated) {
                        status = DOWNLOAD_ERROR;
                    } else {
                        asyncDownloadTime = System.currentTimeMillis();
                        url2 = url;
                        // Each placeholder is replaced with a random pool entry, for example *RND*
                        // with one of 0 to 3.
                        url2 = MyString.replaceAttr(url2, "*RND*", RND[(int) (Math.random() * RND.length)]);
                        url2 = MyString.replaceAttr(url2, "*ARND*", ARND[(int) (Math.random() * ARND.length)]);
                        if (terminated) {
                            status = DOWNLOAD_ERROR;
                        } else {
                            connect = MyNetwork.connect(url2);
                            if (terminated) {
                                status = DOWNLOAD_ERROR;
                            } else {
                                buf = MyNetwork.readBinaryFromUrl(connect);
                                if (terminated) {
                                    status = DOWNLOAD_ERROR;
                                } else {
                                    status = DOWNLOAD_COMPLETED;
                                }
                            }
                        }
                    }
                }
            } catch (IOException ioe) {
                // An I/O failure ends with status ERROR and no body; downloadComplete treats any
                // status other than DOWNLOAD_COMPLETED as a failed download.
                ioe.printStackTrace();
                buf = null;
                status = ERROR;
            }
        }

        /**
         * Called from downloadComplete's thread to close the connection while run() may still be
         * reading; does nothing before a connection exists.
         */
        public void disconnect() {
            if (connect != null) connect.disconnect();
        }
    }

}
