package com.PelneBex.GMAO;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;

/**
 *  Combo boxes, spinners and what not to select information/style about a font for use in a GUI
 *  if you just need one of a component, use the getFont... methods.  If you want the exact
 *  settings on the font, use getCurrentFont().  Constructor/setter modules require more information
 *  all specified separately (bold booleans, font name, etc).
 *  Special Notes: An example panel is displayed in the center of the panel.  A constant
 *  is specified for the maximum font size offered.
 */
public class FontSelector extends JPanel implements ActionListener {
    /**
     * Looked up once per class load and shared by every FontSelector; fonts installed later are
     * not offered.
     */
    private static GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    private static String[] fonts = ge.getAvailableFontFamilyNames();
    private static Integer[] sizes;
    private JComboBox fontList;
    private JComboBox fontSize;
    private JCheckBox bold;
    private JCheckBox italic;
    private JCheckBox dynamic;
    private JSpinner extraLineHeight;
    private static String exampleString = "The quick brown fox...";
    private FontExamplePanel examplePanel;
    public static final int MAX_FONT_SIZE = 200;
    
    static {
	// One entry per point size from 6 through MAX_FONT_SIZE inclusive: 200 - 6 + 1 = 195 entries.
	int size = (MAX_FONT_SIZE - 6) + 1;
	sizes = new Integer[size];
	int i = 0, j = 0;
	// i is the point size and j the array index, so sizes[0] holds 6 and sizes[194] holds 200.
	for (i = 6, j = 0; i <= MAX_FONT_SIZE; i++, j++) {
	    sizes[j] = new Integer(i);
	}
    }
    
    /**
     *  Specify the font, size, and any style settings to start with.
     *  @param font Font name for the selector
     *  @param size Size of the font
     *  @param bold True bolds the font
     *  @param italic True italicizes the font
     */
    public FontSelector(String font, int size, boolean bold, boolean italic) {
	setLayout(new BorderLayout());
	setBorder(BorderFactory.createTitledBorder("Font"));
	Box vBox = new Box(BoxLayout.Y_AXIS);
	Box hBox = new Box(BoxLayout.X_AXIS);
	fontList = new JComboBox(fonts);
	// The listener is registered before the initial selections below, so selecting fires
	// actionPerformed while examplePanel is still null.
	fontList.addActionListener(this);
	fontList.setRenderer(new FontSelectorListRenderer());
	// A null name keeps the combo box's default first family. A name not in the list leaves the
	// selection unchanged.
	if (font != null) { fontList.setSelectedItem(font); }
	JPanel tempPanel = new JPanel();
	tempPanel.setBorder(BorderFactory.createTitledBorder("Font Name"));
	tempPanel.add(fontList);
	hBox.add(tempPanel);
	tempPanel = new JPanel();
	tempPanel.setBorder(BorderFactory.createTitledBorder("Font Size"));
	fontSize = new JComboBox(sizes);
	fontSize.addActionListener(this);
	// The sizes are Integer objects, so matching uses equals. A size outside 6..200 is not in the
	// model and leaves the first entry, 6, selected.
	fontSize.setSelectedItem(new Integer(size));
	tempPanel.add(fontSize);
	hBox.add(tempPanel);
	vBox.add(hBox);
	tempPanel = new JPanel();
	tempPanel.setBorder(BorderFactory.createTitledBorder("Font Style"));
	this.bold = new JCheckBox("Bold", bold);
	this.bold.addActionListener(this);
	this.italic = new JCheckBox("Italic", italic);
	this.italic.addActionListener(this);
	this.dynamic = new JCheckBox("Dynamically Resize", true);
	this.dynamic.addActionListener(this);
	tempPanel.setLayout(new FlowLayout());
	tempPanel.add(this.bold);
	tempPanel.add(this.italic);
	tempPanel.add(this.dynamic);
	// Starts at 0, steps by 1 and has no practical bound either way, so negative values are
	// allowed.
	SpinnerNumberModel spinMo = new SpinnerNumberModel(0, Integer.MIN_VALUE, Integer.MAX_VALUE, 1);
	this.extraLineHeight = new JSpinner(spinMo);
	this.extraLineHeight.setToolTipText("Positive values increase spacing between lines, negative values brings lines closer together.");
	JLabel l = new JLabel("Extra Line Height:");
	l.setLabelFor(extraLineHeight);
	tempPanel.add(l);
	tempPanel.add(this.extraLineHeight);
	vBox.add(tempPanel);
	add(vBox, BorderLayout.NORTH);
	this.examplePanel = new FontExamplePanel();
	// The example panel takes the CENTER space left over below the controls.
	add(examplePanel, BorderLayout.CENTER);
    }

    /**
     *  Set up a font selector with the font, size 12, and no styles selected
     */
    public FontSelector() {
	this(null, 12, false, false);
    }

    /**
     *  Set the font information in the widget.
     *  @param font Font name to set
     *  @param size Size of the font to set
     *  @param bold True will bold the font
     *  @param italic True will italicize the font
     *  @param dynamic Should we dynamically resize the font or not?
     */
    public void setFontInformation(String font, int size, boolean bold, boolean italic, boolean dynamic) {
	// Changing a combo selection fires actionPerformed, which repaints the example.
	fontList.setSelectedItem(font);
	fontSize.setSelectedItem(new Integer(size));
	if (bold) {
	    this.bold.setSelected(true);
	} else {
	    this.bold.setSelected(false);
	}
	if (italic) {
	    this.italic.setSelected(true);
	} else {
	    this.italic.setSelected(false);
	}
	if (dynamic) {
	    this.dynamic.setSelected(true);
	} else {
	    this.dynamic.setSelected(false);
	}
	// Calling setSelected on a check box fires no ActionEvent, so the example is repainted here to
	// show the new style.
	repaint();
    }
    
    /**
     *  Set whether or not the font should be resized dynamically
     *  @param r True if the font should be resized dynamically
     */
    public void setDynamicResize(boolean r) {
	if (r) {
	    this.dynamic.setSelected(true);
	} else {
	    this.dynamic.setSelected(false);
	}
    }

    /**
     *  Get whether or not the font should be resized.  Subclasses mostly provide this for convenience, since it does not affect this component.
     *  @return True if the font should be dynamically resized.  Subclasses can do what they want with this info
     */
    public boolean getDynamicResize() {
	return this.dynamic.isSelected();
    }

    /**
     *  This affects subclasses - sets the extra line height value which represents how many extra pixels to add
     *  beyond the font height.  Can be negative or positive - set the spacing between lines.  
     *  @param h extra line height in pixels
     */
    public void setExtraLineHeight(int h) {
	this.extraLineHeight.setValue(new Integer(h));
    }

    /**
     *  Read the extra line height value.  This affects subclasses, not this API.
     *  That value represents how many extra pixels to add beyond the font height.  
     *  @return extra line height in pixels that was set in the GUI
     */
    public int getExtraLineHeight() {
	return ((Integer)this.extraLineHeight.getValue()).intValue();
    }
    
    /**
     *  Set font information based on an existing font
     *  @param theFont The font to set in the API
     */
    public void setFontInformation(java.awt.Font theFont) {
	// A Font carries no dynamic-resize flag, so this always turns dynamic resizing on.
	setFontInformation(theFont.getFamily(), theFont.getSize(), theFont.isBold(), theFont.isItalic(), true);
    }

    /**
     *  Get the current font.  This has the correct bold/ital style and font information set in the appropriate widgets.
     */
    public java.awt.Font getCurrentFont() {
	int style;
	// Font.PLAIN is 0, so OR-ing in BOLD and ITALIC gives BOLD|ITALIC when both boxes are checked.
	if (bold.isSelected() || italic.isSelected()) {
	    style = Font.PLAIN;
	    style |= (bold.isSelected() ? Font.BOLD : 0);
	    style |= (italic.isSelected() ? Font.ITALIC : 0);
	} else {
	    style = Font.PLAIN;
	}
	return new Font((String)fontList.getSelectedItem(), style, ((Integer)fontSize.getSelectedItem()).intValue());
    }

    /**
     *  Get only the name of the font
     */
    public String getFontName() {
	return (String)fontList.getSelectedItem();
    }

    /**
     *  Get the only the size of the font in pixels
     */
    public int getFontSize() {
	return ((Integer)fontSize.getSelectedItem()).intValue();
    }

    /**
     *  @return True if the checkbox is checked
     */
    public boolean fontIsBold() {
	return bold.isSelected();
    }

    /**
     *  @return True if the checkbox is checked
     */
    public boolean fontIsItalic() {
	return italic.isSelected();
    }

    /**
     *  @return True if the checkbox is checked
     */
    public boolean fontIsDynamic() {
	return dynamic.isSelected();
    }

    /**
     *  If they select from one of the combo boxes, update the example panel
     */
    public void actionPerformed(ActionEvent ae) {
	// Null only while the constructor is still running, before the example panel exists.
	if (examplePanel != null) {
	    examplePanel.repaint();
	}
    }

    /**
     * Standalone demo: shows a selector in a frame, and closing the frame exits the JVM.
     */
    public static void main(String[] args) {
	JFrame temp = new JFrame("Testing Fonts...");
	temp.addWindowListener(new WindowAdapter() 
		{	public void windowClosing(WindowEvent e) 
		    {
			System.exit(0);
		    }
		});
	temp.getContentPane().add(new FontSelector());
	temp.pack();
	temp.show();
    }

    /**
     *  Shows an example of what the font looks like.
     */
    private class FontExamplePanel extends JPanel {
	public FontExamplePanel() {
	    setPreferredSize(new Dimension(300, 50));
	}

	public void paintComponent(Graphics g) {
	    // The caller's color and font are saved here and restored at the end of painting.
	    Color tempColor = g.getColor();
	    Font tempFont = g.getFont();
	    g.setColor(Color.black);
	    int style;
	   if (bold.isSelected() || italic.isSelected()) {
	       style = Font.PLAIN;
	       style |= (bold.isSelected() ? Font.BOLD : 0);
	       style |= (italic.isSelected() ? Font.ITALIC : 0);
	   } else {
	       style = Font.PLAIN;
	   }
	   Font f = new Font((String)fontList.getSelectedItem(), style, ((Integer)fontSize.getSelectedItem()).intValue());
	    g.setFont(f);
	    Dimension ourSize = getSize();
	    Insets ins = getInsets();
	    // Only the area inside the border is used for clearing and centering.
	    ourSize.height -= ins.top + ins.bottom;
	    ourSize.width -= ins.left + ins.right;
	    g.clearRect(0, 0, ourSize.width, ourSize.height);
	    int stringWidth = g.getFontMetrics().stringWidth(exampleString);
	    int stringHeight = g.getFontMetrics().getHeight();
	    // Centers the text horizontally. With a width of 300 and a string width of 200, x = 150 -
	    // 100 = 50. Text wider than the panel gets a negative x and is clipped on both sides.
	    int x = (ourSize.width / 2) - (stringWidth / 2);
	    // y is the baseline: the text box is centered, then moved down by one line height. With a
	    // height of 50 and a line height of 20, y = 25 - 10 + 20 = 35.
	    int y = (ourSize.height / 2) - (stringHeight / 2) + stringHeight;
	    g.drawString(exampleString, x, y);
	    g.setFont(tempFont);
	    g.setColor(tempColor);
	}

    }

    /**
     * Maps the two flags to a Font style. Both false gives PLAIN; both true gives BOLD|ITALIC.
     */
    public static int getFontStyleConstant(boolean bold, boolean italic) {
	int style;
	if (bold || italic) {
	    style = Font.PLAIN;
	    style |= (bold ? Font.BOLD : 0);
	    style |= (italic ? Font.ITALIC : 0);
	} else {
	    style = Font.PLAIN;
	}
	return style;
    }

    /**
     *  Renderer for the Font JList box.
     */
    public class FontSelectorListRenderer extends JLabel implements ListCellRenderer {
	public FontSelectorListRenderer() {
	    super();
	    setOpaque(true);
	}
	
	/**
	 * Each family name is drawn in its own family at 18 points. The selected row is white on red.
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
	    this.setText(value.toString());
	    this.setBackground(isSelected ? Color.red : Color.white);
	    this.setForeground(isSelected ? Color.white : Color.black);
	    this.setFont(new Font(value.toString(), Font.PLAIN, 18));
	    return this;
	}
    }

}
