/*
 * Resolves window XML documents that inherit from other windows through an extends attribute on
 * the root element, producing one merged dom4j document. execute loads a document, then
 * applyExtends resolves its parent first. It then applies the son's direct children to the parent
 * tree by their xui:update-mode, moves the resulting content under the son root, runs the son's
 * xu:modifications block as XUpdate, and merges root attributes. A stack of canonical file paths
 * is pushed on load and popped after resolution to detect inheritance cycles, while parentPaths
 * and logs build up on the instance across calls. The outermost window's parent is numbered with
 * __id attributes before any change and kept in static state shared by all instances, readable
 * through getParentDoc.
 */
package com.callavel.ui;

import com.callavel.xbl.runtime.XBLException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.SAXReader;
import org.jaxup.NavigatorFactory;
import org.jaxup.dom4j.Dom4JDocumentUpdater;
import org.jaxup.xupdate.XUpdate;
import org.xml.sax.SAXException;

public class WindowExtendsEngine {
    /**
     * Base location that absolute and $UI paths are prefixed with; stored trimmed and without one
     * trailing slash, so "file:/r/" becomes "file:/r".
     */
    private String rootPath = null;
    /**
     * Error messages recorded just before applyModifications throws; never cleared, so they build
     * up over every call on this instance.
     */
    private List<String> logs = new ArrayList<String>();
    /**
     * Canonical path of every document loaded, in load order: the requested window first, then its
     * parent, grandparent and so on. Never cleared between calls.
     */
    private List<String> parentPaths = new ArrayList<String>();
    /**
     * Attribute used to match son nodes, xui:parent and xui:before references to elements in the
     * parent document.
     */
    private String idAttribute = "id";
    //以下定义用于保存原始父类模型
    private static int idCounter = 1;
    /**
     * Clone of the outermost window's resolved parent, taken after __id numbering and before the
     * son's changes; overwritten by each top-level resolution whose root has an extends attribute.
     */
    private static Document parentDocument;

    /**
     * Throws when rootPath is null; only one trailing slash is removed, so "file:/r//" keeps one.
     */
    public WindowExtendsEngine(String rootPath) throws XBLException {
        if (rootPath != null) {
            this.rootPath = rootPath.trim();
            if (this.rootPath.endsWith("/")) {
                this.rootPath = this.rootPath.substring(0,this.rootPath.length()-1);
            }
        } else {
            throw new XBLException("必须给出资源的根路径!");
        }
    }

    /**
     * Same normalization as the one-argument constructor, plus a custom id attribute name in place
     * of the default id.
     */
    public WindowExtendsEngine(String rootPath, String idAttribute) throws XBLException {
        if (rootPath != null) {
            this.rootPath = rootPath.trim();
            if (this.rootPath.endsWith("/")) {
                this.rootPath = this.rootPath.substring(0,this.rootPath.length()-1);
            }
            this.idAttribute = idAttribute;
        } else {
            throw new XBLException("必须给出资源的根路径!");
        }
    }

    /**
     * Entry point with an empty cycle stack and rootPath as the base, so a url with a leading
     * slash resolves under rootPath.
     */
    public Document execute(String url) throws XBLException {
        return this.resolveWindow(url, this.rootPath, new Stack<String>());
    }

    /**
     * Counts every path in parentPaths, the requested window included, so a window with one parent
     * gives 2 after a single execute; the count keeps growing over later calls.
     */
    public int getExtendLevel() {
        return this.parentPaths.size();
    }

    /**
     * loadDocument pushes this document's path, applyExtends resolves its ancestors while that
     * path is on top of the stack, and the pop leaves the stack as the caller had it.
     */
    private Document resolveWindow(String url, String parentPath, Stack<String> stack) throws XBLException {
        Document result = this.loadDocument(url, parentPath, stack);
        this.applyExtends(url, result, stack);
        stack.pop();
        return result;
    }

    /**
     * Like resolveWindow but for a document the caller already parsed: url only supplies the path
     * pushed for cycle detection and the base for resolving the document's own extends. The path
     * is not added to parentPaths.
     */
    private Document includeWindow(String url, Document document, String parentPath, Stack<String> stack) throws XBLException {
        String resolvedUrl = this.resolveUrl(url, parentPath);

        try {
            URL u = new URL(resolvedUrl);
            File file = new File(u.getFile());
            String path = file.getCanonicalPath();
            // A path already on the stack means a window reached itself through extends; the
            // message names the outermost window.
            if (stack.contains(path)) {
                throw new XBLException("[window继承出现了环]: " + stack.firstElement());
            }

            stack.push(path);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new XBLException(ex.getMessage(), ex);
        }

        this.applyExtends(url, document, stack);
        stack.pop();
        return document;
    }

    /**
     * Resolves the path, rejects a cycle, pushes the canonical path, records it in parentPaths and
     * parses the file. Every failure, the cycle error included, comes out wrapped in an
     * XBLException carrying the original message.
     */
    private Document loadDocument(String relativePath, String parentPath, Stack<String> pathStack) throws XBLException {
        String url = this.resolveUrl(relativePath, parentPath);
        System.out.println("URL:" + url);

        try {
            URL u = new URL(url);
            File file = new File(u.getFile());
            String path = file.getCanonicalPath();
            if (pathStack.contains(path)) {
                throw new XBLException("[window继承出现了环]: " + pathStack.firstElement());
            }

            pathStack.push(path);
            this.parentPaths.add(path);
            System.out.println("path:" + path);
            SAXReader reader = createReader();
            return reader.read(u);
        } catch (Exception ex) {
            throw new XBLException(ex.getMessage(), ex);
        }
    }

    /**
     * Turns off external general and parameter entities and external DTD loading, so parsing does
     * not pull in content from outside the document.
     */
    private static SAXReader createReader() throws SAXException {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader;
    }

    /**
     * Returns the first directory below rootPath, skipping empty segments and those starting with
     * $v or $model. For rootPath "file:/r" and url "file:/r/UI/DEMO/a.w" the rest is
     * "/UI/DEMO/a.w" and the result is UI. The prefix is only stripped when url literally starts
     * with rootPath; a null url or one with no usable segment ends in a RuntimeException.
     */
    private String extractRootSegment(String url) {
        String path = url;
        if (url != null) {
            if (url.startsWith(this.rootPath)) {
                path = url.substring(this.rootPath.length());
            }

            for (String segment : path.split("/")) {
                if (segment != null && !segment.equals("") && !segment.startsWith("$v")
                        && !segment.startsWith("$model")) {
                    return segment;
                }
            }
        }

        throw new RuntimeException("获取界面模型的根目录出错, path:" + path);
    }

    /**
     * Maps a reference from a window to a full location. A leading slash gets rootPath prepended,
     * oxf:, http:, https: and file: values pass through, $UI is replaced by rootPath plus the root
     * segment of parentPath, and anything else is taken relative to the folder of parentPath.
     * Returns null when relativePath is null or canonicalization fails.
     */
    private String resolveUrl(String relativePath, String parentPath) {
        String resultPath = null;
        if (relativePath != null) {
            String trimmedPath = relativePath.trim();
            if (trimmedPath.startsWith("/")) {
                resultPath = this.rootPath + trimmedPath;
            } else if (!trimmedPath.startsWith("oxf:") && !trimmedPath.startsWith("http:")
                    && !trimmedPath.startsWith("file:") && !trimmedPath.startsWith("https:")) {
                // Example: with parentPath "file:/r/UI/a/w.w", "$UI/common/b.w" becomes
                // "file:/r/UI/common/b.w".
                if (trimmedPath.startsWith("$UI")) {
                    String rootSegment = this.extractRootSegment(parentPath);
                    resultPath = this.rootPath + "/" + rootSegment + trimmedPath.replace("$UI", "");
                } else {
                    // parentPath names a document file, so "/../" climbs to its folder:
                    // "file:/r/UI/a/w.w" with "b.w" gives "/r/UI/a/w.w/../b.w", which
                    // canonicalizes to "file:/r/UI/a/b.w".
                    try {
                        resultPath = "file:"
                                + (new File(parentPath.replace("file:", "") + "/../" + trimmedPath))
                                .getCanonicalPath();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                resultPath = trimmedPath;
            }
        }

        return resultPath;
    }

    /**
     * Only a root extends attribute triggers inheritance. The parent is resolved against the file
     * URI of the path on top of the stack, which is the current document, so a relative extends
     * value is taken from its folder.
     */
    private void applyExtends(String url, Document document, Stack<String> stack) throws XBLException {
        if (document != null && document.getRootElement() != null) {
            String extendsVal = document.getRootElement().attributeValue("extends");
            if (extendsVal != null) {
                String parentUrl = (new File(stack.lastElement())).toURI().toString();
                Document parentDoc = this.resolveWindow(extendsVal, parentUrl, stack);
                // Size 1 here means the parent has been popped and only the outermost window
                // remains, so only the top-level parent is numbered and saved; the clone matters
                // because applyModifications changes parentDoc next.
                if (stack.size() == 1) {//保存最原始的父类模型(XUpdate处理前)
                    idCounter = 1;
                    assignIds(parentDoc.getRootElement());//添加__id属性
                    parentDocument = (Document) parentDoc.clone();
                }
                // Fetched before applyModifications, which empties the son root, so the XUpdate
                // block is still at hand afterwards.
                Element sonModifications = document.getRootElement().element(
                        new QName("modifications", new Namespace("xu", "http://www.xmldb.org/xupdate")));
                this.applyModifications(parentDoc, document, url);
                this.runXUpdate(document, sonModifications);
                mergeAttributes(document.getRootElement(), parentDoc.getRootElement());
            }
        }

    }

    /**
     * Copies each parent root attribute the son root lacks, matched by name and namespace. For
     * class both values are kept with the parent's first: parent "a b" and son "c" give "a b c". A
     * son value wins for every other attribute, and extends is never copied.
     */
    private static void mergeAttributes(Element son, Element parent) {
        Iterator<Attribute> it = parent.attributeIterator();

        while (it.hasNext()) {
            Attribute parentAtt = it.next();
            //不合并extends属性
            if (parentAtt.getName().equals("extends")) {
                continue;

            }
            Attribute sonAtt = son.attribute(new QName(parentAtt.getName(), parentAtt.getNamespace()));
            if (sonAtt == null) {
                son.add((Attribute) parentAtt.clone());
            } else if (parentAtt.getName().equals("class")) {
                son.addAttribute("class", parentAtt.getValue() + " " + sonAtt.getValue());
            }
        }

    }

    /**
     * Resolves the window and converts the merged dom4j tree to a W3C DOM document.
     */
    public org.w3c.dom.Document excuteAsW3cDoc(String url) throws Exception {
        DOMWriter writer = new DOMWriter();
        return writer.write(this.execute(url));
    }

    public List getParentPathList() {
        return this.parentPaths;
    }

    /**
     * Resolves a window given as XML text; url, resolved against rootPath, stands for its location
     * when detecting cycles and resolving its extends.
     */
    public org.w3c.dom.Document excuteAsW3cDoc(String url, String xHtmlString) throws Exception {
        DOMWriter writer = new DOMWriter();
        return writer.write(this.includeWindow(url, createReader().read(new StringReader(xHtmlString)), this.rootPath, new Stack<String>()));
    }

    /**
     * Converts the saved static parent to W3C DOM, returning null when the conversion throws a
     * DocumentException.
     */
    public static org.w3c.dom.Document getParentDoc() {
        DOMWriter writer = new DOMWriter();
        try {
            return writer.write(WindowExtendsEngine.parentDocument);
        } catch (DocumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Numbers elements in document order, the element first and then each child subtree, so a root
     * with children A (holding A1) and B gets id_1, id_2, id_3 and id_4 for root, A, A1 and B.
     */
    private static void assignIds(Element element) {
        element.addAttribute("__id", "id_" + idCounter++);
        for (Object child : element.selectNodes("*")) {
            if (child instanceof Element) {
                assignIds((Element) child);
            }
        }
    }

    /**
     * Runs the son's xu:modifications against the merged document; does nothing when there is no
     * such block.
     */
    private void runXUpdate(Document document, Element modifications) throws XBLException {
        if (modifications != null) {
            XUpdate xUpdate = new XUpdate(new Dom4JDocumentUpdater(), NavigatorFactory.getDom4JNavigator());

            try {
                xUpdate.runUpdate(document, modifications);
            } catch (Exception e) {
                throw new XBLException(e.getMessage(), e);
            }
        }
    }

    /**
     * Applies each direct child of the son root, except the xu:modifications block, to the parent
     * tree according to its xui:update-mode, then replaces the son root's children with the parent
     * root's content. Every child must carry update-mode, and every reference must name an element
     * of the parent by idAttribute, or the error is logged and thrown.
     */
    private void applyModifications(Document parentDoc, Document sonDoc, String url) throws XBLException {
        Iterator<Element> nodes = sonDoc.getRootElement().elements().iterator();

        while (nodes.hasNext()) {
            Element node = nodes.next();
            if ("modifications".equals(node.getName()) && "http://www.xmldb.org/xupdate".equals(node
                    .getNamespaceURI())) {
                continue;
            }

            String updateMode = node
                    .attributeValue(new QName("update-mode", new Namespace("xui", "http://www.callavel.com/xui")));
            if (updateMode == null) {
                this.logs.add("[window继承出错]: [" + url + "]子window的子节点必须指定" + "update-mode"
                        + "属性!");
                throw new XBLException("[window继承出错]: [" + url + "]子window的子节点必须指定"
                        + "update-mode" + "属性!");
            }

            // insert moves the son node into the parent element named by xui:parent, searched
            // anywhere in the document, appending it or, with xui:before, putting it ahead of the
            // direct child with that id.
            if ("insert".equalsIgnoreCase(updateMode)) {
                String parentId = node.attributeValue(
                        new QName("parent", new Namespace("xui", "http://www.callavel.com/xui")));
                Element insertParent = parentId != null ? (Element) parentDoc
                        .selectSingleNode("//*[@" + this.idAttribute + "='" + parentId + "']") : null;
                if (insertParent == null) {
                    this.logs.add("[window继承出错]: [" + url + "]" + "父window中不存在" + this.idAttribute
                            + "为" + parentId + "的节点!");
                    throw new XBLException("[window继承出错]: [" + url + "]" + "父window中不存在"
                            + this.idAttribute + "为" + parentId + "的节点!");
                }

                String beforeId = node
                        .attributeValue(new QName("before", new Namespace("xui", "http://www.callavel.com/xui")));
                if (beforeId == null) {
                    // The node must leave the son tree first, since dom4j will not add a node that
                    // still has a parent.
                    node.getParent().remove(node);
                    insertParent.add(node);
                } else {
                    Element beforeElement = (Element) insertParent
                            .selectSingleNode("*[@" + this.idAttribute + "='" + beforeId + "']");
                    if (beforeElement != null) {
                        // indexOf counts all content nodes, text included, so the node lands
                        // directly before beforeElement.
                        int beforeIndex = insertParent.indexOf(beforeElement);
                        node.getParent().remove(node);
                        insertParent.content().add(beforeIndex, node);
                    } else {
                        this.logs.add("[window继承出错]: [" + url + "]" + "父window中, " + parentId + "节点下 "
                                + "不存在" + this.idAttribute + "为" + beforeId + "的节点!");
                        throw new XBLException("[window继承出错]: [" + url + "]" + "父window中, " + parentId
                                + "节点下 " + "不存在" + this.idAttribute + "为" + beforeId + "的节点!");
                    }
                }
                continue;
            }

            // The remaining modes match the son node to a parent element by its own idAttribute,
            // searched anywhere in the parent document. merge, replace and delete are compared
            // ignoring case; the combined modes must match exactly.
            String nodeId = node.attributeValue(new QName(this.idAttribute));
            Element target = nodeId != null ? (Element) parentDoc
                    .selectSingleNode("//*[@" + this.idAttribute + "='" + nodeId + "']") : null;
            if (target == null) {
                this.logs.add("[window继承出错]: [" + url + "]父window中不存在" + this.idAttribute
                        + "为" + nodeId + "的节点!");
                throw new XBLException("[window继承出错]: [" + url + "]父window中不存在"
                        + this.idAttribute + "为" + nodeId + "的节点!");
            }

            if ("merge".equalsIgnoreCase(updateMode)) {
                overwriteAttributes(target, node);
            } else if ("replace".equalsIgnoreCase(updateMode)) {
                // replace drops all of the target's attributes, __id included, and copies the
                // son's.
                this.replaceElement(target, node);
            } else if ("delete".equalsIgnoreCase(updateMode)) {
                // delete removes the target; removeElement refuses the parent root.
                this.removeElement(target);
            } else if ("merge-and-append".equals(updateMode)) {
                // Without xui:index, -1 makes appendContent append at the end.
                int insertIndex = -1;
                String index = node.attributeValue(
                        new QName("index", new Namespace("xui", "http://www.callavel.com/xui")));
                if (index != null) {
                    try {
                        insertIndex = Integer.parseInt(index.trim());
                    } catch (NumberFormatException e) {
                        this.logs.add("子window中的" + "update-mode" + "='merge-and-append'时, "
                                + "index" + "的值必须是一个整数!");
                        throw new XBLException("子window中的" + "update-mode"
                                + "='merge-and-append'时, " + "index" + "的值必须是一个整数!");
                    }
                }

                this.overwriteAttributes(target, node);
                this.appendContent(target, node, insertIndex);
            } else if ("merge-and-delete".equals(updateMode)) {
                this.overwriteAttributes(target, node);
                this.clearChildren(target);
            } else if ("merge-and-replace".equals(updateMode)) {
                this.overwriteAttributes(target, node);
                this.replaceContent(target, node);
            } else if ("replace-and-append".equals(updateMode)) {
                this.replaceElement(target, node);
                this.appendContent(target, node, -1);
            } else if ("replace-and-delete".equals(updateMode)) {
                this.replaceElement(target, node);
                this.clearChildren(target);
            } else {
                // Any other value is rejected; only replace-and-replace falls through to the code
                // below.
                if (!"replace-and-replace".equals(updateMode)) {
                    this.logs.add("[window继承出错]: [" + url + "]" + ", 子window的子节点必须指定的" + "update-mode"
                            + "属性值不支持" + updateMode);
                    throw new XBLException("[window继承出错]: [" + url + "]" + ", 子window的子节点必须指定的"
                            + "update-mode" + "属性值不支持" + updateMode);
                }

                // Unlike the other replacing modes, this keeps the __id assigned by assignIds,
                // since replaceElement wipes all attributes.
                String oldId = target.attributeValue("__id");
                this.replaceElement(target, node);
                if (oldId != null && !oldId.equals("")) {
                    target.addAttribute("__id", oldId);
                }

                this.replaceContent(target, node);
            }
        }

        // The son root loses all its own children, the xu:modifications block included, and
        // receives the modified parent content in their place.
        List<Node> parentContent = parentDoc.getRootElement().content();
        parentDoc.getRootElement().clearContent();
        Element sonRoot = sonDoc.getRootElement();
        sonRoot.clearContent();
        for (Node o : parentContent) {
            if (!(o instanceof Attribute)) {
                sonRoot.add(o);
            }
        }
    }

    public List getLogList() {
        return this.logs;
    }

    /**
     * Copies every son attribute onto parent, matched by name and namespace: existing values are
     * overwritten, missing ones are added as clones, and attributes only the parent has are kept.
     */
    private void overwriteAttributes(Element parent, Element son) {
        Iterator<Attribute> attributes = son.attributeIterator();

        while (attributes.hasNext()) {
            Attribute att = attributes.next();
            Attribute orgAtt = parent.attribute(new QName(att.getName(), att.getNamespace()));
            if (orgAtt != null) {
                orgAtt.setValue(att.getValue());
            } else {
                parent.add((Attribute) att.clone());
            }
        }

    }

    /**
     * Leaves parent with exactly the son's attributes.
     */
    private void replaceElement(Element parent, Element son) {
        parent.attributes().clear();
        this.overwriteAttributes(parent, son);
    }

    private void clearChildren(Element father) {
        father.clearContent();
    }

    /**
     * Clears, then copies the son's content in, so the result holds copies of the son's children
     * only.
     */
    private void replaceContent(Element father, Element son) {
        this.clearChildren(father);
        this.appendContent(father, son, -1);
    }

    /**
     * Clones the son's content so son stays untouched, and inserts the clones at index when it
     * lies before the end of parent's content, otherwise appends them. Content includes text
     * nodes, so with parent content [text, X, text] and index 1 the clones go right before X,
     * while index 5 appends.
     */
    private void appendContent(Element parent, Element son, int index) {
        List<Node> clones = new ArrayList<Node>();
        Iterator<Node> sonContent = son.nodeIterator();

        while (sonContent.hasNext()) {
            Node child = sonContent.next();
            if (!(child instanceof Attribute)) {
                clones.add((Node) child.clone());
            }
        }

        List<Node> parentContent = parent.content();
        if (index != -1 && index < parentContent.size()) {
            parentContent.addAll(index, clones);
        } else {
            parentContent.addAll(clones);
        }

    }

    /**
     * A null target is ignored; an element without a parent element, the root, cannot be removed.
     */
    private void removeElement(Element son) throws XBLException {
        if (son != null) {
            Element father = son.getParent();
            if (father == null) {
                throw new XBLException("子类中不能删除父类的根节点!");
            }

            father.remove(son);
        }

    }

    /**
     * Prints rootUrl and then the root segment of a sample window path; the path after the root
     * prefix starts with UI, so UI is printed.
     */
    public static void main(String[] args) throws IOException, XBLException {
        String rootUrl = (new File("E:/x5runtime/v5.0.0.1526_20100904141734/runtime/UIServer/WEB-INF/resources")).toURL()
                .toString();
        System.out.println(rootUrl);
        String windowUrl = "/UI/DEMO/common/process/flow/new_w.w";
        WindowExtendsEngine engine = new WindowExtendsEngine(rootUrl);
        System.out.println(engine.extractRootSegment(rootUrl + windowUrl));
    }

}
