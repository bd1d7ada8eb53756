// Stand-in for a browser's applet host (no browser plug-in is served for Java 17). It runs
// GMAOApplet the way a page would: the applet gets its parameters and code base from an
// AppletStub, sits in a small frame, and gets init() and start().
//   java standin.AppletHost CODEBASE_URL [name=value ...]
package standin;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.PelneBex.GMAO.GMAOApplet;

public class AppletHost implements AppletStub {
	URL codeBase;
	Hashtable<String, String> params = new Hashtable<String, String>();

	public AppletHost(URL codeBase, Map<String, String> params) {
		this.codeBase = codeBase;
		this.params.putAll(params);
	}

	// AppletStub: what Applet.getParameter, getCodeBase and the like ask for.
	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	// null for a parameter the page does not give, as in a browser.
	public String getParameter(String name) {
		return params.get(name);
	}

	// Neither JApplet nor GMAO asks for the context (showStatus, getImage, showDocument would).
	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}

	/**
	 * Creates the applet, shows it in the host frame and calls init() and start(), all on the
	 * Swing thread. Closing the host frame exits.
	 * @return the applet after start()
	 */
	public static GMAOApplet launch(URL codeBase, Map<String, String> params)
			throws InterruptedException, InvocationTargetException {
		final AppletHost host = new AppletHost(codeBase, params);
		final GMAOApplet[] applet = new GMAOApplet[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				GMAOApplet a = new GMAOApplet();
				a.setStub(host);
				JFrame frame = new JFrame("Applet host");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().add(a);
				frame.setSize(400, 150);
				frame.setVisible(true);
				a.init();
				a.start();
				// init adds its status label after the frame is shown.
				frame.validate();
				applet[0] = a;
			}
		});
		return applet[0];
	}

	public static void main(String[] args) throws MalformedURLException, InterruptedException, InvocationTargetException {
		if (args.length < 1) {
			System.out.println("Usage: java standin.AppletHost CODEBASE_URL [name=value ...]");
			System.exit(1);
		}
		Hashtable<String, String> params = new Hashtable<String, String>();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq < 0) {
				System.out.println("Ignoring " + args[i] + ": not name=value");
				continue;
			}
			params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		launch(new URL(args[0]), params);
	}
}
