/*
 * Shows a one-button window in which each click sets the title to the current time in
 * milliseconds, with the frame itself as the listener; closing the window exits the program.
 */
package com.PelneBex.GMAO;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;

public class TitleTest extends JFrame
	implements ActionListener
{
	public TitleTest()
	{
		super("First title");

		JButton clickme = new JButton("Change Title");
		clickme.addActionListener(this);

		getContentPane().add(clickme);

		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
		show();
	}

	public void actionPerformed(ActionEvent ae) 
	{
		setTitle("Time "+System.currentTimeMillis());
	}

	public static void main(String [] args)
	{
		new TitleTest();
	}
}
