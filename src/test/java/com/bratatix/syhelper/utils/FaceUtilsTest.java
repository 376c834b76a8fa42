/*
 * Checks that FaceUtils cuts face codes such as "[f001]" out of chat text as image pieces and maps
 * between face codes and drawable names.
 */
package com.bratatix.syhelper.utils;

import static org.junit.Assert.assertEquals;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.SYTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FaceUtilsTest extends SYTestCase {

	/** The pieces as a chat row draws them: text as it is, a face as {its img tag}. */
	private static String split(String content) {
		StringBuilder s = new StringBuilder();
		for (FaceUtils.FaceModel m : FaceUtils.splitFace(RuntimeEnvironment.getApplication(), content)) {
			// An image piece's value is an img tag whose src is the drawable's resource id, and
			// the braces set it apart from the text around it.
			s.append("image".equals(m._key) ? "{" + m._value + "}" : m._value);
		}
		return s.toString();
	}

	@Test
	public void splitsKnownFacesOutOfTheTextAndLeavesTheRest() {
		String f1 = "{<img src='" + R.drawable.face001 + "'/>}";
		String f140 = "{<img src='" + R.drawable.face140 + "'/>}";
		assertEquals("hi" + f1 + "ok", split("hi[f001]ok"));
		assertEquals(f1 + f140 + "!", split("[f001][f140]!"));
		// An unknown code, empty brackets and an unclosed bracket all stay as plain text.
		assertEquals("[nope]x[]y[f001", split("[nope]x[]y[f001"));
	}

	@Test
	public void facesAndTheirNamesMapBothWays() {
		// Goes through splitFace with the application context before the static lookups below are
		// asked.
		split("");
		assertEquals("[f003]", FaceUtils.getFaceValue("face003"));
		assertEquals("face140", FaceUtils.getFaceKey("[f140]"));
		// [f140] is a known code and [f141] is not, so the lookup gives an empty name.
		assertEquals("", FaceUtils.getFaceKey("[f141]"));
	}
}
