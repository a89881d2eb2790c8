/*
 * Writes one saved formula into the app's private file storage, then starts whatever activity the
 * manifest declares as the launcher and checks that it is index. The test then checks that index
 * lists the formula by its title and that tapping that row starts calculation. The URL-encoded
 * file name is both what is written to disk and what must come back as the "keywords" extra, so
 * the list must pass stored file names through unchanged.
 */
package com.cytato.function;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {
	@Test
	public void listsSavedFormulasAndOpensOne() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// URLEncoder turns the space into "+", so the file on disk is "Circle+area.xml", while the
		// row is expected to show the plain title from the XML.
		String file = URLEncoder.encode("Circle area.xml");
		// Mode 0 is MODE_PRIVATE, which replaces any earlier file of the same name.
		FileOutputStream out = app.openFileOutput(file, 0);
		out.write("<function><title>Circle area</title><formular>3.14*x0*x0</formular><x0>r</x0></function>".getBytes("UTF-8"));
		out.close();

		// started the way the home screen starts the app: the manifest's MAIN/LAUNCHER activity
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// get(0) throws if no launcher activity resolves; the package filter keeps other apps'
		// launchers out.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(app, launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(index.class, launch).setup().get();
		// Checked after startup, so a wrong launcher has already been built and fails here rather
		// than at resolution.
		assertEquals(index.class.getName(), launcher.activityInfo.name);

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		// A null convertView makes the adapter build a fresh row; the cast assumes each row is a
		// bare TextView.
		TextView row = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals("Circle area", row.getText().toString());

		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(calculation.class.getName(), next.getComponent().getClassName());
		assertEquals(file, next.getStringExtra("keywords"));
	}
}
