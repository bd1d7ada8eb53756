/*
 * Edits a list of named display styles, each stored as flat keys "style.N.field" in a Properties
 * object, where N is the style's position in the on-screen list. Selecting a row loads that style
 * into the font, outline, colour, opacity and filter editors, taking each value from staged edits
 * in tempChanges first, then the stored keys, then global defaults. Leaving a row, or pressing
 * Apply, stages the editors' values in tempChanges. updateProperties later copies them into props.
 * Delete Style flushes all staged edits into props and then renumbers the later styles' keys, so
 * list positions and key indices stay aligned. main is a standalone harness that loads and saves
 * StyleManager.props.
 */
package com.PelneBex.GMAO;

import com.PelneBex.common.ColorOrGradient;
import com.PelneBex.common.ColorOrGradientChoicePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import info.clearthought.layout.TableLayout;

public class StyleManager extends JPanel implements ActionListener, ListSelectionListener {
	/**
	 * Staging area keyed exactly like props. A style counts as staged when its font.name key is
	 * present, because applyTempChanges always writes that key.
	 */
	Properties tempChanges;
	
	
	FontSelector fontSelector;
	OutlineFontOptionsPane outlineFontOptions;
	
	/**
	 * Style names in index order: entry i is the style whose keys start with "style.i". The list
	 * order must match the key numbering in props.
	 */
	DefaultListModel styleModel;
	JList styleList;
	JTextField styleName;
	JButton deleteStyle;
	JButton newStyle;
	JButton applyStyle;
	JTextField opacity;
	
	ColorOrGradientChoicePanel backgroundColor = new ColorOrGradientChoicePanel(Color.WHITE);
	ColorOrGradientChoicePanel textColor = new ColorOrGradientChoicePanel();
	ColorOrGradientChoicePanel outlineColor = new ColorOrGradientChoicePanel(Color.WHITE);
	FilterConfigurationPanel filterOptions = new FilterConfigurationPanel();
	
	/**
	 * The constructor substitutes an empty Properties for null, so this is never null afterwards.
	 */
	Properties props;
	
	public StyleManager(Properties props){
		this.props = props; //Hold onto a pointer to the props we'll be using
		if(props==null)
			this.props = new Properties();
		
		tempChanges = new Properties();
		
		fontSelector = new FontSelector();
		
		this.setLayout(new BorderLayout());
		
		// parseStyles creates styleModel, so it has to run before the JList below is given that
		// model.
		this.parseStyles();
		styleList = new JList(styleModel);
		styleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Every selection change runs valueChanged, which stages the style being left before
		// loading the new one.
		styleList.addListSelectionListener(this);
		JLabel l = new JLabel("Styles");
		l.setToolTipText("<HTML>You can set up styles to use.<br>Styles are an easy way to apply font and color information to a bubble.<br>Set styles using the pop-up menu on a bubble.</HTML>");
		Box vBox = new Box(BoxLayout.Y_AXIS);
		vBox.add(l);
		vBox.add(new JScrollPane(styleList));
		this.add(vBox,BorderLayout.WEST);
		
		JPanel tempPanel = new JPanel(new BorderLayout());
		tempPanel.add(fontSelector,BorderLayout.CENTER);
		outlineFontOptions = new OutlineFontOptionsPane(false,2.0f,Color.white);
		tempPanel.add(outlineFontOptions,BorderLayout.EAST);
		
		JPanel borderTemp = new JPanel();
		borderTemp.setBorder(BorderFactory.createTitledBorder("Filters / Effects"));
		borderTemp.add(filterOptions);
		tempPanel.add(borderTemp,BorderLayout.NORTH);
		
		JPanel colorPanel = new JPanel();
		// Cell names are "column,row": the three colour pickers share row 0, and the opacity label
		// and field sit in row 1.
		colorPanel.setLayout(new TableLayout(size));
		
		JPanel colorHolder = new JPanel(new BorderLayout());
		colorHolder.setBorder(BorderFactory.createTitledBorder("Background Color"));
		colorHolder.add(backgroundColor);
		colorPanel.add(colorHolder,"0,0");
		
		colorHolder = new JPanel(new BorderLayout());
		colorHolder.setBorder(BorderFactory.createTitledBorder("Outline Color"));
		colorHolder.add(outlineColor);
		colorPanel.add(colorHolder,"1,0");
		
		colorHolder = new JPanel(new BorderLayout());
		colorHolder.setBorder(BorderFactory.createTitledBorder("Text Color"));
		colorHolder.add(textColor);
		colorPanel.add(colorHolder,"2,0");
		
		l = new JLabel("Opacity:");
		l.setToolTipText("<HTML>The opacity for the background.<br>0 is completely transparent.<br>100 is completely opaque.</HTML>");
		colorPanel.add(l,"0,1");
		
		opacity = new JTextField("",4);
		colorPanel.add(opacity,"1,1");
		
		colorPanel.setBorder(BorderFactory.createTitledBorder("Color Attributes"));
		tempPanel.add(colorPanel,BorderLayout.SOUTH);
		
		colorPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		deleteStyle = new JButton("Delete Style");
		deleteStyle.setToolTipText("<HTML>Select a style and then click Delete to remove it permanently.<br>Deleting a style will first apply all changes you have made to existing styles (like clicking OK).<br>The selected style will then be deleted.</HTML>");
		deleteStyle.addActionListener(this);
		// Delete and Apply both act on getSelectedIndex, so they stay disabled until valueChanged
		// sees a selection.
		deleteStyle.setEnabled(false);
		colorPanel.add(deleteStyle);
		
		JPanel outerBorder = new JPanel(new BorderLayout());
		outerBorder.setBorder(BorderFactory.createTitledBorder("Style Settings"));
		outerBorder.add(tempPanel,BorderLayout.CENTER);
		
		newStyle = new JButton("New Style");
		newStyle.setToolTipText("<HTML>Create a new style.</HTML>");
		newStyle.addActionListener(this);
		colorPanel.add(newStyle);
		
		applyStyle = new JButton("Apply");
		applyStyle.setToolTipText("<HTML>Save any changes made to this style.<br>When you switch between styles, changes are automatically saved.</HTML>");
		applyStyle.addActionListener(this);
		applyStyle.setEnabled(false);
		colorPanel.add(applyStyle);
		
		outerBorder.add(colorPanel,BorderLayout.SOUTH);
		
		l = new JLabel("Style name:");
		l.setToolTipText("<HTML>The name for this style.<br>It will appear in the list of available styles.</HTML>");
		colorPanel = new JPanel(new BorderLayout());
		colorPanel.add(l,BorderLayout.WEST);
		styleName = new JTextField();
		colorPanel.add(styleName,BorderLayout.CENTER);
		
		outerBorder.add(colorPanel,BorderLayout.NORTH);
		
		this.add(outerBorder,BorderLayout.CENTER);	
	}
	
	/**
	 * Instance initializers run before the constructor body, so this is set before the
	 * constructor uses it. It gives three equal-width columns, a filling first row and a
	 * preferred-height second row.
	 */
	double size[][] = {{TableLayout.FILL,TableLayout.FILL,TableLayout.FILL},{TableLayout.FILL,TableLayout.PREFERRED}};
	
	/**
	 * Reads style.0.name, style.1.name and onward, stopping at the first missing index. With names
	 * at 0, 1 and 3, only two styles are listed and style.3 is unreachable.
	 */
	public void parseStyles(){
		int i = 0;
		styleModel = new DefaultListModel();
		while(props.getProperty("style."+i+".name")!=null){
			styleModel.addElement(props.getProperty("style."+i+".name"));
			i++;
		}
	}
	
	/**
	 * Dispatches on the action command, which for these buttons is their label text.
	 */
	public void actionPerformed(ActionEvent ae){
		String command = ae.getActionCommand();
		if("New Style".equals(command)){
			// Picks the first free name. If "Unamed Style" and "Unamed Style 2" both exist, the
			// loop stops at 3 and the new style is "Unamed Style 3".
			String newStyleName = "Unamed Style";
			if(styleModelContains(newStyleName)){
				int i = 2;
				while(styleModelContains(newStyleName+" "+i))
					i++;
			
				newStyleName = newStyleName+" "+i;
			}
				
			// Appended at the end, so it takes the next free index. It has no keys anywhere yet,
			// so selecting it shows the global defaults.
			styleModel.addElement(newStyleName);
			// Selecting the new row fires valueChanged, which stages the previously selected style
			// before showing this one.
			styleList.setSelectedValue(newStyleName,true);	
		} else if("Apply".equals(command)){
			// The rename is done first because applyTempChanges reads the name from styleModel,
			// not from the text field. Apply only stages the edits; props is unchanged until
			// updateProperties.
			applyTempChangesName();
			applyTempChanges("style."+styleList.getSelectedIndex());
		} else if("Delete Style".equals(command)){
			// Staging and flushing first means the shifting below copies current values, and it
			// leaves tempChanges empty, so no staged key points at an index that is about to
			// change.
			applyTempChangesName();
			applyTempChanges("style."+styleList.getSelectedIndex());
			updateProperties(props);
			int toDelete = styleList.getSelectedIndex();
			// Deleting the last row needs no renumbering. With three styles and index 2 selected,
			// only the style.2 keys are removed.
			if(toDelete==(styleModel.size()-1)){
				//we have to remove the last one -- this one is easy these are straight removes
				removeStyleKeys(props,"style."+toDelete);
				styleModel.remove(toDelete);
				return;
			}
			//otherwise shift every later style down one slot
			for(int i=toDelete+1;i<styleModel.size();i++){
				setStyleKey(props,"style."+(i-1)+".name",props.getProperty("style."+i+".name"));
				setStyleKey(props,"style."+(i-1)+".backgroundColor",props.getProperty("style."+i+".backgroundColor"));
				setStyleKey(props,"style."+(i-1)+".fgColor",props.getProperty("style."+i+".fgColor"));
				setStyleKey(props,"style."+(i-1)+".textColor",props.getProperty("style."+i+".textColor"));
				setStyleKey(props,"style."+(i-1)+".opacity",props.getProperty("style."+i+".opacity"));
			
				setStyleKey(props,"style."+(i-1)+".font.name",props.getProperty("style."+i+".font.name"));
				setStyleKey(props,"style."+(i-1)+".font.size",props.getProperty("style."+i+".font.size"));
				setStyleKey(props,"style."+(i-1)+".font.bold",props.getProperty("style."+i+".font.bold"));
				setStyleKey(props,"style."+(i-1)+".font.italic",props.getProperty("style."+i+".font.italic"));
				setStyleKey(props,"style."+(i-1)+".font.dynamic",props.getProperty("style."+i+".font.dynamic"));
				setStyleKey(props,"style."+(i-1)+".font.outline",props.getProperty("style."+i+".font.outline"));
				setStyleKey(props,"style."+(i-1)+".font.outlineSize",props.getProperty("style."+i+".font.outlineSize"));
				setStyleKey(props,"style."+(i-1)+".font.outlineColor",props.getProperty("style."+i+".font.outlineColor"));
				
				// Filter indices are copied from 0 up to the first gap, over a slot cleared of the
				// filters it held.
				removeStyleFilterKeys(props,"style."+(i-1));
				int j=0;
				while(props.getProperty("style."+i+".filter."+j)!=null){
					props.setProperty("style."+(i-1)+".filter."+j,props.getProperty("style."+i+".filter."+j));
					j++;
				}
				
				removeStyleKeys(props,"style."+i);
			}
			styleModel.remove(toDelete);
		}
	}
	
	/**
	 * A key the shifted style lacks is removed, not left with the deleted style's value.
	 */
	private static void setStyleKey(Properties p, String key, String value){
		if(value==null)
			p.remove(key);
		else
			p.setProperty(key,value);
	}
	
	/**
	 * Exact, case-sensitive match against every list entry, including the selected style's own
	 * current name.
	 */
	public boolean styleModelContains(String s){
		for(int i=0;i<styleModel.size();i++){
			if(s.equals(styleModel.get(i)))
				return true;
		}
		return false;
	}
	
	//ListSelectionListener
	public void valueChanged(ListSelectionEvent e){
		// Waits for the final event of a drag so that one selection change stages only once.
		if(e.getValueIsAdjusting())
			return;
		
		//save off any unsaved changes to oldStyle
		int oldIndex = -1;
		// With single selection, one end of the event's changed range is the new selection and the
		// other is the old one. Moving from row 3 to row 1 gives first=1, last=3 and selected=1,
		// so oldIndex=3. Selecting row 2 from an empty selection gives first=last=2, so oldIndex
		// equals the selection and nothing is staged.
		if(e.getFirstIndex()==styleList.getSelectedIndex())
			oldIndex = e.getLastIndex();
		if(e.getLastIndex()==styleList.getSelectedIndex())
			oldIndex = e.getFirstIndex();
		// The size check skips rows that no longer exist, for example after the last style is
		// removed.
		if(oldIndex!=-1&&oldIndex!=styleList.getSelectedIndex()&&oldIndex<styleModel.size()){
			String style = "style."+oldIndex;

			// A blank or unchanged name keeps the old one. A duplicate shows an error and keeps
			// the old name, but the other edits below are still staged.
			if(!styleName.getText().trim().equals("")&&!styleName.getText().trim().equals(styleModel.getElementAt(oldIndex))){
				if(styleModelContains(styleName.getText().trim())){
					JOptionPane.showMessageDialog(this,"Please use a unique name - "+styleName.getText().trim()+" is already in use!","Duplicate Style Name",JOptionPane.ERROR_MESSAGE);
				} else {
					styleModel.setElementAt(styleName.getText().trim(),oldIndex);
				}
			}
			
			if(oldIndex<styleModel.size())
				applyTempChanges(style);
		}
		
		// Edits made while nothing is selected are never staged: per the range check above, the
		// next selection leaves oldIndex equal to the new row.
		if(styleList.isSelectionEmpty()){
			//nothing selected - show the defaults
			deleteStyle.setEnabled(false);
			applyStyle.setEnabled(false);
			styleName.setText("");
			backgroundColor.setColor(null);
			backgroundColor.setNullString("Default");
			outlineColor.setColor(null);
			outlineColor.setNullString("Default");
			textColor.setColor(null);
			textColor.setNullString("Default");
			opacity.setText("100");
			// A missing or non-numeric global font.size leaves 12.
			int size=12;
			try{
				if(props.getProperty("font.size")!=null)
					size = Integer.parseInt(props.getProperty("font.size"));
			} catch(NumberFormatException nfe){}
			fontSelector.setFontInformation(props.getProperty("font.name","Default"),size,props.getProperty("font.bold","false").equals("true"),props.getProperty("font.italic","false").equals("true"),props.getProperty("resizeFonts","true").equals("true"));
			outlineFontOptions.setOutlineFonts("true".equals(props.getProperty("font.outline","false")));
			outlineFontOptions.setFontOutlineColor(new ColorOrGradient(props.getProperty("font.outlineColor","-1")));
			outlineFontOptions.setFontOutlineSize(Float.parseFloat(props.getProperty("font.outlineSize","2.0")));
			filterOptions.clearFilterList();
			repaint();
		} else {
			deleteStyle.setEnabled(true);
			applyStyle.setEnabled(true);
			String style = "style."+styleList.getSelectedIndex();
			styleName.setText((String)styleList.getSelectedValue());
			// Lookup order is staged edit, then the stored style key, then the global
			// Annotator.Annotation default, then 0. The value is a ColorOrGradient attribute text.
			ColorOrGradient c = null;
			if(tempChanges.getProperty(style+".backgroundColor")!=null)
				c = new ColorOrGradient(tempChanges.getProperty(style+".backgroundColor"));
			else if(props.getProperty(style+".backgroundColor")==null)
				c = new ColorOrGradient(props.getProperty("Annotator.Annotation.bgcolor","0"));
			else
				c = new ColorOrGradient(props.getProperty(style+".backgroundColor"));
			backgroundColor.setColorOrGradient(c);
			backgroundColor.setNullString("Default");
			
			if(tempChanges.getProperty(style+".textColor")!=null)
				c = new ColorOrGradient(tempChanges.getProperty(style+".textColor"));
			else if(props.getProperty(style+".textColor")==null)
				c = new ColorOrGradient(props.getProperty("Annotator.Annotation.textColor","0"));
			else
				c = new ColorOrGradient(props.getProperty(style+".textColor"));
			textColor.setColorOrGradient(c);
			textColor.setNullString("Default");
			
			if(tempChanges.getProperty(style+".fgColor")!=null)
				c = new ColorOrGradient(tempChanges.getProperty(style+".fgColor"));
			else if(props.getProperty(style+".fgColor")==null)
				c = new ColorOrGradient(props.getProperty("Annotator.Annotation.fgcolor","0"));
			else
				c = new ColorOrGradient(props.getProperty(style+".fgColor"));
			outlineColor.setColorOrGradient(c);
			outlineColor.setNullString("Default");
			
			if(tempChanges.getProperty(style+".opacity")!=null){
				// Stored opacity is a fraction and the field shows a percentage, so "0.5" is shown
				// as "50.0". An unparseable value shows 80.0, and a missing one shows 100.
				float op = 80f;
				try{
					op = 100*Float.parseFloat(tempChanges.getProperty(style+".opacity"));
				} catch(Exception e1){}
				opacity.setText(op+"");
			} else if(props.getProperty(style+".opacity")==null)
				opacity.setText("100");
			else{
				float op = 80f;
				try{
					op = 100*Float.parseFloat(props.getProperty(style+".opacity"));
				} catch(Exception e1){}
				opacity.setText(op+"");
			}
			
			// The font name falls back from the staged value to the stored style key, then to the
			// global font.name, then to "Default".
			String name = "Default";
			if(tempChanges.getProperty(style+".font.name")!=null)
				name = tempChanges.getProperty(style+".font.name");
			else if(props.getProperty(style+".font.name")==null)
				name = props.getProperty("font.name","Default");
			else
				name = props.getProperty(style+".font.name");
			
			// Same order as the name, ending at 10. A non-numeric value at whichever level is
			// chosen lands in the catch and leaves 10.
			int size=10;
			try{
				if(tempChanges.getProperty(style+".font.size")!=null)
					size = Integer.parseInt(tempChanges.getProperty(style+".font.size"));
				else if(props.getProperty(style+".font.size")==null){
					if(props.getProperty("font.size")!=null)
						size = Integer.parseInt(props.getProperty("font.size"));
				} else
					size = Integer.parseInt(props.getProperty(style+".font.size"));
			} catch(NumberFormatException nfe){}
			
			// Only the literal "true" turns bold or italic on, at each level.
			boolean bold = false;
			if(tempChanges.getProperty(style+".font.bold")!=null)
				bold = tempChanges.getProperty(style+".font.bold").equals("true");
			else if(props.getProperty(style+".font.bold")!=null)
				bold = props.getProperty(style+".font.bold").equals("true");
			else
				bold = props.getProperty("font.bold","false").equals("true");
			
			boolean italic = false;
			if(tempChanges.getProperty(style+".font.italic")!=null)
				italic = tempChanges.getProperty(style+".font.italic").equals("true");
			else if(props.getProperty(style+".font.italic")!=null)
				italic = props.getProperty(style+".font.italic").equals("true");
			else
				italic = props.getProperty("font.italic","false").equals("true");
			
			// Only the literal "false" turns dynamic sizing off. A staged value wins, then the
			// stored style's; otherwise the global resizeFonts decides.
			boolean dynamicSizing = true;
			if(tempChanges.getProperty(style+".font.dynamic")!=null){
				if(tempChanges.getProperty(style+".font.dynamic").equals("false"))
					dynamicSizing = false;
			} else if(props.getProperty(style+".font.dynamic")!=null){
				if(props.getProperty(style+".font.dynamic").equals("false"))
					dynamicSizing = false;
			} else if("false".equals(props.getProperty("resizeFonts","true")))
				dynamicSizing = false;
			
			fontSelector.setFontInformation(name,size,bold,italic,dynamicSizing);
			
			// There is no global fallback here: a style without font.outline gets no outline.
			boolean outlineFonts = false;
			if(tempChanges.getProperty(style+".font.outline")!=null)
				outlineFonts = "true".equals(tempChanges.getProperty(style+".font.outline"));
			else
				outlineFonts = "true".equals(props.getProperty(style+".font.outline","false"));
			outlineFontOptions.setOutlineFonts(outlineFonts);
			
			// White is used when neither the staged nor the stored style has an outline colour.
			ColorOrGradient fontOutlineColor = new ColorOrGradient(Color.white);
			if(tempChanges.getProperty(style+".font.outlineColor")!=null)
				fontOutlineColor = new ColorOrGradient(tempChanges.getProperty(style+".font.outlineColor"));
			else if(props.getProperty(style+".font.outlineColor")!=null)
				fontOutlineColor = new ColorOrGradient(props.getProperty(style+".font.outlineColor"));
			outlineFontOptions.setFontOutlineColor(fontOutlineColor);
			
			// Starts from the global font.outlineSize, or 2.0 without one; the stored and then the
			// staged style value override it.
			float outlineSize = Float.parseFloat(props.getProperty("font.outlineSize","2.0"));
			if(tempChanges.getProperty(style+".font.outlineSize")!=null)
				outlineSize = Float.parseFloat(tempChanges.getProperty(style+".font.outlineSize"));
			else if(props.getProperty(style+".font.outlineSize")!=null)
				outlineSize = Float.parseFloat(props.getProperty(style+".font.outlineSize"));
			outlineFontOptions.setFontOutlineSize(outlineSize);
			
			List<String> filterInfo = null;
			// font.name marks a style as staged. A staged style's filters come only from
			// tempChanges, so a staged style with no filters shows an empty list.
			if(tempChanges.getProperty(style+".font.name")!=null)
				filterInfo = getFilterListInfo(tempChanges,style);
			else
				filterInfo = getFilterListInfo(props,style);
			filterOptions.reconstituteFromString(filterInfo);
			
			repaint();
		}
	}
	
	/**
	 * Collects filter.0, filter.1 and onward up to the first gap. With filter.0, filter.1 and
	 * filter.3 present, two entries are returned.
	 */
	public static List<String> getFilterListInfo(Properties p, String style){
		List<String> info = new ArrayList();
		int i = 0;
		while(p.getProperty(style+".filter."+i)!=null){
			info.add(p.getProperty(style+".filter."+i));
			i++;
		}
		return info;
	}
	
	public void applyTempChangesName(){
		// Changes only the list entry for the selected row; the name reaches tempChanges later
		// through applyTempChanges. Blank, unchanged and duplicate names leave the entry as it is,
		// and a duplicate also shows an error.
		if(!styleName.getText().trim().equals("")&&!styleName.getText().trim().equals(styleList.getSelectedValue())){
			if(styleModelContains(styleName.getText().trim())){
				JOptionPane.showMessageDialog(this,"Please use a unique name - "+styleName.getText().trim()+" is already in use!","Duplicate Style Name",JOptionPane.ERROR_MESSAGE);
			} else {
				styleModel.setElementAt(styleName.getText().trim(),styleList.getSelectedIndex());
			}
		}
	}
	
	//Stores the editor's current values for the given style in tempChanges
	//props itself is left untouched until updateProperties is called
	public void applyTempChanges(String style){
		// Clearing first means a colour reset to Default, a blank opacity or a shorter filter list
		// leaves no old staged key behind.
		removeStyleKeys(tempChanges,style);
			
		// The name staged is the listed one, which a blank or duplicate name did not replace
		tempChanges.setProperty(style+".name",(String)styleModel.get(Integer.parseInt(style.substring("style.".length()))));
		// A Default (null) colour writes no key, so the style later falls back to the global
		// colour.
		if(backgroundColor.getColorOrGradient()!=null)
			tempChanges.setProperty(style+".backgroundColor",backgroundColor.getColorOrGradient().getAttributeText());
		if(outlineColor.getColorOrGradient()!=null)
			tempChanges.setProperty(style+".fgColor",outlineColor.getColorOrGradient().getAttributeText());
		if(textColor.getColorOrGradient()!=null)
			tempChanges.setProperty(style+".textColor",textColor.getColorOrGradient().getAttributeText());
		// The percentage is stored as a fraction: "50" becomes "0.5". Unparseable text shows an
		// error and stores 0.8. A blank field writes no key, so the style reloads as 100.
		if(!opacity.getText().trim().equals("")){
			float op = 80.0f;
			try{
				op = Float.parseFloat(opacity.getText());
			} catch(Exception e){
				JOptionPane.showMessageDialog(this,"Please set opacity from 0 to 100","Opacity incorrect",JOptionPane.ERROR_MESSAGE);
			}	
			op = op/100;
			tempChanges.setProperty(style+".opacity",op+"");
		}
		
		// The font keys are written unconditionally. This is what makes font.name a reliable
		// marker that the style is staged.
		tempChanges.setProperty(style+".font.name",fontSelector.getFontName());
		tempChanges.setProperty(style+".font.size",fontSelector.getFontSize()+"");
		tempChanges.setProperty(style+".font.bold",fontSelector.fontIsBold()?"true":"false");
		tempChanges.setProperty(style+".font.italic",fontSelector.fontIsItalic()?"true":"false");
		tempChanges.setProperty(style+".font.dynamic",fontSelector.fontIsDynamic()?"true":"false");
		tempChanges.setProperty(style+".font.outline",outlineFontOptions.getOutlineFonts()?"true":"false");
		tempChanges.setProperty(style+".font.outlineSize",outlineFontOptions.getFontOutlineSize()+"");
		tempChanges.setProperty(style+".font.outlineColor",outlineFontOptions.getFontOutlineColor().getAttributeText());
		
		// Filters are written from index 0 with no gaps, so the gap-stopping readers find all of
		// them.
		List<String> filterInfo = filterOptions.persistToString();
		for(int i=0;i<filterInfo.size();i++){
			tempChanges.setProperty(style+".filter."+i,filterInfo.get(i));
			System.out.println("  Adding filter "+style+"."+"filter."+i+": "+filterInfo.get(i));
		}
		
	}
	
	/**
	 * Removes the same thirteen fixed keys and then the contiguous filter keys. It is used on both
	 * props and tempChanges.
	 */
	public void removeStyleKeys(Properties r, String style){
		r.remove(style+".name");
		r.remove(style+".backgroundColor");
		r.remove(style+".fgColor");
		r.remove(style+".textColor");
		r.remove(style+".opacity");
		r.remove(style+".font.name");
		r.remove(style+".font.size");
		r.remove(style+".font.bold");
		r.remove(style+".font.italic");
		r.remove(style+".font.dynamic");
		r.remove(style+".font.outline");
		r.remove(style+".font.outlineSize");
		r.remove(style+".font.outlineColor");
		
		removeStyleFilterKeys(r,style);
	}
	
	private void removeStyleFilterKeys(Properties r, String style){
		int i =0;
		// Stops at the first missing index, matching how the filter lists are read and written.
		while(r.getProperty(style+".filter."+i)!=null){
			System.out.println("Removing filter "+style+".filter."+i+": "+r.getProperty(style+".filter."+i));
			r.remove(style+".filter."+i);
			i++;
		}
	}
	
	public void clearTempChanges(){
		// Discards every staged edit without touching props.
		tempChanges.clear();
	}
	
	//Writes all of tempChanges out to the given props, then clears tempChanges
	public void updateProperties(Properties u){
		System.out.println("StyleMangaer: updateProperties called");
		//Styles with pending changes get their old keys cleared first, since the new
		//filter list may be shorter and a Default colour or blank opacity has no key
		for(int i=0;i<styleModel.size();i++){
			// font.name marks a staged style. Only staged styles have their stored keys wiped
			// before the staged keys replace them.
			if(tempChanges.getProperty("style."+i+".font.name")!=null){
				System.out.println("updateProperties: Removing style."+i+" keys from real properties.");
				removeStyleKeys(u,"style."+i);
			}
		}
		
		
		// Copies every staged key as is, then empties tempChanges, so later selections read from
		// props again.
		Enumeration keys = tempChanges.propertyNames();
		String key;
		while(keys.hasMoreElements()){
			key = (String)keys.nextElement();
			u.setProperty(key,tempChanges.getProperty(key));
			System.out.println("updateProperties: Set real properties "+key+" to "+tempChanges.getProperty(key));
		}
		tempChanges.clear();
		
	}
	
	//These are all just for testing
	public static Properties testingProps = new Properties();
	
	/**
	 * Static so that the anonymous Save listener in main can reach it.
	 */
	public static StyleManager testingStyleManager;
	
	/**
	 * The file is read from the working directory; if it is missing, an error is printed and the
	 * editor starts empty. Save flushes staged edits into testingProps. Closing the window writes
	 * testingProps to disk, but edits still only in tempChanges are not written.
	 */
	public static void main(String[] args){
		JFrame frame = new JFrame("Style Manager");
		
		try{
			FileInputStream in = new FileInputStream("StyleManager.props");
			testingProps.load(in);
			in.close();
		} catch(Exception e){
			System.err.println("Error loading StyleManager.props: "+e);
		}
		
		testingStyleManager = new StyleManager(testingProps);
		frame.getContentPane().add(testingStyleManager);
		
		frame.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				try{
					testingProps.store(new FileOutputStream("StyleManager.props"),"StyleManager Testing Props");
					System.out.println("Saved out StyleManager.props");
				} catch(Exception ex){
					System.err.println("Error saving StyleManager.props: "+ex);
				}
				System.exit(0);
			}
		});
		
		JButton save = new JButton("Save");
		save.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				testingStyleManager.updateProperties(testingProps);
			}
		});
		frame.getContentPane().add(save,BorderLayout.SOUTH);
		
		frame.pack();
		frame.setVisible(true);
	}

}
