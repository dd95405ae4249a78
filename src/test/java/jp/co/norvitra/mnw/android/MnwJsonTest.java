/*
 * Checks how MnwJson reads the ad network's JSON answers. Sizes may come as text or as numbers,
 * and absent keys give defaults. The settings answer must have a news object, and the page-view
 * answer takes the first news entry.
 */
package jp.co.norvitra.mnw.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.junit.Test;

public class MnwJsonTest
{
	@Test
	public void valuesAreReadAsTextAndMissingKeysGiveDefaults() throws Exception
	{
		MnwJson.AdJson adJson = MnwJson.getAdJson("{\"width\":\"320\",\"height\":50}");
		assertEquals(320, adJson.getWidth());
		assertEquals(50, adJson.getHeight());
		// With no width key, width reads as 0. With no mnwid key, the init answer gives an empty
		// id.
		assertEquals(0, MnwJson.getAdJson("{}").getWidth());
		assertEquals("", MnwJson.getInitJson("{}").getMnwId());
	}

	@Test
	public void defJsonRequiresNews()
	{
		// Settings JSON without news fails with JSONException instead of falling back to defaults.
		assertThrows(JSONException.class, () -> MnwJson.getDefJson("{\"adserver\":\"ad.ads.example\"}"));
	}

	@Test
	public void pvJsonGivesFirstNewsEntry() throws Exception
	{
		assertEquals("a", MnwJson.getPvJson("{\"news\":[\"a\",\"b\"]}").getNews());
		// An empty news array and a missing news key both give an empty string.
		assertEquals("", MnwJson.getPvJson("{\"news\":[]}").getNews());
		assertEquals("", MnwJson.getPvJson("{}").getNews());
	}
}
