package com.PelneBex.GMAO;

import java.io.Serializable;

/**
 * Basic object for storing information about
 * an Annotator of the text.  An annotator has
 * an id (the key to the server database) name, and
 * password.
 *  
 */

public class Annotator implements Serializable {
    /**
     * id is the key to the server database. name is only for display.
     */
    String name;
    String id;
    String password;
    /**
     * Without a password argument, the password is the empty string rather than null.
     */
    public Annotator(String ID, String Name) {
	name = Name;
	id = ID;
	password = "";
    }

    public Annotator(String ID, String Name, String Pass) {
	name = Name;
	id = ID;
	password = Pass;
    }

    public String getID() {
	return id;
    }

    public String getName() {
	return name;
    }

    public String getPassword() {
	return password;
    }
}
