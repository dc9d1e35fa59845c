package com.dalnonex.android.touchtest.web;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;

/**
 * The injected page script's own answers: node runs src/test/js/TouchTestLocator.test.js on the
 * shipped script, over a small fake DOM.
 */
public class TouchTestLocatorScriptTest {

	@Test
	public void pageScriptFindsActsAndAnswers() throws Exception {
		File script = new File(getClass().getResource("/com/dalnonex/android/touchtest/web/TouchTestLocator.js").toURI());
		Process node = new ProcessBuilder("node", "src/test/js/TouchTestLocator.test.js", script.getPath())
				.redirectErrorStream(true).start();
		String output = new Scanner(node.getInputStream(), StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
		assertEquals(output, 0, node.waitFor());
	}
}
