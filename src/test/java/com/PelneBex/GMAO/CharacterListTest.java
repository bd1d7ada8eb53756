/*
 * Writes two small volume files, feeds both to one CharacterList as a SAX handler the way
 * CharacterListWizard does, and checks the HTML it writes. The checks cover page counts, first
 * pages, linked page lists by volume, descriptions, skipped names and both sort orders. A second
 * test steps CharacterListWizard to its last step with an input that is not XML, and expects an
 * error dialog while the wizard stays open.
 */
package com.PelneBex.GMAO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.PelneBex.GMAO.GUITestSupport.*;

import java.awt.event.ActionEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

public class CharacterListTest {

	static String volume(String number, String description, String pages) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Manga><SeriesName>Test Manga</SeriesName>"
			+ "<SeriesNumber>" + number + "</SeriesNumber>" + description
			+ "<Chapter Number=\"1\"><ChapterTitle>Start</ChapterTitle>" + pages + "</Chapter></Manga>";
	}

	/**
	 * Adds one bubble per name, so a name repeated on one page gives two bubbles while the tests
	 * count that page once.
	 */
	static String page(int number, String... characters) {
		String s = "<Page Number=\"" + number + "\" Image=\"p" + number + ".jpg\" XResolution=\"800\" YResolution=\"1200\">";
		for (String c : characters)
			s += "<Bubble Character=\"" + c + "\" Type=\"Rectangle\"><Point X=\"1\" Y=\"2\"/><Point X=\"3\" Y=\"4\"/>"
				+ "<Translation Author=\"me\" Language=\"English\" Created=\"today\">Hi</Translation></Bubble>";
		return s + "</Page>";
	}

	@Test
	public void listsCharactersAcrossVolumes(@TempDir Path dir) throws Exception {
		Path v1 = dir.resolve("test01.xml");
		Path v2 = dir.resolve("test02.xml");
		// The main character appears on pages 2 (twice) and 3 of volume 1 and page 1 of volume 2,
		// giving 3 pages. The other character appears on page 1 of each volume, giving 2.
		Files.writeString(v1, volume("1", "<CharacterDescription Name=\"Onizuka\">old text</CharacterDescription>",
			page(1, "Aya") + page(2, "Onizuka", "Onizuka", "Sound Effect") + page(3, "Onizuka")));
		Files.writeString(v2, volume("2", "<CharacterDescription Name=\"Onizuka\">A &lt;b&gt;great&lt;/b&gt; teacher</CharacterDescription>",
			page(1, "Onizuka", "Aya") + page(4, "Sound Effect")));

		Properties props = new Properties();
		props.setProperty("sort", "numPages");
		// Semicolon-separated names to leave out. The name on pages 2 and 4 must not appear
		// anywhere in the HTML.
		props.setProperty("skipChars", "Sound Effect;Nobody");
		props.setProperty("linkPages", "http://example.com/test%01%%SERIES_NUMBER%/");
		props.setProperty("html.characterEntry", "<li>%NAME% [%NUM_PAGES%] first %FIRST_PAGE% all %PAGE_LIST% desc %CHARACTER_DESCRIPTION%</li>\n");
		CharacterList list = new CharacterList(props);

		// Parsed the way CharacterListWizard does it.
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		// The volume number and string are set before each parse, so the pages found are filed
		// under that volume.
		list.setVolumeNumber(Integer.valueOf(1));
		list.setVolumeString("01");
		parser.parse(new InputSource(v1.toUri().toURL().openStream()), list);
		list.setVolumeNumber(Integer.valueOf(2));
		list.setVolumeString("02");
		parser.parse(new InputSource(v2.toUri().toURL().openStream()), list);
		list.output();

		File out = dir.resolve("chars.html").toFile();
		list.createHTMLFile(out.getPath());
		String html = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);

		assertTrue(html.contains("<TITLE>Characters from Test Manga 1, 2</TITLE>"), html);
		String link = "<a href=\"http://example.com/test0%d/page%d.html\">%d</a>";
		// The expected entry shows that the description from volume 2 replaces the one from volume
		// 1. The parser has already turned the escaped markup into a literal <b> tag, which the
		// entry then contains.
		assertTrue(html.contains("<li>Onizuka [3] first Vol. 01 page " + String.format(link, 1, 2, 2)
			+ " all Vol. 01: " + String.format(link, 1, 2, 2) + ", " + String.format(link, 1, 3, 3)
			+ "; Vol. 02: " + String.format(link, 2, 1, 1)
			+ " desc A <b>great</b> teacher</li>"), html);
		// A character without a description gets an empty %CHARACTER_DESCRIPTION%.
		assertTrue(html.contains("<li>Aya [2] first Vol. 01 page " + String.format(link, 1, 1, 1)
			+ " all Vol. 01: " + String.format(link, 1, 1, 1) + "; Vol. 02: " + String.format(link, 2, 1, 1) + " desc </li>"), html);
		assertTrue(html.indexOf("<li>Onizuka") < html.indexOf("<li>Aya"), "most pages first");
		assertFalse(html.contains("Sound Effect"), html);
		assertFalse(html.contains("old text"), html);

		// The sort is changed on the same Properties after the list was built, and the next
		// createHTMLFile follows it: the character first seen on volume 1 page 1 now comes before
		// the one first seen on page 2.
		props.setProperty("sort", "firstPage");
		list.createHTMLFile(out.getPath());
		html = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(html.indexOf("<li>Aya") < html.indexOf("<li>Onizuka"), "first appearance first");
		assertEquals(2, html.split("<li>").length - 1);
	}

	@Test
	public void finishTellsTheUserOfAnInputThatDoesNotParse(@TempDir Path dir) throws Exception {
		Path notXml = dir.resolve("notes01.xml");
		Files.writeString(notXml, "just some notes");
		CharacterListWizard wizard = call(() -> new CharacterListWizard(new Properties()));
		run(() -> {
			((CharacterListWizard.WizardPaneSetSource) wizard.panels[0]).source.setText(notXml.toUri().toString());
			// NUM_STEPS-1 presses of Next reach the last step, whose panel at index 8 takes the
			// output file.
			for (int i = 0; i < CharacterListWizard.NUM_STEPS - 1; i++)
				wizard.actionPerformed(new ActionEvent(wizard, 0, "Next >"));
			((CharacterListWizard.WizardPaneFinish) wizard.panels[8]).outputFile.setText(dir.resolve("out.html").toString());
		});
		assertEquals(CharacterListWizard.NUM_STEPS - 1, wizard.currentStep);
		// Finish is queued so that the error dialog can be awaited by title; once the dialog is
		// disposed, the wizard frame must still be displayable.
		SwingUtilities.invokeLater(() -> wizard.actionPerformed(new ActionEvent(wizard, 0, "Finish")));
		JDialog told = waitForDialog("Character List Error");
		run(() -> told.dispose());
		assertTrue(wizard.wizardFrame.isDisplayable(), "the wizard stays open");
	}
}
