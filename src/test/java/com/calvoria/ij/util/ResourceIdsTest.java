/*
 * Checks that ResourceIds resolves view, drawable and styleable resources by name to the same
 * values as the generated R class, and how it reports names that do not exist.
 */
package com.calvoria.ij.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.calvoria.ij.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void findsViewIdsAndDrawablesByName() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The ids found by name must equal the R constants, and the drawable id must load through
        // the activity's own resources.
        ResourceIds ids = ResourceIds.getInstance(activity);
        assertEquals(R.id.n1_t2_title, ids.getViewId("n1_t2_title"));
        int icon = ids.getDrawableId("tt_dislike_icon");
        assertEquals(R.drawable.tt_dislike_icon, icon);
        assertNotNull(activity.getResources().getDrawable(icon));
    }

    @Test
    public void unknownNamesFailOrGiveNothing() {
        // The activity is only built, not set up, and that is enough for lookups by name.
        ResourceIds ids = ResourceIds.getInstance(Robolectric.buildActivity(Activity.class).get());
        try {
            // An unknown view name makes getViewId throw NoSuchFieldException. Unknown styleable
            // names, by contrast, give 0 and null instead of throwing.
            ids.getViewId("no_such_view");
            fail();
        } catch (Exception expected) {
            assertTrue(expected instanceof NoSuchFieldException);
        }
        assertEquals(0, ids.getStyleableId("NoView", "color"));
        assertNull(ids.getStyleableArray("NoView"));
    }
}
