/*
 * Checks that MnwXml writes a user's id and last id request time to its user file and reads them
 * back unchanged. A file that is empty, or cut off before its end, reads as null instead of
 * throwing.
 */
package jp.co.norvitra.mnw.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MnwXmlTest
{
	private final MnwXml mnwXml = new MnwXml(RuntimeEnvironment.getApplication());

	@Test
	public void userXmlKeepsIdAndDate()
	{
		MnwXml.UserXml userXml = mnwXml.newUserXml();
		userXml._mnwId = "id-1";
		userXml._mnwidRequestDate.set(2026, Calendar.MARCH, 4, 5, 6, 7);
		// Milliseconds are zeroed so the saved and read times can be compared exactly.
		userXml._mnwidRequestDate.set(Calendar.MILLISECOND, 0);
		mnwXml.saveUserXml(userXml);

		MnwXml.UserXml read = mnwXml.readUserXml();
		assertEquals("id-1", read._mnwId);
		assertEquals(userXml._mnwidRequestDate.getTime(), read._mnwidRequestDate.getTime());
	}

	@Test
	public void emptyOrUnparsableFileReadsAsNull()
	{
		// Writing raw text to the user file's name lets the test give the reader malformed
		// content.
		mnwXml.write(MnwXml.UserXml.USER_XML_FILENAME, "");
		assertNull(mnwXml.readUserXml());
		mnwXml.write(MnwXml.UserXml.USER_XML_FILENAME, "<Data><mnwuserid>");
		assertNull(mnwXml.readUserXml());
	}
}
