/*
 * Runs GMAO against a local UpdateServer that serves a copy of the sample and its images from a
 * temporary site folder; it is started before each test and stopped after. props adds that
 * server's address to the usual settings. The tests cover loading a page image over HTTP and its
 * cache, listing and opening a remote manga, launching the applet through AppletHost, submitting
 * changes with a ban list honoured, and refusing an HTTP login dialog.
 */
package com.PelneBex.GMAO;

import static com.PelneBex.GMAO.GUITestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AppletHost;
import standin.UpdateServer;

/** GMAO against the stand-in update server on a free localhost port. */
class UpdateServerTest {
	@TempDir
	Path dir;
	/**
	 * The folder the server serves from; submitted changes are looked for under its changes
	 * folder, and the ban list is written here as banned.txt.
	 */
	File site;
	UpdateServer server;

	@BeforeEach
	void startServer() throws Exception {
		site = dir.resolve("site").toFile();
		new File(site, "images").mkdirs();
		Files.copy(SAMPLE.toPath(), new File(site, "Sample01.xml").toPath());
		for (File image : IMAGES.listFiles())
			Files.copy(image.toPath(), new File(site, "images/" + image.getName()).toPath());
		// getPort reports the port actually in use, and every URL in the tests is built from it.
		server = new UpdateServer(site, 0);
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	Properties props() throws Exception {
		Properties props = settings();
		// updateServer is host and port with no scheme, unlike the http URLs below.
		props.setProperty("updateServer", "127.0.0.1:" + server.getPort());
		return props;
	}

	@Test
	void pageImageLoadsOverHttp() throws Exception {
		Properties props = props();
		props.setProperty("imageSource", "http");
		props.setProperty("imageHttpLocation", "http://127.0.0.1:" + server.getPort() + "/images/");
		GMAOGUI gui = call(() -> new GMAOGUI("GMAO", props));
		AnnotatePanel ap = gui.getAnnotatePanel();
		run(() -> ap.loadImage("page2.png"));
		settle();
		assertEquals(400, ap.getBackgroundImage().getIconWidth());
		// The cache key is the full URL: the HTTP location followed by the file name.
		assertNotNull(ap.imageCache.get(props.getProperty("imageHttpLocation") + "page2.png"));

		// Back to the page after the cache watcher evicted it: loaded afresh, not hung
		ap.imageCache.clear();
		SwingUtilities.invokeLater(() -> ap.loadImage("page2.png"));
		for (int i = 0; i < 40 && ap.imageCache.isEmpty(); i++)
			settle();
		// Once the image is back, the progress dialog must have closed.
		assertFalse(call(() -> ap.progressDialog.isVisible()), "the progress dialog hangs");
		assertEquals(1, ap.imageCache.size());
	}

	@Test
	void remoteListOpensAManga() throws Exception {
		GMAOGUI gui = call(() -> {
			GMAOGUI g = new GMAOGUI("GMAO", props());
			g.pack();
			g.setVisible(true);
			return g;
		});
		// The server lists exactly one manga, the sample, with series name "Sample Manga".
		Vector mangas = gui.getRemoteMangaList();
		assertEquals(1, mangas.size());
		MangaMetaInfo info = (MangaMetaInfo) mangas.get(0);
		assertEquals("Sample Manga", info.getSeriesName());
		// Queued on the event thread while the test thread polls the image width; a checked
		// exception is rethrown there as a RuntimeException.
		SwingUtilities.invokeLater(() -> {
			try {
				gui.openRemote(info.getMangaURL(), info.getImagesURL());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		AnnotatorPanel pad = gui.getAnnotatePanel().annPanel;
		for (int i = 0; i < 100 && pad.getImageWidth() != 400; i++)
			settle();
		assertNotNull(gui.getDocument());
		assertEquals(2, pad.getAnnotations().size());
		assertEquals(400, pad.getImageWidth());
		// Opening from the server switches imageSource to http in the live props.
		assertEquals("http", gui.props.getProperty("imageSource"));

		// The server's image location stays with its manga: not in the settings written, nor for a manga from disk
		gui.propsFile = dir.resolve("exit.properties").toFile();
		run(() -> gui.saveSettings());
		Properties written = new Properties();
		written.load(new FileInputStream(gui.propsFile));
		// The written file keeps imageSource "file" and the configured imageHttpLocation, not the
		// remote manga's.
		assertEquals("file", written.getProperty("imageSource"));
		assertEquals(props().getProperty("imageHttpLocation"), written.getProperty("imageHttpLocation"));
		run(() -> gui.openFile(new File(site, "Sample01.xml")));
		settle();
		// Opening from disk afterwards switches imageSource back to "file".
		assertEquals("file", gui.props.getProperty("imageSource"));
		assertEquals(400, pad.getImageWidth());
	}

	@Test
	void appletOpensFromTheServerItIsGiven() throws Exception {
		String base = "http://127.0.0.1:" + server.getPort() + "/";
		// The applet parameters use the same keys as the settings.
		GMAOApplet applet = AppletHost.launch(new URL(base), Map.of("xmlFile", base + "Sample01.xml",
				"imageHttpLocation", base + "images/", "updateServer", "127.0.0.1:" + server.getPort()));
		AnnotatorPanel pad = applet.gui.getAnnotatePanel().annPanel;
		for (int i = 0; i < 100 && pad.getImageWidth() != 400; i++)
			settle();
		assertEquals(1, applet.gui.getRemoteMangaList().size());
		// Disposing the window keeps it from outliving the test.
		run(() -> applet.gui.dispose());
	}

	@Test
	void changesAreStoredAndBannedAnnotatorsRefused() throws Exception {
		GMAOGUI gui = openSample(props(), dir);
		AnnotatePanel ap = gui.getAnnotatePanel();
		run(() -> {
			gui.setAnnotator(new Annotator("tester", "Tester", "secret"));
			ap.setToolbarButton("rectangle");
		});
		// The two presses draw one rectangle from (10,170) to (60,200).
		press(ap.annPanel, 10, 170, 1);
		press(ap.annPanel, 60, 200, 1);
		// submitChanges returns the server's answer, starting with "OK" on success; the server
		// then holds one file in changes with the XML sent, naming the annotator ID and the shape
		// type.
		String answer = call(() -> gui.submitChanges());
		assertTrue(answer.startsWith("OK"), answer);
		File[] stored = new File(site, "changes").listFiles();
		assertEquals(1, stored.length);
		String sent = new String(Files.readAllBytes(stored[0].toPath()), "UTF-8");
		assertTrue(sent.contains("Annotator=\"tester\"") && sent.contains("Type=\"Rectangle\""), sent);

		// Once banned.txt lists the annotator ID, the next submission must fail with
		// GMAOAnnotatorBannedException, which call rethrows as it is.
		Files.write(new File(site, "banned.txt").toPath(), "tester\n".getBytes());
		press(ap.annPanel, 100, 170, 1);
		press(ap.annPanel, 150, 200, 1);
		Exception e = assertThrows(Exception.class, () -> call(() -> gui.submitChanges()));
		assertTrue(e instanceof GMAOAnnotatorBannedException, e.toString());
	}

	@Test
	void refusedImageLoginGivesNoCredentials() throws Exception {
		GMAOGUI gui = call(() -> new GMAOGUI("GMAO", props()));
		GMAOAuthenticator auth = new GMAOAuthenticator(gui.props, gui);
		URL image = new URL("http://127.0.0.1:" + server.getPort() + "/images/page1.png");
		// Preset to a non-null value, so assertNull proves the call finished and returned null; if
		// join times out, the value stays set and the test fails.
		PasswordAuthentication[] given = { new PasswordAuthentication("unset", new char[0]) };
		// As an HTTP connection asks, off the Swing thread
		Thread asking = new Thread(() -> given[0] = auth.requestPasswordAuthenticationInstance("127.0.0.1", null,
				server.getPort(), "http", "images", "basic", image, Authenticator.RequestorType.SERVER));
		asking.start();
		JDialog login = waitForDialog("Please enter authentication information");
		// Answering "No" on the login dialog must make the authenticator return no credentials.
		run(() -> button(login.getContentPane(), "No").doClick());
		asking.join(5000);
		assertNull(given[0]);
	}
}
