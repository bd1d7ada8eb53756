package com.PelneBex.GMAO;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Authenticator for GMAO applications.  This either gets the password
 * from propeties or asks the user.  The user is asked again only when
 * the requesting prompt changes or no login has been cached.
 */
public class GMAOAuthenticator extends Authenticator {
    private String userID = null;
    private char[] password = new char[0];
    private String lastPrompt = "";
    private Properties props;
    private GMAOGUI parent = null;
    /**
     * The same fields are reused for every prompt. askUser clears the password and refills the
     * login each time.
     */
    private JPasswordField passF = new JPasswordField();
    private JTextField login = new JTextField();

    /**
     * Create a new authenticator based on a properties list
     * @param props Properties to use to extract authUser and authPass
     * @param parent Window the login dialog is shown over
     */
    public GMAOAuthenticator(Properties props, GMAOGUI parent) {
	super();
	this.parent = parent;
	this.props = props;
    }
    
    /**
     * Credentials from properties always take precedence; both authUser and authPass must be set
     * for them to be used.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
	System.out.println("Asking for authentication from " + getRequestingPrompt());
	if (props.getProperty("authUser") != null &&
		props.getProperty("authPass") != null) {
	    return new PasswordAuthentication(props.getProperty("authUser"), props.getProperty("authPass").toCharArray());
	} else {
		// Cached values are reused only for the same prompt, a non-null user and a non-empty
		// password; otherwise the user is asked again.
		if (lastPrompt.equals(getRequestingPrompt()) && userID != null && password.length != 0) {
		    System.out.println(getRequestingPrompt() + " is the same as " + lastPrompt + " so I'm using cached values of " + userID + " and " + password);
		    return new PasswordAuthentication(userID, password);
		} else {
		    // The prompt is recorded before asking, so the next request with the same prompt can
		    // use the cache.
		    lastPrompt = getRequestingPrompt();
		    askUser();
		    // A refused login gives no credentials, so the request goes on without them
		    if (userID == null)
			return null;
		    return new PasswordAuthentication(userID, password);
		}
	}
    }

    public void askUser() {
	System.out.println("Asking user for website login...");
	Object[] messages = new Object[3];
	messages[0] = new JLabel("Please enter login information for " + getRequestingPrompt());
	passF.setText("");
	// The login is prefilled with authUser when only the user name is configured.
	login.setText(props.getProperty("authUser", ""));
	Box b = new Box(BoxLayout.X_AXIS);
	b.add(new JLabel("User Name: "));
	b.add(login);
	messages[1] = b;
	b = new Box(BoxLayout.X_AXIS);
	b.add(new JLabel("Password: "));
	b.add(passF);
	messages[2] = b;
	int result = JOptionPane.showOptionDialog(parent, messages, "Please enter authentication information", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
	// No or closing the dialog resets the cached user and password; Yes caches the login.
	if (result == JOptionPane.NO_OPTION || result == JOptionPane.CLOSED_OPTION) {
	    userID = null;
	    password = new char[0];
	} else {
	    userID = login.getText();
	    password = passF.getPassword();
	}
    }
}
