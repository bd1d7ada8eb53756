/*
 * Opens a window holding one editable combo box of six fixed strings decorated by SwingX
 * AutoCompleteDecorator, so typed text completes against those entries.
 */
package com.PelneBex.GMAO;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * Class for testing the AutoCompleteDecorator.decorate()
 * method.
 */
public class AutoCompleteTest extends JFrame {
    public AutoCompleteTest() {
        super("AutoCompleteTest");
        JComboBox jcb = new JComboBox();
        jcb.addItem("A new item");
        jcb.addItem("A second Item");
        jcb.addItem("AutoComplete");
        jcb.addItem("Boo");
        jcb.addItem("David");
        jcb.addItem("David Evans");
        jcb.setEditable(true);

        // Decorate after the items are added and the box is editable, so completion works on this
        // list.
        AutoCompleteDecorator.decorate(jcb);


        add(jcb, BorderLayout.CENTER);

        pack();
        setVisible(true);
    }

    public static void main(String[] args) {
        new AutoCompleteTest();
    }

}
