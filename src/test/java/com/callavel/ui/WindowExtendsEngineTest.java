/*
 * Tests WindowExtendsEngine on .w files written into a JUnit temporary folder, whose file: URL is
 * the engine's root. setUp always writes UI/a.w (class a, title A, a box holding x1 and x2), and
 * most tests extend it. Tests then call execute or excuteAsW3cDoc and compare id lists from ids,
 * or the root's inner XML from body, with expected text that spells out the __id numbers the
 * engine adds.
 */
package com.callavel.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.callavel.xbl.runtime.XBLException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.dom4j.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowExtendsEngineTest {
    /**
     * Namespace declarations spliced into a root tag, so xui: update attributes (XUI) or xu:
     * XUpdate elements (XU) in the same string parse.
     */
    private static final String XUI = " xmlns:xui='http://www.callavel.com/xui'";
    private static final String XU = " xmlns:xu='http://www.xmldb.org/xupdate'";

    @TempDir
    Path dir;
    String root;

    @BeforeEach
    void setUp() throws Exception {
        // Links are resolved before root is built, so the dir-based paths in later assertions name
        // the same location as root.
        dir = dir.toRealPath();
        // File.toURI ends the URL with a slash for an existing directory, so /UI/a.w lands beneath
        // it.
        root = dir.toFile().toURI().toURL().toString();
        write("UI/a.w", "<w class='a' title='A'><box id='box'><x id='x1'/><x id='x2'/></box></w>");
    }

    /**
     * Creates missing folders and overwrites an existing file, so a test can rewrite UI/c.w or
     * UI/a.w between executes.
     */
    private Path write(String path, String xml) throws Exception {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, xml);
    }

    /**
     * Strips the root w tags and every prefixed xmlns declaration, leaving the root's children;
     * __id and xui: attributes stay in the text.
     */
    private String body(Document document) {
        return document.getRootElement().asXML().replaceAll("<w[^>]*>|</w>| xmlns:\\w+=\"[^\"]*\"", "");
    }

    @Test
    void resolvesExtendsInEachFormAlongAChain() throws Exception {
        write("UI/b/b.w", "<w" + XUI + " extends='$UI/a.w' class='b'>"
                + "<y id='y' xui:update-mode='insert' xui:parent='box'/></w>");
        write("UI/c/c.w", "<w extends='../b/b.w'/>");
        write("UI/d.w", "<w extends='/UI/a.w'/>");
        WindowExtendsEngine engine = new WindowExtendsEngine(root);

        Document c = engine.execute("/UI/c/c.w");
        // Class values join parent first: a from a.w, then b from b.w; c.w adds none.
        assertEquals("a b", c.getRootElement().attributeValue("class"));
        assertEquals("A", c.getRootElement().attributeValue("title"));
        assertEquals(List.of("x1", "x2", "y"), ids(c, "//box/*"));
        // The level counts c.w itself, and the path list runs from the executed file to its
        // farthest ancestor as file paths.
        assertEquals(3, engine.getExtendLevel());
        assertEquals(List.of(dir + "/UI/c/c.w", dir + "/UI/b/b.w", dir + "/UI/a.w"), engine.getParentPathList());

        Document d = new WindowExtendsEngine(root).execute("/UI/d.w");
        assertEquals(List.of("box", "x1", "x2"), ids(d, "//*[@id]"));
    }

    @Test
    void appliesEachUpdateMode() throws Exception {
        // p.w numbering: root id_1, box id_2, x1 id_3, x2 id_4, m id_5, r id_6 with k id_7, d
        // id_8, and so on to rr id_20 with k id_21.
        write("UI/p.w", "<w><box id='box'><x id='x1'/><x id='x2'/></box><e id='m' a='1' b='1'/>"
                + "<e id='r' a='1'><k/></e><e id='d'/><e id='ma' a='1'><k/><k/></e><e id='md' a='1'><k/></e>"
                + "<e id='mr' a='1'><k/></e><e id='ra' a='1'><k/></e><e id='rd' a='1'><k/></e>"
                + "<e id='rr' a='1'><k/></e></w>");
        // One element per mode; in a combined mode the first word acts on attributes, the second
        // on children. INSERT in upper case is accepted.
        write("UI/c.w", "<w" + XUI + " extends='p.w'>"
                + "<n id='n1' xui:update-mode='insert' xui:parent='box'/>"
                + "<n id='n2' xui:update-mode='INSERT' xui:parent='box' xui:before='x2'/>"
                + "<e id='m' xui:update-mode='merge' b='2'/><e id='r' xui:update-mode='replace' z='1'/>"
                + "<e id='d' xui:update-mode='delete'/>"
                + "<e id='ma' xui:update-mode='merge-and-append' xui:index='1'><j/></e>"
                + "<e id='md' xui:update-mode='merge-and-delete'/><e id='mr' xui:update-mode='merge-and-replace'><j/></e>"
                + "<e id='ra' xui:update-mode='replace-and-append'><j/></e>"
                + "<e id='rd' xui:update-mode='replace-and-delete'/>"
                + "<e id='rr' xui:update-mode='replace-and-replace'><j/></e></w>");
        // n1 goes last in box, n2 before x2, neither numbered. merge keeps a and __id and sets
        // b=2. replace drops r's attributes but keeps k id_7. d is gone. xui:index='1' puts j
        // after ma's first k. The -delete suffix drops children and -replace swaps them for j. rr
        // keeps __id id_20 while a is dropped.
        assertEquals("<box id=\"box\" __id=\"id_2\"><x id=\"x1\" __id=\"id_3\"/>"
                + "<n id=\"n2\" xui:update-mode=\"INSERT\" xui:parent=\"box\" xui:before=\"x2\"/><x id=\"x2\" __id=\"id_4\"/>"
                + "<n id=\"n1\" xui:update-mode=\"insert\" xui:parent=\"box\"/></box>"
                + "<e id=\"m\" a=\"1\" b=\"2\" __id=\"id_5\" xui:update-mode=\"merge\"/>"
                + "<e id=\"r\" xui:update-mode=\"replace\" z=\"1\"><k __id=\"id_7\"/></e>"
                + "<e id=\"ma\" a=\"1\" __id=\"id_9\" xui:update-mode=\"merge-and-append\" xui:index=\"1\">"
                + "<k __id=\"id_10\"/><j/><k __id=\"id_11\"/></e>"
                + "<e id=\"md\" a=\"1\" __id=\"id_12\" xui:update-mode=\"merge-and-delete\"/>"
                + "<e id=\"mr\" a=\"1\" __id=\"id_14\" xui:update-mode=\"merge-and-replace\"><j/></e>"
                + "<e id=\"ra\" xui:update-mode=\"replace-and-append\"><k __id=\"id_17\"/><j/></e>"
                + "<e id=\"rd\" xui:update-mode=\"replace-and-delete\"/>"
                + "<e id=\"rr\" xui:update-mode=\"replace-and-replace\" __id=\"id_20\"><j/></e>",
                body(new WindowExtendsEngine(root).execute("/UI/c.w")));
    }

    @Test
    void reportsErrors() throws Exception {
        WindowExtendsEngine engine = new WindowExtendsEngine(root);
        String[] logged = {"<x id='x1'/>", "<x id='no' xui:update-mode='merge'/>",
            "<n xui:update-mode='insert' xui:parent='no'/>",
            "<n xui:update-mode='insert' xui:parent='box' xui:before='box'/>",
            "<x id='x1' xui:update-mode='merge-and-append' xui:index='one'/>",
            "<x id='x1' xui:update-mode='Merge-And-Append'/>"};
        // One engine runs every case, so its log grows by one entry per failure.
        for (String child : logged) {
            write("UI/c.w", "<w" + XUI + " extends='a.w'>" + child + "</w>");
            // The child text is the assertion message, naming the failing case.
            assertThrows(XBLException.class, () -> engine.execute("/UI/c.w"), child);
        }
        assertEquals(logged.length, engine.getLogList().size());

        // Deleting the parent's root and an extends cycle also throw, but the unchanged log size
        // shows they are not logged.
        write("UI/p.w", "<w id='top'/>");
        write("UI/c.w", "<w" + XUI + " extends='p.w'><w id='top' xui:update-mode='delete'/></w>");
        assertEquals("子类中不能删除父类的根节点!", assertThrows(XBLException.class, () -> engine.execute("/UI/c.w")).getMessage());
        write("UI/p.w", "<w extends='c.w'/>");
        write("UI/c.w", "<w extends='p.w'/>");
        assertTrue(assertThrows(XBLException.class, () -> engine.execute("/UI/c.w")).getMessage().contains("环"));
        assertEquals(logged.length, engine.getLogList().size());
        // A null root is refused by the constructor itself.
        assertThrows(XBLException.class, () -> new WindowExtendsEngine(null));
    }

    @Test
    void matchesByTheGivenIdAttribute() throws Exception {
        // Matching uses name, so the child's name x2, not its id x1, picks what is deleted; only
        // x1 (id_2) remains.
        write("UI/c.w", "<w" + XUI + " extends='a.w'><x id='x1' name='x2' xui:update-mode='delete'/></w>");
        write("UI/a.w", "<w><x name='x1'/><x name='x2'/></w>");
        Document c = new WindowExtendsEngine(root, "name").execute("/UI/c.w");
        assertEquals("<x name=\"x1\" __id=\"id_2\"/>", body(c));
    }

    @Test
    void returnsW3cDocumentsAndTheNumberedParent() throws Exception {
        write("UI/b.w", "<w" + XUI + " extends='$UI/a.w'><x id='x1' xui:update-mode='delete'/></w>");
        WindowExtendsEngine engine = new WindowExtendsEngine(root);
        org.w3c.dom.Document fromFile = engine.excuteAsW3cDoc("/UI/b.w");
        assertEquals("x2", fromFile.getElementsByTagName("x").item(0).getAttributes().getNamedItem("id").getNodeValue());

        // The path /UI/c/c.w is the base for ../b.w, giving /UI/b.w.
        org.w3c.dom.Document fromText = engine.excuteAsW3cDoc("/UI/c/c.w",
                "<w" + XUI + " extends='../b.w' class='c'><z id='z' xui:update-mode='insert' xui:parent='box'/></w>");
        assertEquals("a c", fromText.getDocumentElement().getAttribute("class"));
        // Element 1 is box, which holds x2 and z after b.w deleted x1.
        assertEquals(2, fromText.getElementsByTagName("*").item(1).getChildNodes().getLength());
        // The list grows across both executes, b.w then a.w each time, with no entry for the
        // text-given child.
        assertEquals(List.of(dir + "/UI/b.w", dir + "/UI/a.w", dir + "/UI/b.w", dir + "/UI/a.w"), engine.getParentPathList());

        // The static parent document is read after the last run: b.w over a.w, with its __id
        // numbering.
        org.w3c.dom.Element parent = WindowExtendsEngine.getParentDoc().getDocumentElement();
        assertEquals("id_1", parent.getAttribute("__id"));
        org.w3c.dom.Element x2 = (org.w3c.dom.Element) parent.getElementsByTagName("x").item(0);
        // x1 is deleted by b.w, so the first x is x2, still id_3 from a.w's numbering.
        assertEquals("x2 id_3", x2.getAttribute("id") + " " + x2.getAttribute("__id"));
    }

    @Test
    void runsTheChildsXUpdate() throws Exception {
        write("UI/c.w", "<w" + XU + " extends='a.w'><xu:modifications>"
                + "<xu:insert-before select='//x[@id=\"x1\"]'><first/></xu:insert-before>"
                + "<xu:append select='//box' child='1'><xu:element name='y'><xu:attribute name='id'>y</xu:attribute>"
                + "</xu:element></xu:append>"
                + "<xu:update select='//x[@id=\"x2\"]/@id'>two</xu:update>"
                + "<xu:rename select='//box'>bag</xu:rename>"
                + "<xu:remove select='//x[@id=\"x1\"]'/>"
                + "</xu:modifications></w>");
        Document c = new WindowExtendsEngine(root).execute("/UI/c.w");
        assertEquals("<bag id=\"box\" __id=\"id_2\"><y id=\"y\"/><first/><x id=\"two\" __id=\"id_4\"/></bag>", body(c));

        write("UI/c.w", "<w" + XU + " extends='a.w'><xu:modifications><xu:variable name='v'/></xu:modifications></w>");
        assertThrows(XBLException.class, () -> new WindowExtendsEngine(root).execute("/UI/c.w"));
    }

    @Test
    void mainPrintsTheRootSegment() throws Exception {
        // System.out is restored in finally, even when main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            WindowExtendsEngine.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buffer.toString().endsWith("UI" + System.lineSeparator()), buffer.toString());
    }

    /**
     * id attribute values of the nodes the XPath picks, in document order.
     */
    private static List<String> ids(Document document, String xpath) {
        return document.selectNodes(xpath + "/@id").stream().map(n -> n.getText()).toList();
    }
}
