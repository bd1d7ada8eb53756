/*
 * Runs a nine-step Swing wizard that collects the settings for a character list, then builds the
 * list from one or more XML sources. Each step is a WizardPanel held in a CardLayout keyed by its
 * title. Pressing Next calls the current panel's canAdvance, which either shows its own error
 * dialog or saves its values into the shared props object (or into fileSource for the first step).
 * On Finish, every semicolon-separated source is parsed with this object as the SAX handler. The
 * inherited output and HTML writers are then run, and the written page is shown in a preview
 * frame.
 */
package com.PelneBex.GMAO;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.EtchedBorder;
import javax.swing.text.DefaultCaret;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

//
// This class does all the work for the Wizard.
//
public class CharacterListWizard extends CharacterList implements ActionListener {
  /**
   * Parent for every dialog the panels and checks pop up; it is disposed only after Finish
   * completes without an exception.
   */
  JFrame      wizardFrame;
  JPanel      contentPane;
  JPanel      navigationPane;
  JLabel      title;
  /**
   * HTML pane that sits in the left scroll pane; setWizardPane replaces its text with the
   * instructions of whichever step is shown.
   */
  JEditorPane instructions;
  JScrollPane scrollPane;
  JSplitPane splitPane;

  JButton prev;
  JButton next;
  JButton done;

  /**
   * Semicolon-separated list of source URLs; written only when the first step's canAdvance
   * succeeds, and read when Finish is pressed.
   */
  String fileSource;

  
  /**
   * Must equal the number of panels built in the constructor; index NUM_STEPS-1 is the step on
   * which Finish is enabled and Next is disabled.
   */
  public static final int  NUM_STEPS = 9;

  /**
   * Array index is the step number, so the order of assignment below is the order the user sees.
   */
  WizardPanel[] panels;

  // The current step 
  int currentStep = 0;
  /**
   * Cards are registered under each panel's title, so the titles must be distinct for show() to
   * pick the right card.
   */
  CardLayout cardLayout;

  // creates & formats the frame for the wizard
  public CharacterListWizard(Properties props) {
    // Must be assigned before the panels are created, because each inner panel's init reads its
    // default values from props through the enclosing instance.
    this.props = props;
    wizardFrame = new JFrame("Character List Wizard");
    wizardFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

    // The frame has a top pane for the title
    JPanel      temp = new JPanel();
    temp.setLayout(new BorderLayout());
    title = new JLabel("Character List Wizard");
    instructions = new JEditorPane("text/html","<HTML>Instructions for this pane go here.</HTML>");
    instructions.setEditable(false);
    temp.add(instructions, BorderLayout.CENTER);
    wizardFrame.getContentPane().add(title, BorderLayout.NORTH);

    // The frame has a bottom pane for the back and next buttons
    temp = new JPanel();
    prev = new JButton("< Back");
    // This frame listens to all three buttons, and actionPerformed tells them apart by their label
    // text, so changing a label means changing the matching string there.
    prev.addActionListener(this);
    temp.add(prev);
    next = new JButton("Next >");
    next.addActionListener(this);
    temp.add(next);
    done = new JButton("Finish");
    done.addActionListener(this);
    temp.add(done);

    wizardFrame.getContentPane().add(temp, BorderLayout.SOUTH);

    // Now, set up the generic content pane.
    // Create a bunch of panels with our important information
    panels    = new WizardPanel[NUM_STEPS];
    panels[0] = new WizardPaneSetSource();
    // init creates the components that canAdvance reads (the source field, for example), so it has
    // to run before a panel is shown or asked to advance.
    panels[0].init();
    panels[1] = new WizardPaneHeaderFooter();
    panels[1].init();
    panels[2] = new WizardPaneContent();
    panels[2].init();
    panels[3] = new WizardPaneCharacterImageDirectory();
    panels[3].init();
    panels[4] = new WizardPaneCharacterImageURL();
    panels[4].init();
    panels[5] = new WizardPaneWebDirectory();
    panels[5].init();
    panels[6] = new WizardPaneSortList();
    panels[6].init();
    panels[7] = new WizardPaneSkipCharacters();
    panels[7].init();
    panels[8] = new WizardPaneFinish();
    panels[8].init();
    
    // The Border layout can only have a single component (nicely named Center) in it's pane.
    // Use a card layout to change the center component.
    cardLayout = new CardLayout();
    contentPane = new JPanel(cardLayout);
    // The cast holds because every panel class here extends JPanel; the card name is the same
    // title that setWizardPane later passes to show().
    contentPane.add((JPanel)panels[0], panels[0].getTitle());
    contentPane.add((JPanel)panels[1], panels[1].getTitle());
    contentPane.add((JPanel)panels[2], panels[2].getTitle());
    contentPane.add((JPanel)panels[3], panels[3].getTitle());
    contentPane.add((JPanel)panels[4], panels[4].getTitle());
    contentPane.add((JPanel)panels[5], panels[5].getTitle());
    contentPane.add((JPanel)panels[6], panels[6].getTitle());
    contentPane.add((JPanel)panels[7], panels[7].getTitle());
    contentPane.add((JPanel)panels[8], panels[8].getTitle());

    contentPane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
    scrollPane = new JScrollPane(instructions);
    // Stops the divider from squeezing the instructions column below 300 pixels wide.
    scrollPane.setMinimumSize(new Dimension(300,100));

    // Add the content pane to the frame.
    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
			       true,
			       scrollPane,
			       contentPane);
    wizardFrame.getContentPane().add(splitPane, BorderLayout.CENTER);

    // Show the first step.  This routine will disable the "back" button if we are at the first step.
    setWizardPane(currentStep);

    // Get the window pretty big and split screen between instructions and actual controls.
    splitPane.setDividerLocation(0.3);
    wizardFrame.setSize(800,600);

    // And let's see it.
    wizardFrame.show();
  }

  /**
   * Shows a step without changing currentStep, so callers update currentStep first, as advanceStep
   * and the Back branch do with pre-increment and pre-decrement. For example, pane 4 leaves Back
   * and Next enabled and Finish disabled, while pane 8 enables Finish and disables Next.
   */
  public void setWizardPane(int pane) {
    // Set up the panes and instructions to what the selected pane wants.
    cardLayout.show(contentPane, panels[pane].getTitle());
    title.setText(panels[pane].getTitle());
    instructions.setText(panels[pane].getInstructions());
    wizardFrame.invalidate();

    // Scroll back to the top of the instructions.  Kinda lame
    instructions.setCaret(new DefaultCaret());
    scrollPane.getVerticalScrollBar().setValue(0);
    
    if (pane == 0)
      prev.setEnabled(false);
    else
      prev.setEnabled(true);
    if (pane == NUM_STEPS-1) {
      done.setEnabled(true);
      next.setEnabled(false);
    }
    else {
      done.setEnabled(false);
      next.setEnabled(true);
    }
  }

  /**
   * The guard keeps currentStep within 0..NUM_STEPS-1; on the last step a call does nothing.
   */
  public void advanceStep() {
    if (currentStep < NUM_STEPS-1)
      setWizardPane(++currentStep);
  }

  // This is called when the next or back button is pushed.
  // Note we only advance if we pass the "canAdvance()" test
  // that the WizardPanels implement.
  public void actionPerformed(ActionEvent ae) {
    // A JButton's action command defaults to its label, which is why the comparisons below use the
    // button texts.
    String command = ae.getActionCommand();
    if ("Next >".equals(command)) {
      // canAdvance both validates and saves the panel's values, so skipping it would leave later
      // steps and Finish reading old settings.
      if (panels[currentStep].canAdvance())
	advanceStep();
    }
    else if ("< Back".equals(command)) {
      // Going back never calls canAdvance, so edits made on the current step are saved only when
      // Next is pressed on it again.
      if (currentStep > 0)
	setWizardPane(--currentStep);
    }
    else if ("Finish".equals(command)) {
      // Finish is enabled only on the last step, whose canAdvance stores the absolute output path
      // in the html property that later lines read.
      if (panels[currentStep].canAdvance()) {
	// We'll actually kill the panel here!
	SAXParserFactory factory = SAXParserFactory.newInstance();
	try {
	  // Don't resolve external entities from the input files.
	  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	  new OutputStreamWriter(System.out, props.getProperty("xmlFile.encoding", "UTF-8"));
	  SAXParser saxParser = factory.newSAXParser();
	  // Delimiters are not returned, and StringTokenizer skips empty tokens, so "a.xml;;b.xml"
	  // yields two inputs.
	  StringTokenizer st = new StringTokenizer(fileSource, ";", false);
	  // I want to search for the volume number in the given input file.  This is likely to fail
	  // for text files, now that I think about it.  I'll have to keep trying though.
	  Pattern volPattern = Pattern.compile("(\\d+)\\.xml");
	  while (st.hasMoreTokens()) {
	    String input = st.nextToken();
	    Matcher m = volPattern.matcher(input);
	    if (m.find()) {
	      // new Integer parses the digit string, so "01" becomes 1; a run of digits too large for
	      // an int throws NumberFormatException, which ends up in the Throwable handler.
	      setVolumeNumber(new Integer(m.group(1)));
	      setVolumeString((m.group(1)));
	    }
	    // Every input is opened as a URL, so local files work as file: URLs.
	    URLConnection uc = new URL(input).openConnection();
	    // Every input is parsed into the same handler in turn, so the data from all volumes has
	    // accumulated by the time output runs.
	    saxParser.parse(new InputSource(uc.getInputStream()), this);
	  }	
	  // Runs once, after all inputs are parsed; the HTML file is written only when the html
	  // property is set.
	  output();
	  if (props.getProperty("html") != null)
	    createHTMLFile(props.getProperty("html"));
	  // The wizard is hidden and disposed only after parsing and writing succeed; on any failure
	  // the frame stays open so the user can change settings and press Finish again.
	  wizardFrame.setVisible(false);
	  wizardFrame.dispose();
	  // Now, this should popup a nice frame with the list.
	  JFrame preview = new JFrame("Character List");
	  preview.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	  // Loads the just-written file through its file: URL, which depends on the html property set
	  // by the last step.
	  JEditorPane jep = new JEditorPane(new File(props.getProperty("html")).toURL().toString());
	  preview.getContentPane().add(new JScrollPane(jep));
	  preview.setSize(600,600);
	  preview.setVisible(true);
	} 
	catch (Throwable t) {
	  t.printStackTrace();
	  JOptionPane.showMessageDialog(wizardFrame, "The character list could not be made: " + t, "Character List Error",
					JOptionPane.ERROR_MESSAGE);
	}
      }
    }
  }

  /**
   * Tests each semicolon-separated URL in order and returns false at the first one that fails,
   * after showing a dialog for it. Returns true only when all of them pass, which includes an
   * input with no tokens at all. For "a.xml;b.xml" where b.xml gives 404, a is checked, then b
   * shows the 404 dialog and false is returned.
   */
  public boolean checkExistence(String url) {
    StringTokenizer st = new StringTokenizer(url, ";", false);
    while (st.hasMoreTokens()) {
      String surl = st.nextToken();
      try {
	URLConnection conn = new URL(surl).openConnection();
	// For HTTP sources, only a 404 status is rejected; any other response code, such as 500, lets
	// the check continue to the next token.
	if (conn instanceof HttpURLConnection) {
	  // Asking for the response message sends the request, so both the message and the code below
	  // come from one real request.
	  String message = ((HttpURLConnection)conn).getResponseMessage();
	  int code = ((HttpURLConnection)conn).getResponseCode();
	  if (code == HttpURLConnection.HTTP_NOT_FOUND) {
	    System.out.println("checkExistence: code " + HttpURLConnection.HTTP_NOT_FOUND + " message " + message);
	    JOptionPane.showMessageDialog(wizardFrame, "The input source you entered does not exist!", "404: File Not Found!", 
					  JOptionPane.ERROR_MESSAGE);
	    return false;
	  }
	}
	else {
	  // For non-HTTP URLs such as file: ones, opening the stream is the test; it is closed at once
	  // because only whether it opens matters, and a missing file throws FileNotFoundException.
	  conn.getInputStream().close();
	  System.out.println("It looks like "+surl+" exists.");
	}
      } catch (FileNotFoundException fnf) {
	System.out.println("checkExistence: File not found: "+fnf);
	JOptionPane.showMessageDialog(wizardFrame, "The input source you entered does not exist:"+fnf, "File Not Found!", 
				      JOptionPane.ERROR_MESSAGE);
	return false;
      } catch (MalformedURLException mue) {
	System.out.println("checkExistence: MalformedURLException: "+mue);
	JOptionPane.showMessageDialog(wizardFrame, "The URL Syntax is wrong:"+mue, "URL Bad!", 
				      JOptionPane.ERROR_MESSAGE);
	return false;
      } catch (IOException ioe) {
	System.out.println("checkExistence: IOException: "+ioe);
	JOptionPane.showMessageDialog(wizardFrame, "IOException checking source:"+ioe, "IO Error!", 
				      JOptionPane.ERROR_MESSAGE);
	return false;
      }
    }
    return true;
  }

  /**
   * Starts with empty Properties, so every panel falls back to its built-in default values.
   */
  public static void main(String[] args) {
    new CharacterListWizard(new Properties());
  }



  // WizardPanel is the interface to all of the
  // panels we use to collect information from the user.
  // The panels give the title and instructions for when they
  // are selected, and they can decide if the "next" button
  // should be selectable or not.

  public interface WizardPanel {
    public boolean canAdvance();
    public String getTitle();
    public String getInstructions();
    public void init();
  }

  public class WizardPaneSetSource extends JPanel implements WizardPanel, ActionListener {
    public final String title        = "Select input XML file";
    public final String instructions = "<HTML>Select the input XML file for this CharacterList.  "+
      "You can use a local file using the browse button, and you can "+
      "select multiple XML files.  They all have to be in the same directory though.  "+
      "<br>You can also use a web address, such as "+
      "http://manga.example/tjtg01.xml."+
      "<P>If you are using XML files from the web you can include "+
      "multiple XML files by separating them with semicolons.  For example: "+
      "<BLOCKQUOTE><code>http://manga.example/tjtg01.xml;"+
      "http://manga.example/tjtg02.xml;"+
      "http://manga.example/tjtg03.xml</code></BLOCKQUOTE>"+
      "This only works with web-based specifiers for now.</HTML>";
    /**
     * Holds semicolon-separated URLs, either typed in or filled in by the Browse button.
     */
    JTextField source;
    JButton    browse = new JButton("Browse...");
    JFileChooser chooser = new JFileChooser();

    public void init() {
      setLayout(new FlowLayout());
      add(new JLabel("Input source:"));
      source = new JTextField(40);
      add(source);
      browse.addActionListener(this);
      add(browse);
      chooser.addChoosableFileFilter(new XMLFileFilter());
      chooser.setMultiSelectionEnabled(true);
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    }

    public String getTitle() {
      return title;
    }

    public String getInstructions() {
      return instructions;
    }

    public boolean canAdvance() {
      // Text that is only whitespace is rejected, but the value stored on success is the untrimmed
      // text.
      if ("".equals(source.getText().trim())) {
	JOptionPane.showMessageDialog(wizardFrame, "<HTML>You must set the input source</HTML>",
				      "Set the input source",
				      JOptionPane.ERROR_MESSAGE);
	return false;
      }
      // Make sure the name exists.
      if (!checkExistence(source.getText())) {
	JOptionPane.showMessageDialog(wizardFrame, "<HTML>The input source can not be opened!</HTML>",
				      "Check the input source",
				      JOptionPane.ERROR_MESSAGE);
	return false;
      }
      // The only place fileSource is set, and only after every token has passed the existence
      // check.
      fileSource = source.getText();
      return true;
    }

    /**
     * Replaces the field with the chosen files as file: URLs joined by semicolons. Choosing a.xml
     * and b.xml gives "file:/dir/a.xml;file:/dir/b.xml", with no trailing separator.
     */
    public void actionPerformed(ActionEvent ae) {
      if ("Browse...".equals(ae.getActionCommand())) {
	int val = chooser.showOpenDialog(this);
	if (val == JFileChooser.APPROVE_OPTION) {
	  try {
	    File[] fs = chooser.getSelectedFiles();
	    String answer = "";
	    // The semicolon is appended after every entry except the last, where i equals fs.length-1.
	    for (int i = 0; i < fs.length; i++)
	      answer += fs[i].toURL().toString()+(i == (fs.length-1) ? "" : ";");
	    source.setText(answer);
	  } catch (MalformedURLException mue) {
	    JOptionPane.showMessageDialog(wizardFrame, "<HTML>I can't change "+chooser.getSelectedFile()+" to a URL!</HTML>",
				      "Check the input source",
				      JOptionPane.ERROR_MESSAGE);
	  }
	}
      }
    }
  }


  /**
   * Edits the header and footer templates, starting from the html.header and html.footer
   * properties or from built-in defaults.
   */
  public class WizardPaneHeaderFooter extends JPanel implements WizardPanel {
    public final String title = "HTML Templates: Header and Footer";
    public final String instructions = "<HTML>Set the HTML header and footer templates.  "+
      "<br>  The following values will be substituted for: <ul>\n"+
      "<li>%SERIES_NAME% will be the series name\n"+
      "<li>%SERIES_NUMBER% will be the series number\n"+
      "</ul></HTML>";
    JTextPane header;
    JTextPane footer;

    public void init() {
      JPanel temp;
      Box     vBox = new Box(BoxLayout.Y_AXIS);
      temp = new JPanel(new GridLayout(1,1));
      temp.setBorder(BorderFactory.createTitledBorder("Header"));
      header =  new JTextPane();
      header.setText(props.getProperty("html.header", "<HTML><HEAD><TITLE>Characters from %SERIES_NAME% %SERIES_NUMBER%</TITLE></HEAD>"));
      temp.add(header);
      vBox.add(temp);
      temp = new JPanel(new GridLayout(1,1));
      temp.setBorder(BorderFactory.createTitledBorder("Footer"));
      footer = new JTextPane();
      footer.setText(props.getProperty("html.footer", "</HTML>"));
      temp.add(footer);
      vBox.add(temp);
      setLayout(new GridLayout(1,1));
      add(new JScrollPane(vBox));
    }

    public String getTitle() {
      return title;
    }

    public String getInstructions() {
      return instructions;
    }

    public boolean canAdvance() {
      // Only an exactly empty header is rejected; unlike the source step there is no trim, so a
      // whitespace-only template passes.
      if ("".equals(header.getText())) {
	JOptionPane.showMessageDialog(wizardFrame, "<HTML>You must set the HTML header.</HTML>",
				      "Set the header",
				      JOptionPane.ERROR_MESSAGE);
	return false;
      }
      if ("".equals(footer.getText())) {
	JOptionPane.showMessageDialog(wizardFrame, "<HTML>You must set the HTML footer</HTML>",
				      "Set the footer",
				      JOptionPane.ERROR_MESSAGE);
	return false;
      }
      // Saved only after both checks pass, so a rejected header never overwrites the stored one.
      props.setProperty("html.header", header.getText());
      props.setProperty("html.footer", footer.getText());
      return true;
    }

  }



  /**
   * Edits the body and per-character templates and requires the body template to contain the
   * %CHARACTER_LIST% marker.
   */
  public class WizardPaneContent extends JPanel implements WizardPanel {
    public final String title = "HTML Templates: Content and Characters";
    public final String instructions = "<HTML>Set the body content and character HTML templates.  "+
      "The template for each character entry is repeatedly applied to each Character.  "+
      "<br>  The following values will be substituted for: <ul>\n"+
      "<li>%CHARACTER_LIST% should be in the content somewhere, it "+
      "is a list that contains the actual characters.  It is contiguous.\n"+
      "<li>%IMAGE% the character image, or (No image) if none is found for that character.\n"+
      "<li>%NAME% the character name.\n"+
      "<li>%NUM_PAGES% the number of pages the character was on.\n"+
      "<li>%FIRST_PAGE% first page the character was on.\n"+ 
      "<li>%PAGE_LIST% a list of pages that the character was on.\n"+
      "<li>%OVERLIB_PAGE_LIST% a list of pages that the character was on, "+
      "formatted as an Overlib popup for each volume.  If you use this, you need to make "+
      "sure that you include the proper overlib initialization code in your header.\n"+
      "<li>%CHARACTER_DESCRIPTION% is a description of the character "+
      "from the XML files.  You can put HTML in this description.  "+
      "Edit descriptions using the \"GMAO->Edit Character Descriptions...\" "+
      "menu item.\n"+
      "</ul>"+
      " The \"HTML Body Content\" template must include a %CHARACTER_LIST% item, or there will be no output.</HTML>";
    JTextPane content;
    JTextPane character;

    public void init() {
      JPanel temp;
      Box     vBox = new Box(BoxLayout.Y_AXIS);

      temp = new JPanel(new GridLayout(1,1));
      temp.setBorder(BorderFactory.createTitledBorder("HTML Body Content"));
      content = new JTextPane();
      content.setText(props.getProperty("html.content", "<BODY><h1>Character list for %SERIES_NAME%</h1>\nThis table lists Characters from %SERIES_NAME% %SERIES_NUMBER%.\n<ul>%CHARACTER_LIST%</ul>\n</BODY>"));
      temp.add(content);
      vBox.add(temp);
      temp = new JPanel(new GridLayout(1,1));
      temp.setBorder(BorderFactory.createTitledBorder("Character Entry"));
      character = new JTextPane();
      character.setText(props.getProperty("html.characterEntry", "<li>%IMAGE% %NAME%: First on %FIRST_PAGE% then %PAGE_LIST% for a total of %NUM_PAGES% pages.</li>\n"));
      temp.add(character);

      vBox.add(temp);
      setLayout(new GridLayout(1,1));
      add(new JScrollPane(vBox));
    }

    public String getTitle() {
      return title;
    }

    public String getInstructions() {
      return instructions;
    }

    public boolean canAdvance() {
      if ("".equals(content.getText())) {
	JOptionPane.showMessageDialog(wizardFrame, "<HTML>You must set the HTML content.</HTML>",
				      "Set the content",
				      JOptionPane.ERROR_MESSAGE);
	return false;
      }
      // indexOf returns -1 when the marker is absent, and this blocks advancing rather than just
      // warning.
      if (content.getText().indexOf("%CHARACTER_LIST%") == -1) {
	JOptionPane.showMessageDialog(wizardFrame, "<HTML>You really should have %CHARACTER_LIST% in the content template somewhere.</HTML>",
				      "Add %CHARACTER_LIST% to template",
				      JOptionPane.ERROR_MESSAGE);
	return false;
      }
      if ("".equals(character.getText())) {
	JOptionPane.showMessageDialog(wizardFrame, "<HTML>You must set the character line template.</HTML>",
				      "Set the character template",
				      JOptionPane.ERROR_MESSAGE);
	return false;
      }
      // Both templates are written only after all three checks have passed.
      props.setProperty("html.content", content.getText());
      props.setProperty("html.characterEntry", character.getText());
      return true;
    }

  }

  /**
   * Chooses a local directory of character images; leaving the field blank is allowed and clears
   * the setting.
   */
  public class WizardPaneCharacterImageDirectory extends JPanel implements WizardPanel, ActionListener {
    public final String title = "Set directory that contains character images";
    public final String instructions = "<HTML>The Character list can have an image for each Character.\n"+
	"<P>To do this, set the directory that contains images for the characters.\n"+
	"<P>If there is an image file with a name that is the character's name (with spaces "+
      "converted to the \"_\" character) then that image will be used.  Images in .gif, .jpg, "+
      "and .png format are valid.";
    public JTextField directory;
    public JButton    browse;
    public JFileChooser chooser;

    public void init() {
      chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      browse = new JButton("Browse...");
      browse.addActionListener(this);
      directory = new JTextField(20);
      // Pre-fills the field from the characterDirectory property when present.
      if (props.getProperty("characterDirectory") != null)
	directory.setText(props.getProperty("characterDirectory"));
      Box hBox = new Box(BoxLayout.X_AXIS);
      hBox.add(new JLabel("Image Dir:"));
      hBox.add(directory);
      hBox.add(browse);
      Box vBox = new Box(BoxLayout.Y_AXIS);
      vBox.add(hBox);
      setLayout(new GridBagLayout());
      add(vBox);
    }

    public String getTitle() {
      return title;
    }

    public String getInstructions() {
      return instructions;
    }

    public boolean canAdvance() {
      // An empty field removes the key, so an earlier directory is not left behind in props.
      if ("".equals(directory.getText())) {
	props.remove("characterDirectory");
	return true;
      }
      // Checks are made in order (exists, readable, is a directory), and only the first failure is
      // reported.
      File test = new File(directory.getText());
      if (!test.exists()) {
	JOptionPane.showMessageDialog(wizardFrame, "<HTML>The character image directory does not exist.</HTML>",
				      "Directory does not exist!",
				      JOptionPane.ERROR_MESSAGE);
	return false;
      }
      if (!test.canRead()) {
	JOptionPane.showMessageDialog(wizardFrame, "<HTML>The character image directory is not readable!</HTML>",
				      "Unreadable directory!",
				      JOptionPane.ERROR_MESSAGE);
	return false;
      }
      if (!test.isDirectory()) {
	JOptionPane.showMessageDialog(wizardFrame, "<HTML>That is not a directory!</HTML>",
				      "Not a directory!",
				      JOptionPane.ERROR_MESSAGE);
	return false;
      }
      // They need to end in the file separator character!
      directory.setText(test.getAbsolutePath()+File.separator);
      props.setProperty("characterDirectory", test.getAbsolutePath()+File.separator);
      return true;
    }

    public void actionPerformed(ActionEvent ae) {
      if ("Browse...".equals(ae.getActionCommand())) {
	int val = chooser.showOpenDialog(this);
	if (val == JFileChooser.APPROVE_OPTION) {
	  // The separator is added here for display; canAdvance normalizes the path again before
	  // saving it.
	  directory.setText(chooser.getSelectedFile().toString()+File.separator);
	}
      }
    }

  }

  /**
   * Stores the web location for character images with no validation; any non-empty text is
   * accepted as is.
   */
  public class WizardPaneCharacterImageURL extends JPanel implements WizardPanel {
    public final String title = "Set the URL for character images";
    public final String instructions = "<HTML>If you want to use the Character List on the web, you need to set up" +
      " the URL where the character images will be stored.\n"+
      "<P>The file name for each image will be added to this URL to get the actual image from the web.\n"+
      "<P>For example, I have this set to \"http://manga.example/characters/\".  You can also use a "+
      "relative location, like \"images/characters/\".<P>If you leave this blank, then the image source will use a file: tag,"+
      " which means you will only be able to see the character images on your computer.  They will not work "+
      "if you upload the page to a website.</HTML>\n";
    public JTextField directory;

    public void init() {
      setLayout(new GridBagLayout());
      directory = new JTextField(20);
      if (props.getProperty("characterWebDirectory") != null)
	directory.setText(props.getProperty("characterWebDirectory"));
      add(new JLabel("Web directory:"));
      add(directory);
    }

    public String getTitle() {
      return title;
    }

    public String getInstructions() {
      return instructions;
    }

    public boolean canAdvance() {
      if ("".equals(directory.getText())) {
	// A blank field removes the key instead of storing an empty string.
	props.remove("characterWebDirectory");
	return true;
      }
      props.setProperty("characterWebDirectory", directory.getText());
      return true;
    }
  }
  /**
   * Stores the optional link location in the linkPages property; blank removes it, and advancing
   * always succeeds.
   */
  public class WizardPaneWebDirectory extends JPanel implements WizardPanel {
    public final String title = "Set up web directory for links to individual pages for each character.";
    public final String instructions = "<HTML>GMAO can output HTML pages that contain javascript code to pop up the translation for a bubble when it is moused over.  " +
      "You can optionally link to these pages in the CharacterList by specifying the directory that the HTML translations exist in.<P> " +
      "For example, \"http://manga.example/images/tenjyoutenge%01%%SERIES_NUMBER%/\" is what I use for the TJTG volume 1 translation. <P>" +
      " %01% will pad out the 10s digit (0 if volume &lt; 10, nothing otherwise.) <P> %02% does the same for 100s digit.<P>" +
      "%SERIES_NUMBER% is the series number.</HTML>\n";
    public JTextField directory = new JTextField(20);

    public void init() {
      if (props.getProperty("linkPages") != null)
	directory.setText(props.getProperty("linkPages"));
      setLayout(new GridBagLayout());
      add(new JLabel("Web location:"));
      add(directory);
    }
    
    public String getTitle() {
      return title;
    }

    public String getInstructions() {
      return instructions;
    }

    public boolean canAdvance() {
      if ("".equals(directory.getText())) {
	props.remove("linkPages");
      }
      else {
	props.setProperty("linkPages", directory.getText());
      }
      return true;
    }
  }
  


  /**
   * Stores the sort order as one of "numPages", "firstPage" or "name" in the sort property.
   */
  public class WizardPaneSortList extends JPanel implements WizardPanel {
    public final String title = "Decide how to sort the list";
    public final String instructions = "<HTML>You can sort the Character List based on the number of pages a character is on, "+
      "the first page a character appears on, or by the character name.</HTML>\n";

    // Only one of these can be selected.
    public JRadioButton numPages  = new JRadioButton("Number of Pages", true);
    public JRadioButton firstPage = new JRadioButton("First Page", false);
    public JRadioButton name      = new JRadioButton("Name", false);
    /**
     * Adding the three buttons to this group in init makes them mutually exclusive, with Number of
     * Pages selected at first.
     */
    public ButtonGroup group = new ButtonGroup();

    public void init() {
      JPanel temp = new JPanel();
      group.add(numPages);
      group.add(firstPage);
      group.add(name);
      temp.setBorder(BorderFactory.createTitledBorder("Sort Character List By:"));
      temp.add(numPages);
      temp.add(firstPage);
      temp.add(name);
      setLayout(new GridBagLayout());
      add(temp);
    }
    
    public String getTitle() {
      return title;
    }

    public String getInstructions() {
      return instructions;
    }

    public boolean canAdvance() {
      // Because the group keeps exactly one button selected, exactly one of these three writes
      // takes effect.
      if (numPages.isSelected()) 
	props.setProperty("sort", "numPages");
      if (firstPage.isSelected())
	props.setProperty("sort", "firstPage");
      if (name.isSelected())
	props.setProperty("sort", "name");
      return true;
    }

  }


  /**
   * Stores the semicolon-separated list of characters to ignore, defaulting to "Sound Effect".
   */
  public class WizardPaneSkipCharacters extends JPanel implements WizardPanel {
    public final String title = "Decide which characters to ignore";
    public final String instructions = "<HTML>You can set certain characters to be ignored.  "+
      "For example, \"Sound Effect\" is on almost every page that I transalte.  To not output "+
      "\"Sound Effect\" as a character, enter it here.  "+
      "This list is semicolon delimited, so if you entered <BLOCKQUOTE><code>Sound Effect;Narration;Superman</code></BLOCKQUOTE>" +
      "the characters \"Sound Effect\", \"Narration\", and \"Superman\" will be ignored and not put into the character list.<P><strong>Spaces are important!</strong> "+
      "Do not leave any space between the <strong>;</strong> and the start of the name of the character you want to skip.</HTML>\n";
    public JTextPane ignore = new JTextPane();

    public void init() {
      setLayout(new BorderLayout());
      ignore.setText(props.getProperty("skipChars", "Sound Effect"));
      add(ignore, BorderLayout.CENTER);
    }

    public String getTitle() {
      return title;
    }

    public String getInstructions() {
      return instructions;
    }

    public boolean canAdvance() {
      // The raw text is saved as typed, with no trimming, and may be empty; advancing always
      // succeeds.
      props.setProperty("skipChars", ignore.getText());
      return true;
    }

  }

  /**
   * Last step, which sets the output path that Finish writes to and previews.
   */
  public class WizardPaneFinish extends JPanel implements WizardPanel, ActionListener {
    public final String title = "Set the output file name";
    public final String instructions = "<HTML>Please decide where to save the output file.</HTML>\n";
    public JTextField outputFile = new JTextField(20);
    public JButton    browse;
    public JFileChooser chooser;

    public void init() {
      setLayout(new GridBagLayout());
      add(new JLabel("Output file:"));
      if (props.getProperty("html") != null)
	outputFile.setText(props.getProperty("html"));
      add(outputFile);
      browse = new JButton("Browse...");
      browse.addActionListener(this);
      add(browse);
      chooser = new JFileChooser();
    }

    public String getTitle() {
      return title;
    }

    public String getInstructions() {
      return instructions;
    }

    public boolean canAdvance() {
      // Only an empty field is rejected; the file does not need to exist yet.
      if ("".equals(outputFile.getText())) {
	JOptionPane.showMessageDialog(wizardFrame, "<HTML>Please set the output file.</HTML>",
				      "Set the output file",
				      JOptionPane.ERROR_MESSAGE);
	return false;
      }
      File test = new File(outputFile.getText());
      // Always set to the complete path to the file.  Makes later sanity checks easier I think.
      outputFile.setText(test.getAbsolutePath());
      props.setProperty("html", test.getAbsolutePath());
      return true;
    }

    public void actionPerformed(ActionEvent ae) {
      if ("Browse...".equals(ae.getActionCommand())) {
	// The chosen path is placed in the field verbatim; canAdvance turns it into an absolute path
	// when Finish is pressed.
	int val = chooser.showOpenDialog(this);
	if (val == JFileChooser.APPROVE_OPTION) {
	  outputFile.setText(chooser.getSelectedFile().toString());
	}
      }
    }

  }

}
