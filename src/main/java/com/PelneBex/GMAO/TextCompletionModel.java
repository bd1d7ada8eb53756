package com.PelneBex.GMAO;

import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * The texts already typed into a custom field (character names, languages), kept sorted without
 * regard to case, so the note dialog can propose them again. As a combo box model it lists only
 * the texts predicted for the prefix last set with setCurrentPrefix.
 */
public class TextCompletionModel extends AbstractListModel<String> implements ComboBoxModel<String> {
	/** Every known text, sorted ignoring case **/
	Vector<String> texts = new Vector<String>();
	/** What the combo box lists: the predictions for currentPrefix, sorted like texts **/
	Vector<String> currentList = new Vector<String>();
	String currentPrefix = "";
	Object selectedItem = null;
	/** The combo box showing this model; its popup opens as the user types. May be null. **/
	JComboBox myComboBox = null;

	public TextCompletionModel() {
	}

	// Adds a text unless it is already known (exact match), keeping the list sorted.
	public void addText(String text) {
		if (texts.contains(text))
			return;
		texts.add(sortedIndex(texts, text), text);
		// The combo box list grows too if the new text fits the prefix it shows
		if (startsWithIgnoreCase(text, currentPrefix)) {
			int index = sortedIndex(currentList, text);
			currentList.add(index, text);
			fireIntervalAdded(this, index, index);
		}
	}

	// The known texts starting with prefix, ignoring case, in sorted order.
	// An empty prefix predicts every known text.
	public Vector<String> predict(String prefix) {
		Vector<String> predictions = new Vector<String>();
		for (int i = 0; i < texts.size(); i++) {
			if (startsWithIgnoreCase(texts.elementAt(i), prefix))
				predictions.add(texts.elementAt(i));
		}
		return predictions;
	}

	// The combo box now lists only the predictions given (normally predict(prefix)).
	// If the box is on screen the popup is opened for a typed prefix with predictions,
	// and closed when nothing is predicted.
	public void setCurrentPrefix(String prefix, Vector<String> predictions) {
		int oldSize = currentList.size();
		currentPrefix = prefix;
		// A copy, so addText never changes the caller's vector
		currentList = new Vector<String>(predictions);
		if (oldSize > 0)
			fireIntervalRemoved(this, 0, oldSize - 1);
		if (currentList.size() > 0)
			fireIntervalAdded(this, 0, currentList.size() - 1);

		if (myComboBox != null && myComboBox.isShowing()) {
			if (currentList.size() == 0)
				myComboBox.hidePopup();
			else if (!"".equals(prefix)) {
				// The popup takes its size from the list only when shown, so show it afresh
				myComboBox.hidePopup();
				myComboBox.showPopup();
			}
		}
	}

	public void setMyComboBox(JComboBox box) {
		myComboBox = box;
	}

	// Forgets every text (a new manga is opened).
	public void clear() {
		int oldSize = currentList.size();
		texts.clear();
		currentList = new Vector<String>();
		currentPrefix = "";
		selectedItem = null;
		if (oldSize > 0)
			fireIntervalRemoved(this, 0, oldSize - 1);
		fireContentsChanged(this, -1, -1);
	}

	// ListModel
	public int getSize() {
		return currentList.size();
	}

	public String getElementAt(int index) {
		return currentList.elementAt(index);
	}

	// ComboBoxModel: an editable box may select a text that is not in the list.
	public void setSelectedItem(Object anItem) {
		if ((selectedItem != null && !selectedItem.equals(anItem))
				|| (selectedItem == null && anItem != null)) {
			selectedItem = anItem;
			fireContentsChanged(this, -1, -1);
		}
	}

	public Object getSelectedItem() {
		return selectedItem;
	}

	static boolean startsWithIgnoreCase(String text, String prefix) {
		return text.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	// Where text goes in a list sorted ignoring case (ties in plain String order).
	static int sortedIndex(Vector<String> list, String text) {
		int i = 0;
		while (i < list.size() && compare(list.elementAt(i), text) <= 0)
			i++;
		return i;
	}

	static int compare(String a, String b) {
		int c = a.compareToIgnoreCase(b);
		return c != 0 ? c : a.compareTo(b);
	}
}
