package com.PelneBex.GMAO;

import java.awt.BorderLayout;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The page panel: shows the manga document as a tree.  With compressXMLTreeView
 * set to true only the chapters and pages are listed, otherwise every element.
 * Selecting a page shows it in the GMAOGUI.
 */
public class XMLPanel extends JPanel implements TreeSelectionListener {
	GMAOGUI gui;
	Properties props;
	JTree tree;
	DefaultTreeModel model;
	Element currentPage = null;

	public XMLPanel(GMAOGUI gui, Properties props) {
		this.gui = gui;
		this.props = props;
		setLayout(new BorderLayout());
		model = new DefaultTreeModel(new DefaultMutableTreeNode("No manga loaded"));
		tree = new JTree(model);
		tree.addTreeSelectionListener(this);
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	// Wraps an element so the tree shows a readable label for it
	static class ElementNode {
		Element element;

		ElementNode(Element element) {
			this.element = element;
		}

		public String toString() {
			String name = element.getNodeName();
			if (name.equals("Chapter")) {
				NodeList titles = element.getElementsByTagName("ChapterTitle");
				String title = titles.getLength() > 0 ? ": " + titles.item(0).getTextContent() : "";
				return "Chapter " + element.getAttribute("Number") + title;
			} else if (name.equals("Page")) {
				return "Page " + element.getAttribute("Number");
			} else if (element.hasAttribute("Number")) {
				return name + " " + element.getAttribute("Number");
			} else if (!element.getTextContent().trim().equals("") && element.getElementsByTagName("*").getLength() == 0) {
				return name + ": " + element.getTextContent().trim();
			}
			return name;
		}
	}

	public void setDocument(Document doc) {
		currentPage = null;
		boolean compress = "true".equals(props.getProperty("compressXMLTreeView", "true"));
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(new ElementNode(doc.getDocumentElement()));
		addChildren(root, doc.getDocumentElement(), compress);
		model.setRoot(root);
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);
	}

	void addChildren(DefaultMutableTreeNode parent, Element element, boolean compress) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element child = (Element) n;
			if (compress && !child.getNodeName().equals("Chapter") && !child.getNodeName().equals("Page"))
				continue;
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(new ElementNode(child));
			parent.add(node);
			if (!compress || child.getNodeName().equals("Chapter"))
				addChildren(node, child, compress);
		}
	}

	public void valueChanged(TreeSelectionEvent e) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		if (node == null || !(node.getUserObject() instanceof ElementNode))
			return;
		Element element = ((ElementNode) node.getUserObject()).element;
		// A node inside a page (a bubble, a translation) shows its page
		while (element != null && !element.getNodeName().equals("Page"))
			element = (element.getParentNode() instanceof Element) ? (Element) element.getParentNode() : null;
		if (element != null && element != currentPage)
			gui.showPage(element);
	}

	DefaultMutableTreeNode findNode(Element element) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
		java.util.Enumeration e = root.depthFirstEnumeration();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (node.getUserObject() instanceof ElementNode && ((ElementNode) node.getUserObject()).element == element)
				return node;
		}
		return null;
	}

	// Selects the tree node of a page, which shows it
	public void selectPage(Element page) {
		DefaultMutableTreeNode node = findNode(page);
		if (node != null) {
			TreePath path = new TreePath(node.getPath());
			tree.setSelectionPath(path);
			tree.scrollPathToVisible(path);
			return;
		}
		gui.showPage(page);
	}

	/**
	 * Lists a page's elements anew once its bubbles are written back into the document.
	 */
	public void rebuildPage(Element page) {
		DefaultMutableTreeNode node = findNode(page);
		if (node == null || "true".equals(props.getProperty("compressXMLTreeView", "true")))
			return;
		node.removeAllChildren();
		addChildren(node, page, false);
		model.nodeStructureChanged(node);
		// Expanded again, as setDocument shows the tree
		for (java.util.Enumeration e = node.depthFirstEnumeration(); e.hasMoreElements();)
			tree.expandPath(new TreePath(((DefaultMutableTreeNode) e.nextElement()).getPath()));
	}

	public Element getCurrentPage() {
		return currentPage;
	}

	void setCurrentPage(Element page) {
		currentPage = page;
	}

	/**
	 * Records the size of the page image on the current page.
	 */
	public void addResolutionToPage(int width, int height) {
		if (currentPage == null || width <= 0 || height <= 0)
			return;
		currentPage.setAttribute("XResolution", "" + width);
		currentPage.setAttribute("YResolution", "" + height);
	}
}
