/*
 * Checks the empty answers on bad or absent input. A page with no fulfillment token or a null
 * stream yields no title, a missing file is not found, and deleting null reports false.
 */
package com.tallelor.android.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ACSMInfoTest {
	@Test
	public void noTokenNoCopyNoAnswer() throws Exception {
		assertNull(new ACSMInfo(new ByteArrayInputStream("<html><title>x</title></html>".getBytes())).getTitle());
		assertNull(new ACSMInfo(null).getTitle());
		MultiDownloadController c = MultiDownloadController.getController();
		assertFalse(c.freeBookExistsAtPath("none.epub", c.getRootDir()));
		assertFalse(c.deletePreviousFile(null));
		// Binding port 0 and then closing the socket leaves a local port with no listener, so the
		// filename lookup meets a refused connection and returns null.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		assertNull(Downloader.getURLFilename("http://127.0.0.1:" + closed.getLocalPort() + "/a.epub"));
	}
}
