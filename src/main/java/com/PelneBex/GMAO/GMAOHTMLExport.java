/*
 * Writes an HTML export of a manga volume held in a DOM document: one page file per Page element
 * plus a contents.html index. createAllHTMLPages drives the export. It builds an ID from the
 * series name and number, then walks the Page elements in document order. Each page goes to
 * createHTMLPage along with the file names of its neighbours, and createIndexPage runs last. Every
 * file is written in the encoding from the shared Properties (xmlFile.encoding, default euc-jp),
 * and document text goes through escapeXMLCharacters before it reaches markup. Failures are
 * printed to standard output and, when a file is already open, appended to that partial file.
 */
package com.PelneBex.GMAO;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GMAOHTMLExport {
    
    /**
     * Configuration read by every export method: the output encoding and optional HTML fragments
     * for the contents page's header, body start and footer. It must be set, because each method
     * reads it before writing anything.
     */
    Properties props;
    
    public GMAOHTMLExport( Properties props ) {
        this.props = props;
    }
    
    
    /**
     * Create a page listing the contents of this manga volume.
     */
    public void createIndexPage( String exportDirectory, Document mangaDoc ) {
        
        // A null exportDirectory throws here, outside the try, so the exception reaches the
        // caller.
        String filename = new String( exportDirectory );
        PrintWriter output = null;
        String docID = "";
        try {
            // Adds the fixed name with exactly one separator, so both "out" and "out/" give
            // "out/contents.html".
            if ( filename.endsWith( "/" ) ) {
                filename = filename + "contents.html";
            } else {
                filename = filename + "/"  + "contents.html";
            }
            
            // The ID joins the text of the first SeriesName and the first SeriesNumber with no
            // separator, so "Bleach" and "3" give "Bleach3". A missing or empty element throws
            // into the catch before any file is opened, and the log then shows the ID only as far
            // as it was built.
            NodeList seriesNodes = mangaDoc.getDocumentElement().getElementsByTagName( "SeriesName" );
            docID += seriesNodes.item(0).getFirstChild().getNodeValue();
            seriesNodes = mangaDoc.getDocumentElement().getElementsByTagName( "SeriesNumber" );
            docID += seriesNodes.item(0).getFirstChild().getNodeValue();
            
            // FileOutputStream creates the file first. If the encoding name is unsupported, the
            // writer constructor throws, output stays null and the new file is left empty.
            output = new PrintWriter( new OutputStreamWriter( new FileOutputStream( filename ), props.getProperty("xmlFile.encoding","euc-jp") ) );
            output.println("<HTML><HEAD><TITLE>" + escapeXMLCharacters( docID ) + "Table of Contents</TITLE>" );
            output.println( props.getProperty("htmlExport.contentPageHeader","") );
            output.println("</HEAD><BODY>\n");
            
            output.println( props.getProperty("htmlExport.contentPageBodyStart","") );
            output.println( "\n<h1>" + escapeXMLCharacters( docID ) + "</h1>\n<ul>" );
            output.println("Generated on "+(new Date()));
            
            // Chapter elements are found anywhere in the document, in document order. The pages
            // listed under each one are its own descendant Page elements.
            NodeList chapters = mangaDoc.getElementsByTagName("Chapter");
            for ( int i = 0; i < chapters.getLength(); i++ ) {
                Element chapter = (Element)chapters.item(i);
                // A missing ChapterTitle, or one with no text child, leaves the title blank. A
                // chapter with no Number attribute throws and ends the whole index in the catch.
                Node chapterTitleNode = chapter.getElementsByTagName("ChapterTitle").item(0);
                String chapterTitle = "";
                if ( chapterTitleNode != null
                        && chapterTitleNode.getFirstChild() != null )
                {
                    chapterTitle = chapterTitleNode.getFirstChild().getNodeValue();
                }
                output.println( "  <li> Chapter " +
                        escapeXMLCharacters( chapter.getAttributes().getNamedItem("Number").getNodeValue() ) + ": " +
                        escapeXMLCharacters( chapterTitle ) + "</li>" );
                NodeList summary = chapter.getElementsByTagName("ChapterSummary");
                // An empty ChapterSummary is skipped, as an empty title is.
                if ( summary.getLength() > 0 && summary.item(0).getFirstChild() != null ) {
                    output.println( "  <P><strong>Summary:</strong> " + escapeXMLCharacters( summary.item(0).getFirstChild().getNodeValue() ) + "</P>" );
                }
                output.println( "  <ul>" );
                NodeList pages = chapter.getElementsByTagName("Page");
                for ( int j = 0; j < pages.getLength(); j++ ) {
                    String pageNum = pages.item(j).getAttributes().getNamedItem("Number").getNodeValue();
                    String pageNumText = escapeXMLCharacters( pageNum );
                    // The link target uses the same "page" + Number + ".html" pattern that
                    // createHTMLPage uses for its file names.
                    output.print( "    <li><a href=\"page" + pageNumText + ".html\">Page " + pageNumText + "</a>" );
                    // The translation date is optional. A page with no Translation or no Created
                    // attribute throws inside this inner try, which logs it and leaves the entry
                    // undated instead of aborting the index.
                    try {
                        String transDate = ((Element)pages.item(j)).getElementsByTagName("Translation").item(0).getAttributes().getNamedItem("Created").getNodeValue();
                        output.print( " Translated on " + escapeXMLCharacters( transDate ) );
                    } catch ( Exception e ) {
                        System.out.println( "Couldn't get a date for Page " + pageNum + " because: " + e );
                    }
                    output.println( "\n" );
                }
                output.println( "  </ul>" );
            }
            
            output.println("</ul> Generated on "+(new Date())+"<BR>");
            output.println( props.getProperty("htmlExport.contentPageFooter", "Generated by <a href=\"http://manga-tools.example/software/GMAO/\">GMAO (Great Manga Application Onidzuka)</a>") );
            output.println("\n</body></html>");
            // Closing flushes the buffered writer; without it the end of the page could be lost.
            output.close();
            
        } catch (Exception e) {
            System.out.println("Exception when creating contents.html page for " + docID+ ": " + e );
            e.printStackTrace();
            
            // Output is non-null only once the file is open, so the error text and stack trace are
            // appended to the partial page and show up in the export itself.
            if ( output != null ) {
                output.println("Exception when creating contents.html page for " + docID+ ": " + e );
                e.printStackTrace(output);
                output.close();
            }
        }
        
    }
    
    /**
     * Go through the Manga Document, and create an HTML page for each page found.
     */
    public void createAllHTMLPages( Document mangaDoc, String exportDirectory ) {
        // Calling getElementsByTagName on the root returns every Page in document order across all
        // chapters, so Prev and Next links cross chapter boundaries.
        NodeList pages = mangaDoc.getDocumentElement().getElementsByTagName( "Page" );
        
        // Get document ID
        NodeList seriesNodes = mangaDoc.getDocumentElement().getElementsByTagName( "SeriesName" );
        // There is no try around this lookup. A missing SeriesName or SeriesNumber throws out of
        // the method before any page or the index is written.
        String docID = seriesNodes.item(0).getFirstChild().getNodeValue();
        seriesNodes = mangaDoc.getDocumentElement().getElementsByTagName( "SeriesNumber" );
        docID += seriesNodes.item(0).getFirstChild().getNodeValue();
        
        int numPages = pages.getLength();
        // For pages numbered 1, 2 and 3: j=0 gets prev null and next "page2.html", and j=2 gets
        // prev "page2.html" and next null. A null neighbour is rendered as plain, unlinked text.
        for ( int j = 0; j < numPages; j++ ) {
            String prev = null;
            if ( j > 0 ) {
                prev = pages.item(j-1).getAttributes().getNamedItem("Number").getNodeValue();
                prev = "page" + prev + ".html";
            }
            String next = null;
            if ( j < (numPages-1) ) {
                next = pages.item(j+1).getAttributes().getNamedItem("Number").getNodeValue();
                next = "page" + next + ".html";
            }
            createHTMLPage( exportDirectory, docID, (Element)pages.item(j), prev, next );
        }
        
        // Create the top level index file (contents.html)
        createIndexPage( exportDirectory, mangaDoc );
    }
    
    /**
     * Create an HTML document containing a clickable image
     * corresponding to the given XML Element.
     */
    public void createHTMLPage( String exportDirectory, String docID, Element page, String prevPage, String nextPage ) {
        
        if ( page == null ) {
            return;
        }
        String filename = new String( exportDirectory );
        if ( filename == null ) {
            return;
        }
        
        // This placeholder stays in the catch log when reading the Number attribute fails.
        String pageNum = "not known yet";
        PrintWriter output = null;
        try {
            
            pageNum = page.getAttributes().getNamedItem("Number").getNodeValue();
            // A non-integer Number throws NumberFormatException here, before the file is opened,
            // so no file is written for that page.
            Integer.parseInt(pageNum);  // Just to check that it is a number
            if ( filename.endsWith( "/" ) ) {
                filename = filename + "page" + pageNum + ".html";
            } else {
                filename = filename + "/" + "page" + pageNum + ".html";
            }
            // The neighbour names are escaped once here and reused in the head links and in both
            // navigation bars.
            if ( prevPage != null ) {
                prevPage = escapeXMLCharacters( prevPage );
            }
            if ( nextPage != null ) {
                nextPage = escapeXMLCharacters( nextPage );
            }
            
            // The same encoding property feeds the writer and the meta charset on the next line,
            // so the browser decodes the page in the encoding it was written in.
            output = new PrintWriter( new OutputStreamWriter( new FileOutputStream( filename ), props.getProperty("xmlFile.encoding","euc-jp") ) );
            output.println(
                    "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\"><html> <head><meta http-equiv='Content-Type' CONTENT='text/html;charset=" +
                    props.getProperty("xmlFile.encoding", "euc-jp" ) +"'><title>" + escapeXMLCharacters( docID ) + " page " + pageNum + "</title>" );
            if ( prevPage != null ) {
                output.println( "<link rel=\"Prev\" href=\""+prevPage+"\">" );
            }
            if ( nextPage != null ) {
                output.println( "<link rel=\"Next\" href=\""+nextPage+"\">" );
            }
            output.println("<link rel=\"Up\" href=\"contents.html\">");
            output.println( "<STYLE TYPE=\"text/css\">\n<!--\n #background { position:absolute; top:0px; left:0px; width:100%; height:100%; visibility:show; background-color:black; color:white; }" );
            
            // Each bubble gets a CSS rule #bubbleN that positions its translation DIV from the
            // bubble's first Point. The index N matches the DIV ids and the map handlers written
            // below.
            NodeList bubbles = page.getElementsByTagName( "Bubble" );
            for ( int i = 0; i < bubbles.getLength(); i++ ) {
                Element bubble = (Element)bubbles.item(i);
                NodeList points = bubble.getElementsByTagName( "Point" );
                int x = Integer.parseInt( points.item(0).getAttributes().getNamedItem("X").getNodeValue() );
                // X values above 500 and below 1100 become 500, and values above 1500 become 1500.
                // Others are kept, so 800 becomes 500, 1200 stays 1200 and 1700 becomes 1500.
                if ( 500 < x && x < 1100 ) {
                    x = 500;
                } else if ( 1500 < x ) {
                    x = 1500;
                }
                int y = Integer.parseInt( points.item(0).getAttributes().getNamedItem("Y").getNodeValue() );
                // The box is shifted 50px down from the point, so Y=120 gives top:170px.
                y += 50;
                output.println( " #bubble" + i + " { position:absolute; top:" + y  + "px; left:" + x + "px; background-color:white; z-index:100 }" );
            }
            
            output.println("-->\n</STYLE>");
            // The script defines showhide(id, val), which the map's area handlers call. It finds
            // the element through document.all, getElementById or document.layers, depending on
            // which browser was detected.
            output.println( "<script language=\"JavaScript\">\n<!--\n"+
                    "var ie45,ns6,ns4,dom;\n"+
                    "if (navigator.appName==\"Microsoft Internet Explorer\")\n"+
                    "ie45=parseInt(navigator.appVersion)>=4;\n"+
                    "else if (navigator.appName==\"Netscape\"){\n"+
                    "  ns6=parseInt(navigator.appVersion)>=5;\n"+
                    "  ns4=parseInt(navigator.appVersion)<5;}\n"+
                    "dom=ie45 || ns6;\n"+
                    "function showhide(id, val) {\n"+
                    "  el = document.all ? document.all[id] : dom ? document.getElementById(id) : document.layers[id];\n"+
                    "  els = dom ? el.style : el;\n"+
                    "  if (dom){\n"+
                    "    if (val == \"hide\")\n"+
                    "      els.visibility = \"hidden\";\n"+
                    "    else els.visibility = \"visible\";"+
                    "    } else if (ns4) {\n"+
                    "    if (val == \"hide\")\n"+
                    "      els.visibility = \"hide\";"+
                    "    else els.visibility = \"show\";\n"+
                    "  }\n"+
                    "}\n"+
                    "//-->\n"+
                    "</script>\n"+
                    "</head>\n"+
                    "<body>");
            
            // Show the picture with a map on it
            output.println( "<DIV ID=background>" );
            
            // The same navigation bar is written above and below the image.
            if ( prevPage != null ) {
                output.println("<a href=\"" + prevPage + "\">Prev</a> " );
            } else {
                output.println("Prev " );
            }
            output.println("<a href=\"contents.html\">Contents</a> " );
            if ( nextPage != null ) {
                output.println("<a href=\"" + nextPage + "\">Next</a>");
            } else {
                output.println("Next");
            }
            output.println(" | "+"Automatically generated on "+(new Date()));
            output.println(" | "+"Total of "+bubbles.getLength()+" bubbles.<br>");
                        
            // The image comes from the page's Image attribute and uses the "map" defined below,
            // whose area coordinates come from the bubbles' Point values. A missing Image
            // attribute throws, and the catch appends an error note to the partial file.
            output.println("<IMG SRC=\"" + escapeXMLCharacters( page.getAttributes().getNamedItem("Image").getNodeValue() ) + "\" usemap=\"#map\">" );
            output.println("<BR>");
            if ( prevPage != null ) {
                output.println("<a href=\"" + prevPage + "\">Prev</a> " );
            } else {
                output.println("Prev " );
            }
            output.println("<a href=\"contents.html\">Contents</a> " );
            if ( nextPage != null ) {
                output.println("<a href=\"" + nextPage + "\">Next</a>");
            } else {
                output.println("Next");
            }
            output.println(" | "+"Automatically generated on "+(new Date()));
            output.println(" | "+"Total of "+bubbles.getLength()+" bubbles.<br>");
            output.println( "</DIV>" );
            // Create a map with bubble descriptions
            bubbles = page.getElementsByTagName( "Bubble" );
            output.println( "<map name=\"map\">" );
            for ( int i = 0; i < bubbles.getLength(); i++ ) {
                Element bubble = (Element)bubbles.item(i);
                String type = bubble.getAttributes().getNamedItem("Type").getNodeValue();
                NodeList points = bubble.getElementsByTagName( "Point" );
                output.print("  <area href=\"#" + i + "\"");
                // Rectangle and Oval bubbles both become a rect area built from the first two
                // Points as x1,y1,x2,y2. Any other type becomes a poly listing every Point.
                if ( type.equals("Rectangle") || type.equals("Oval") ) {
                    output.print(" shape=\"rect\" coords=\"" + Integer.parseInt(points.item(0).getAttributes().getNamedItem("X").getNodeValue()) + "," + Integer.parseInt(points.item(0).getAttributes().getNamedItem("Y").getNodeValue()) + "," + Integer.parseInt(points.item(1).getAttributes().getNamedItem("X").getNodeValue()) + "," + Integer.parseInt(points.item(1).getAttributes().getNamedItem("Y").getNodeValue()) + "\"" );
                } else {
                    output.print(" shape=\"poly\" coords=\"" );
                    // The ternary drops the comma after the last pair, so the points (10,20),
                    // (30,40) and (50,60) give "10,20,30,40,50,60".
                    for ( int j = 0; j < points.getLength(); j++ ) {
                        output.print( Integer.parseInt(points.item(j).getAttributes().getNamedItem("X").getNodeValue()) + "," + Integer.parseInt( points.item(j).getAttributes().getNamedItem("Y").getNodeValue() ) + ((j==(points.getLength()-1))?"":",") );
                    }
                    output.print("\"" );
                }
                // Hovering shows bubble i's DIV and leaving hides it again. onclick returns false,
                // so the "#i" href is not followed.
                output.println(" onclick=\"return false;\" onmouseover=\"showhide('bubble"+i+"','show');return false;\" onmouseout=\"showhide('bubble"+i+"','hide');return false;\" alt=\"Bubble " + i + " toggle\">" );
            }
            output.println("</map>" );
            
            // Create a DIV called bubble0...N-1 containing translations for each bubble
            for ( int i = 0; i < bubbles.getLength(); i++ ) {
                Element bubble = (Element)bubbles.item(i);
                NodeList points = bubble.getElementsByTagName( "Point" );
                Integer.parseInt( points.item(0).getAttributes().getNamedItem("X").getNodeValue() );
                int y = Integer.parseInt( points.item(0).getAttributes().getNamedItem("Y").getNodeValue() );
                y += 30;
                // The DIV starts hidden, and its id matches the CSS rule and the area handlers for
                // the same i.
                output.println( "<DIV ID=\"bubble"+i+"\" style=\"visibility:hidden\">" );
                NodeList translations = bubble.getElementsByTagName("Translation");
                
                // Get the name of the character associated with the bubble
                String character;
                // When there is no Character attribute, a red placeholder is shown. Its own markup
                // is written unescaped, while real names are escaped.
                if ( bubble.getAttributes().getNamedItem("Character") == null ) {
                    character = "<font color=red>No Character</font>";
                } else {
                    character = escapeXMLCharacters( bubble.getAttributes().getNamedItem("Character").getNodeValue() );
                }
                
                // Writes one line per translation, as "(author) character: text", with newlines in
                // the text turned into spaces. A Translation with no Author or no text child
                // throws into the catch.
                for ( int j = 0; j < translations.getLength(); j++ ) {
                    Node trans = translations.item(j);
                    String author = escapeXMLCharacters( trans.getAttributes().getNamedItem("Author").getNodeValue() );
                    String transtext = trans.getFirstChild().getNodeValue();
                    transtext = escapeXMLCharacters( transtext.replace( '\n', ' ' ) );
                    output.println( "("+author+") "+character+": "+transtext+"<br>" );
                }
                output.println("</DIV>");
            }
            
            output.close();
            
        } catch (Exception e) {
            System.out.println("Exception when saving HTML page: " + e );
            e.printStackTrace();
            
            System.out.println(" docID: " +docID+" pageNum: "+pageNum);
            // An error note is appended to the partially written page so the failure is visible in
            // the export.
            if ( output != null ) {
                output.println( "<font color=red>Error encountered when exporting HTML page: " + e + "<br>Sorry</font>" );
                output.close();
            }
        }
    }
    
    
    
    /**
     * Find characters which are invalid in an XML document, and replace them with character entities
     */
    public static String escapeXMLCharacters( String s ) {
        // The ampersand must be replaced first; doing it after the other replacements would turn
        // "&lt;" into "&amp;lt;" and double-escape every entity. Input null throws a
        // NullPointerException.
        s = s.replaceAll("&", "&amp;");
        // replaceAll takes a regex, but none of these characters is special as a pattern or as a
        // replacement. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        s = s.replaceAll("<", "&lt;");
        s = s.replaceAll(">", "&gt;");
        s = s.replaceAll("'", "&apos;");
        s = s.replaceAll("\"", "&quot;");
        return s;
    }
}
