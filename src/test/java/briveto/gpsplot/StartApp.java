package briveto.gpsplot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Starts the app as a device would and writes target/screen.png of its window. Not a test:
 * run it with mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * (add -Dgpx=FILE to feed the track points of a GPX file as GPS fixes).
 */
public class StartApp extends AppHost {

	@Test
	public void run() throws Exception {
		NoniGPSPlotActivity activity = startApp();
		acceptLicense();
		String gpx = System.getProperty("gpx");
		if (gpx != null) {
			NodeList points = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(gpx)).getElementsByTagName("trkpt");
			long time = System.currentTimeMillis();
			for (int i = 0; i < points.getLength(); i++) {
				Element p = (Element) points.item(i);
				NodeList ele = p.getElementsByTagName("ele");
				NodeList t = p.getElementsByTagName("time");
				time = t.getLength() > 0 ? Instant.parse(t.item(0).getTextContent().trim()).toEpochMilli() : time + 1000;
				fix(Double.parseDouble(p.getAttribute("lat")), Double.parseDouble(p.getAttribute("lon")),
						ele.getLength() > 0 ? Double.parseDouble(ele.item(0).getTextContent().trim()) : 0, 0, time);
				idle(1000);
			}
		}
		// Robolectric ends the start layout's fade-out without the frame in which its parent lets
		// go of it, so it would still be drawn over the map
		((ViewGroup) activity.findViewById(R.id.mainLayout)).clearDisappearingChildren();
		View window = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// the first drawing asks for the tiles, which load in the background
		for (int i = 0; i < 30; i++) {
			window.draw(new Canvas(bmp));
			Thread.sleep(100);
			idle(100);
		}
		window.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		server.stop();
	}
}
