package com.PelneBex.GMAO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JOptionPane;

import org.xml.sax.InputSource;

// Loads a manga to be displayed...
public class GMAOMangaLoader {
	private GMAOGUI gui;
	private URL	toLoad;
	private ThreadWithWaitDialog thread;

	// Constructor...
	public GMAOMangaLoader(GMAOGUI theGui, URL theURL) {
		gui = theGui;
		toLoad = theURL;

		// Setup the ThreadWithWaitDialog for loading from the web...
		thread = new ThreadWithWaitDialog("Loading XML file from " + toLoad, "Please wait...", gui);

		// Set the task of the thread to be loading of the file...
		thread.setTask(
			new Runnable() {
				public void run() {
					// UnsupportedEncodingException is a subclass of IOException, so its handler
					// has to come first.
					try {
						// Use the secondary, internal loading method
						// now that the thread has been setup...
						InputStream is = loadFileWithProgressBarInternal(toLoad);
						thread.setStatus("Parsing XML file...");
						gui.openXMLFile(new InputSource(is), toLoad.toString());
					} catch (UnsupportedEncodingException ioe) {
						// We should provide a little bit more info here, as this
						// is in a thread, and the exception information may get lost...
						JOptionPane.showMessageDialog(gui,
								"Fatal Error: This Java Environment doesn't seem to support japanese "+
								"file encoding methods!  Look for instructions on how to download "+
								"i18n.jar...  Also, applet is now rendered totally useless.", "Jikusyo! Fatal Error!", JOptionPane.ERROR_MESSAGE);
					} catch (IOException io) {
						// General error
						JOptionPane.showMessageDialog(gui, "Error while loading file: " + io, "Loading Error!", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		);

		// Setup the progress display info first before running...
		try {
			// This connection only supplies the length for the progress range; the task opens its
			// own connection to read the data.
			URLConnection uconn = toLoad.openConnection();
			int length = uconn.getContentLength();
			// Only the length was wanted
			if (uconn instanceof HttpURLConnection)
				((HttpURLConnection) uconn).disconnect();
			if (length > 0) {
				// The range is in bytes, matching the running total passed to
				// updateProgressDisplay.
				thread.setupProgressDisplay(0, length);
			}
		} catch (IOException ioe) {
			// General error
			JOptionPane.showMessageDialog(gui, "Error while loading file: " + ioe, "Loading Error!", JOptionPane.ERROR_MESSAGE);
		}

		// Run the thread!
		thread.start();
	}

	// Load the given URL, returning an InputStream, but displaying a progress
   // bar in a JOptionPane
	private InputStream loadFileWithProgressBarInternal(URL toLoad) throws IOException {
		thread.setStatus("Loading XML file from " + toLoad);
         
		URLConnection uconn = toLoad.openConnection(); 
		int length = uconn.getContentLength(); 
      // A missing Content-Length gives -1, and the load is then refused rather than read with an
      // unknown size.
      if (length > 0) {
			InputStream is = uconn.getInputStream(); 
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// 10K reads: a 25K file takes three reads plus the final -1.
			byte[] tempB = new byte[1024 * 10]; // 10K blocks
			boolean done = false;
			int read = 0, // Bytes read in the last block...
				total = 0; // Our current position in the file
			while (!done) {
				read = is.read(tempB);
				if (read == -1) {
					done = true; // EOF
				} else {
					baos.write(tempB, 0, read);

					// Increment our position now...
					total += read;
				}

				// Update our progress display now...
				thread.updateProgressDisplay(total);
			}

			// All is well if we made it here...  Close it out...
			is.close();
			baos.close();

			// Setup the input stream from the contents of the baos
			return new ByteArrayInputStream(baos.toByteArray());
		} else {
			// We have an invalide length really, so we'll abort the loading process
			// for this file...
			System.out.println("We got a length of " + length + " which isn't going to make the JProgressBar happy...");
			JOptionPane.showMessageDialog(gui, "Loading Error: The file is length " + length + " which isn't correct.", "File Loading Error!", JOptionPane.ERROR_MESSAGE);
			// The task's IOException handler catches this and shows its own error message as well.
			throw new IOException("We got a length of " + length + " for the file size, which isn't correct.");
		}
	}
}
