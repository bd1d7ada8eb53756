package com.PelneBex.GMAO;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.java.swingfx.waitwithstyle.InfiniteProgressPanel;

/** Starts a Java thread with a dialoge until the thread is finished.
	The task is given at construction or set with setTask().
**/
public class ThreadWithWaitDialog extends Thread
{
	/** The task to be run during the wait **/
	private Runnable task;

	/** The parent of the dialog **/
	private JFrame parent;

	/** The text message on the dialog **/
	private String message;

	/** The title for the dialog **/
	private String title;

	/** The actual Dialog **/
	private JDialog dialog;

	/** If we should have a progress bar **/
	private boolean progress;

	/** The progress bar itself- only used if progress is true **/
	private JProgressBar progressBar = null;
	/**
	 * Labels exist only on the dialog path. setMessage and setStatus check them for null before
	 * scheduling an update.
	 */
	private JLabel messLabel = null;
	private JLabel statusLabel = null;
	/**
	 * These hand values to the invokeLater runnables. A later call overwrites an earlier one
	 * before it runs, so only the newest text may appear.
	 */
	private String pendingMessage;
	private String pendingStatus;
	private int pendingProgress;
	/**
	 * Set only on the glass-pane path. While non-null, run or cleanup must tear the panel down.
	 */
	private InfiniteProgressHelper iph = null;

	/** If we should be modal (default true) **/
	private boolean modal = true;
	
	private static final boolean debug = false;

	/** Create a dialog with a status and a task **/
	public ThreadWithWaitDialog(Runnable task,String message,String title,JFrame parent)
	{
		this.task = task;
		this.message = message;
		this.title = title;
		this.parent = parent;
		this.progress = false;
		this.setPriority(Thread.NORM_PRIORITY);
	}

	/** Create a dialog which is set with the setTask() function **/
	public ThreadWithWaitDialog(String message,String title,JFrame parent)
	{
		this.message = message;
		this.title = title;
		this.parent = parent;
		this.progress = false;
		this.setPriority(Thread.NORM_PRIORITY);
	}

	/** Set the thread's modality.  Set this before start() **/
	public void setModal(boolean isModal)
	{
		this.modal = isModal;
	}

	/** Get the thread modality **/
	public boolean getModal()
	{
		return modal;
	}

	/** A simple thread starter **/
	public void start()
	{
		// With no progress bar and a non-null parent, an animated panel covers the parent's glass
		// pane instead of a dialog. A progress bar or a null parent always leads to the dialog.
		if (progressBar == null && parent != null)
		{
			// Note- we are set with infinite progress numbers!			
			InfiniteProgressPanel ipp = new InfiniteProgressPanel(message);
		
			JRootPane rootPane = null;
			if (parent instanceof RootPaneContainer)
				rootPane = ((RootPaneContainer)parent).getRootPane();
			else
				System.err.println("Can't get rootpane from parent...");
		
			// Kept so tearDown can put the previous glass pane back.
			Component oldGlassPane = rootPane.getGlassPane();	
			rootPane.setGlassPane(ipp);
		
			rootPane.revalidate();

			InfiniteProgressStarter ips = new InfiniteProgressStarter(ipp);
			Thread backgroundStarter = new Thread(ips);
			backgroundStarter.setPriority(Thread.NORM_PRIORITY);
			backgroundStarter.start();

			// The helper's thread starts this thread. iph is assigned before that, so run sees it
			// and tears the panel down.
			iph = new InfiniteProgressHelper(ipp,rootPane,oldGlassPane);
			Thread backgroundWorker = new Thread(iph);
			backgroundWorker.setPriority(Thread.NORM_PRIORITY);
			backgroundWorker.start();
		}
		else
		{
			dialog = new JDialog(parent,title,modal);

			dialog.getContentPane().setLayout(new BorderLayout());

			messLabel = new JLabel(message);
			dialog.getContentPane().add(messLabel,BorderLayout.NORTH);

			statusLabel = new JLabel(" "); 
			dialog.getContentPane().add(statusLabel,BorderLayout.SOUTH);

			if (progress && progressBar != null)
				dialog.getContentPane().add(progressBar,BorderLayout.CENTER);

			// We don't do closing of dialog by window manager otherwise have
			// issues with the task needing the lock and the GUI needing the 
			// lock to close.  So, a no-op.
			dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

			// Packing first gives center a real dialog size.
			dialog.pack();

			if (parent != null)
				this.center();
			else
				System.out.println("Not centering because parent is null!!");

			// The task runs one step below this thread's priority, e.g. 4 when NORM_PRIORITY is 5.
			this.setPriority(this.getPriority()-1);
			// The dialog is shown on the event thread before run's dispose is queued there, so a
			// task that ends at once cannot leave it showing with nothing to close it.
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						dialog.setVisible(true);
					}
				});
			super.start();
		}
	}

	/** Show the dialog **/
	public void showDialog()
	{
		dialog.setVisible(true);
	}

	/** Center the dialog on the parent.  Note- no corrections for 
		screen bounds.
	**/
	public void center()
	{
		// Example: a parent at (100, 50) sized 800x600 and a 200x100 dialog give (400, 300). A
		// dialog wider or taller than the parent aligns with its left or top edge.
		Point topLeft = parent.getLocationOnScreen();
		Dimension parentSize = parent.getSize();
		Dimension mySize = dialog.getSize();
		
		int x,y;
		if (parentSize.width > mySize.width)
			x = ((parentSize.width - mySize.width)/2)+topLeft.x;
		else
			x = topLeft.x;
		if (parentSize.height > mySize.height)
			y = ((parentSize.height - mySize.height)/2)+topLeft.y;
		else
			y = topLeft.y;
		dialog.setLocation(x,y);
	}

	/** Set the message displayed **/
	public void setMessage(String message)
	{
		this.message = message;
		if (this.messLabel != null)
		{
			pendingMessage = message;
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						setMessagePrivate();
					}
				});
		}
	}

	public void setMessagePrivate()
	{
		messLabel.setText(pendingMessage);
	}

	/** Set the status message (ie, that which is on the progress dialog 
		itself rather than the title bar
	**/
	public void setStatus(String message)
	{
		if (statusLabel != null || iph != null)
		{
			pendingStatus = message;
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						setStatusPrivate();
					}
				});
		}
	}

	public void setStatusPrivate()
	{
		if (statusLabel != null)
			statusLabel.setText(pendingStatus);
		// Read once: run may clear iph meanwhile
		InfiniteProgressHelper helper = iph;
		if (helper != null)
			helper.setStatus(pendingStatus);
	}

	/** Set the task to run. **/
	public void setTask(Runnable newTask)
	{
		this.task = newTask;
	}

	/** Make this thread dialog have a progress bar **/
	public void setupProgressDisplay(int min, int max)
	{
		progressBar = new JProgressBar(min,max);
		progressBar.setStringPainted(true);
		progressBar.setValue(min);
		this.progress = true;
	}

	/** Update the progress bar **/
	public void updateProgressDisplay(int value)
	{
		if (progressBar != null)
		{
			pendingProgress = value;
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						setProgressPrivate();
					}
				});
		}
	}

	/** Function for updating the progress bar from pendingProgress **/
	public void setProgressPrivate()
	{
		progressBar.setValue(pendingProgress);	
	}

	/** And the basic thread **/
	public void run()
	{
		// This is a scheduling hint only. It does not ensure the dialog is visible before the task
		// starts.
		Thread.yield();
		if (this.task != null)
			task.run();

		// Note- parent or dialog may be null
		if (dialog != null)
		{
			// Disposed on the event thread, after the dialog was shown there.
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						dialog.dispose();
					}
				});
		}

		if (iph != null)
		{
			iph.tearDown();
			iph = null;
		}
	}

	/** Hide and dispose of the dialog and the progress panel **/
	public void cleanup()
	{
		if (dialog != null)
		{
			dialog.setVisible(false);
			dialog.dispose();
		}

		if (iph != null)
		{
			iph.tearDown();
			iph = null;
		}
	}

	/** A class for helping to start the infinite progress panel in
		a new thread.
	**/
	class InfiniteProgressStarter
		implements Runnable
	{
		private InfiniteProgressPanel ipp;

		InfiniteProgressStarter(InfiniteProgressPanel ipp)
		{
			this.ipp = ipp;
		}

		public void run()
		{
			ipp.start();
		}	
	}

	/** A class for starting the thread behind the infinite progress panel
		and restoring the glass pane afterwards.
	**/
	class InfiniteProgressHelper
		implements Runnable
	{
		private InfiniteProgressPanel ipp;		
		private JRootPane rootPane;
		private Component oldGlassPane;

		InfiniteProgressHelper(InfiniteProgressPanel ipp,JRootPane rootPane,Component oldGlassPane)
		{
			this.ipp = ipp;
			this.rootPane = rootPane;
			this.oldGlassPane = oldGlassPane;
		}

		public void run() 
		{ 
			try
			{
				// Calls Thread.start directly, bypassing the overriding start, which would build
				// the glass pane again. A second start throws IllegalThreadStateException, which
				// is shown in a message dialog.
				ThreadWithWaitDialog.super.start();
			}
			catch (Throwable t)
			{
				showException(t);
			}
		}

		public void tearDown() 
		{
			ipp.stop();
			// Restores the saved glass pane and leaves it hidden and disabled.
			rootPane.setGlassPane(oldGlassPane);
			rootPane.getGlassPane().setVisible(false);
			rootPane.getGlassPane().setEnabled(false);
			rootPane.revalidate();
		}

		private void showException(Throwable t)
		{
			System.err.println("InfiniteProgressHelper exception: "+t);
			JOptionPane.showMessageDialog(rootPane,"Exception:"+t);
		}

		/**
		 * Private, but the outer class may still call it because this is a member class.
		 */
		private void setStatus(String text)
		{
			ipp.setText(text);
		}
	}
}
