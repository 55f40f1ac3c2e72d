/*
 * Runs MapSearchActivity by itself, with no map screen behind it. Typing into the end field brings
 * three suggestions from the server, and picking the first one fills the field. The drive button
 * then finishes the screen, and its result holds begin, end and a route type.
 */
package com.dormedor.ev1886.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import com.dormedor.ev1886.R;
import com.dormedor.ev1886.testsupport.AppTest;

/** J14: MapSearchActivity started on its own. */
public class MapSearchTest extends AppTest {

	@Test
	public void j14SuggestedEndAndDriveSearchReturnBeginEndType() {
		MapSearchActivity search = launch(MapSearchActivity.class, new Intent());
		EditText end = (EditText) search.findViewById(R.id.map_search_end);
		end.requestFocus();
		end.setText("上海");
		final ListView list = (ListView) search.findViewById(R.id.suggest_addr);
		// The suggestions come from a worker thread, so waitFor polls the count while it runs the
		// main looper that the worker posts to.
		waitFor("suggestions", () -> list.getCount() == 3);
		list.performItemClick(null, 0, 0);
		assertEquals("上海站", end.getText().toString());

		search.findViewById(R.id.drive).performClick();
		// The drive search answers asynchronously, so the result is read only once the screen is
		// finishing. The test never types a begin value, so the asserted begin is one the screen
		// fills in itself.
		waitFor("the search's answer", () -> search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		Intent result = shadowOf(search).getResultIntent();
		assertEquals("我的位置", result.getStringExtra("begin"));
		assertEquals("上海站", result.getStringExtra("end"));
		assertEquals("01", result.getStringExtra("type"));
	}
}
