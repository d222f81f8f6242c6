/*
 * Runs DataManager's wish list through add, duplicate add, refused add, JSON export and delete,
 * against the SQLite database Robolectric provides. DeviceUtils.initFeatures is called before the
 * store is fetched. A single test covers the whole sequence, and each step depends on the state
 * left by the one before.
 */
package net.torlelix.fitnshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The wish list store (DataManager, SQLite) and the JSON it hands to the web pages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WishListTest {

    @Test
    public void addContainsJsonAndDelete() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceUtils.initFeatures(context);
        DataManager wishList = DataManager.getInstance(context);

        // Item 101 is added with two codes and two category ids, plus the two extra ints that only
        // addItemWithDetails takes.
        assertTrue(wishList.addItemWithDetails("101", new String[] { "C0101", "C0101B" }, new String[] { "11", "12" }, false, 1, 2));
        assertTrue(wishList.addItem("203", new String[] { "C0203" }, new String[] { "23" }, true));
        // A second add of 101 returns false. Item 204, with no codes, is refused as well, so two
        // items remain.
        assertFalse(wishList.addItem("101", new String[] { "C0101" }, new String[] { "11" }, false));
        assertFalse(wishList.addItem("204", new String[0], new String[] { "21" }, false));
        assertTrue(wishList.containsItem("101"));
        assertEquals(2, wishList.getItemCount());

        // Asked for 101 with true, the array has two entries, and the first describes 101.
        JSONArray json = wishList.getItemUuidsJson("101", true);
        assertEquals(2, json.length());
        JSONObject first = json.getJSONObject(0);
        assertEquals("101", first.getString("uuid"));
        // The category ids come back as a JSON array of strings in the order they were added.
        assertEquals("[\"11\",\"12\"]", first.getJSONArray("category_id").toString());
        // sample is a string: "0" for 101, which was added with false.
        assertEquals("0", first.getString("sample"));
        assertEquals("woman", first.getString("gender"));
        assertEquals("middle", first.getString("age"));
        assertEquals("1", wishList.getAllItemsJson().getJSONObject(2).getString("sample"));

        // A delete returns true only while the id is stored, so the second delete of 101 gives
        // false and one uuid is left.
        assertTrue(wishList.deleteItem("101"));
        assertFalse(wishList.containsItem("101"));
        assertFalse(wishList.deleteItem("101"));
        assertEquals(1, wishList.getAllItemUuids().length);
    }
}
