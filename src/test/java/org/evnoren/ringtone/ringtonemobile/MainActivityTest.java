/*
 * Robolectric tests of the list screen and of how DetailActivity handles the ID extra. openDetail
 * builds a DetailActivity through its full lifecycle from an intent carrying an ID, and
 * DetailActivityTest uses it too. The catalog is reset before each test because it is static and
 * would otherwise carry over between tests in the same process.
 */
package org.evnoren.ringtone.ringtonemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freshCatalog() {
        // Drops the static catalog so items are rebuilt for this test.
        MainActivity.items = null;
    }

    /**
     * Builds, creates, starts and resumes the activity with only the ID extra set, as a tap on the
     * list would.
     */
    static DetailActivity openDetail(String id) {
        Intent intent = new Intent().putExtra(DetailActivity.ARG_ITEM_ID, id);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    @Test
    public void listShowsCatalogAndTapOpensDetail() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity sets its ListView directly as the content view, so the list is the first
        // child of android.R.id.content.
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        String[] names = main.getResources().getStringArray(R.array.ringtone_names);
        assertEquals(names.length, list.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], list.getItemAtPosition(i));
        }

        // Tapping row 1 must open detail for ID "1", whose name is the second catalog entry.
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, started).setup().get();
        assertEquals(names[1], ((TextView) detail.findViewById(R.id.ringtone_name_textview)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.contentLayout).getVisibility());
    }

    @Test
    public void unknownIdHidesContent() {
        // findItemForID returns null for an ID that is not in the catalog, and the screen is then
        // expected to hide its content.
        DetailActivity detail = openDetail("no such id");
        assertEquals(View.GONE, detail.findViewById(R.id.contentLayout).getVisibility());
    }

    @Test
    public void upGoesToMainActivity() {
        DetailActivity detail = openDetail("no such id");
        // The home item must be handled, and the manifest must name MainActivity as
        // DetailActivity's parent, which is where NavUtils reads it from.
        assertTrue(detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(detail).getComponent().getClassName());
    }
}
