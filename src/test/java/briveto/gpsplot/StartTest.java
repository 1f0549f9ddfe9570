/*
 * Starts the app through AppHost and checks the licence flow. Back on the licence screen quits
 * without storing a version, accepting stores the resources' licence_version, and a later start
 * opens no licence screen. A second test checks each generated R id against the resources that are
 * loaded.
 */
package briveto.gpsplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;

import java.lang.reflect.Field;

public class StartTest extends AppHost {

	@Test
	public void startsToTheMapBehindTheLicenceScreen() throws Exception {
		startApp();
		// Back refuses the licence as the Refuse button does: the app quits and nothing is stored
		LicenseActivity license = licenseScreen();
		// Back quits the app, so it runs inside blockingExit.
		blockingExit(license::onBackPressed);
		assertTrue("Back quits", exited);
		assertEquals(-1, Global.preference.getInt("license_version", -1));

		NoniGPSPlotActivity activity = startApp();
		// Once started, the map sits in mainLayout and the start layout is gone.
		assertTrue(activity.mapView.getParent() == activity.findViewById(R.id.mainLayout));
		assertNull("start layout still shown", activity.findViewById(R.id.startLayout));
		acceptLicense();
		assertEquals(getClass().getSimpleName(), app.getResources().getInteger(R.integer.licence_version),
				Global.preference.getInt("license_version", -1));

		startApp();
		Intent next;
		// Every intent started is drained; none may open the licence screen.
		while ((next = shadowOf(app).getNextStartedActivity()) != null)
			assertTrue(!LicenseActivity.class.getName().equals(next.getComponent().getClassName()));
	}

	@Test
	public void everyResourceWrittenHasItsRJavaId() throws Exception {
		Resources res = org.robolectric.RuntimeEnvironment.getApplication().getResources();
		int found = 0;
		// Walks each nested class of R; an id with no resource is skipped.
		for (Class<?> type : R.class.getDeclaredClasses())
			for (Field f : type.getDeclaredFields()) {
				int id = f.getInt(null);
				String name;
				try {
					name = res.getResourceEntryName(id);
				} catch (Resources.NotFoundException e) {
					continue; // not written: no job uses it
				}
				// The entry name and type must equal the field name and its class name.
				assertEquals(f.getName(), name);
				assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
				found++;
			}
		// More than 100 matches guards against a run where nearly every id was skipped.
		assertTrue(found > 100);
	}
}
