package com.PelneBex.GMAO;

import com.PelneBex.GMAO.filter.FilterGUI;
import com.PelneBex.GMAO.filter.FilterState;
import com.PelneBex.GMAO.filter.OutlineFontFilter;
import com.PelneBex.GMAO.filter.OutlineFontFilterState;
import com.PelneBex.GMAO.filter.ShadowFilter;
import com.PelneBex.GMAO.filter.ShadowFilterState;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The list of filters of a style, applied in list order, with buttons to add a drop shadow or an
 * outline and to edit or remove the selected filter. The filters are edited in a modal OK/Cancel
 * dialog holding ShadowFilter or OutlineFontFilter.
 */
public class FilterConfigurationPanel extends JPanel implements ActionListener {

	DefaultListModel filterModel;
	JList filterList;
	JButton addShadow;
	JButton addOutline;
	JButton editFilter;
	JButton removeFilter;

	public FilterConfigurationPanel(){
		this.setLayout(new BorderLayout());

		filterModel = new DefaultListModel();
		filterList = new JList(filterModel);
		filterList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		filterList.setToolTipText("<HTML>The filters applied to this style, in order.</HTML>");
		JScrollPane scroll = new JScrollPane(filterList);
		scroll.setPreferredSize(new Dimension(350,80));
		this.add(scroll,BorderLayout.CENTER);

		JPanel buttons = new JPanel(new GridLayout(0,1));
		addShadow = new JButton("Add Drop Shadow");
		addShadow.setToolTipText("<HTML>Add a drop shadow behind the text.</HTML>");
		addShadow.addActionListener(this);
		buttons.add(addShadow);

		addOutline = new JButton("Add Outline");
		addOutline.setToolTipText("<HTML>Add an outline around the text.</HTML>");
		addOutline.addActionListener(this);
		buttons.add(addOutline);

		editFilter = new JButton("Edit");
		editFilter.setToolTipText("<HTML>Change the selected filter.</HTML>");
		editFilter.addActionListener(this);
		buttons.add(editFilter);

		removeFilter = new JButton("Remove");
		removeFilter.setToolTipText("<HTML>Remove the selected filter.</HTML>");
		removeFilter.addActionListener(this);
		buttons.add(removeFilter);

		this.add(buttons,BorderLayout.EAST);
	}

	public void actionPerformed(ActionEvent ae){
		Object source = ae.getSource();
		if(source==addShadow){
			FilterState state = showEditor(new ShadowFilter(),new ShadowFilterState(),"Add Drop Shadow");
			if(state!=null)
				filterModel.addElement(state);
		} else if(source==addOutline){
			FilterState state = showEditor(new OutlineFontFilter(),new OutlineFontFilterState(),"Add Outline");
			if(state!=null)
				filterModel.addElement(state);
		} else if(source==editFilter){
			int index = filterList.getSelectedIndex();
			if(index==-1)
				return;
			FilterState old = (FilterState)filterModel.getElementAt(index);
			FilterGUI editor = null;
			if(old instanceof ShadowFilterState)
				editor = new ShadowFilter();
			else if(old instanceof OutlineFontFilterState)
				editor = new OutlineFontFilter();
			else
				return;
			FilterState state = showEditor(editor,old,"Edit Filter");
			if(state!=null)
				filterModel.setElementAt(state,index);
		} else if(source==removeFilter){
			int index = filterList.getSelectedIndex();
			if(index!=-1)
				filterModel.remove(index);
		}
	}

	/**
	 * Shows the editor, loaded with the given state, in a modal dialog.
	 * @return the edited state, or null when the dialog was cancelled
	 */
	FilterState showEditor(FilterGUI editor, FilterState state, String title){
		editor.setFilterState(state);
		int answer = JOptionPane.showConfirmDialog(this,(JComponent)editor,title,JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE);
		if(answer!=JOptionPane.OK_OPTION)
			return null;
		return editor.getFilterState();
	}

	public void clearFilterList(){
		filterModel.clear();
	}

	/**
	 * @return one persistToString entry per filter, in list order
	 */
	public List<String> persistToString(){
		List<String> info = new ArrayList<String>();
		for(int i=0;i<filterModel.size();i++)
			info.add(((FilterState)filterModel.getElementAt(i)).persistToString());
		return info;
	}

	/**
	 * Replaces the list with the filters described; entries naming no known filter are skipped.
	 */
	public void reconstituteFromString(List<String> info){
		filterModel.clear();
		for(int i=0;i<info.size();i++){
			FilterState state = FilterState.fromString(info.get(i));
			if(state!=null)
				filterModel.addElement(state);
		}
	}
}
