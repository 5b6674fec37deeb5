// Stand-in for jaxup, which no registry serves: runs XUpdate (XML:DB working draft) instructions,
// selecting nodes through jaxen and changing them through the updater.
package org.jaxup.xupdate;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;
import org.jaxen.Navigator;
import org.jaxup.dom4j.Dom4JDocumentUpdater;

public class XUpdate {
    public static final String NAMESPACE = "http://www.xmldb.org/xupdate";

    private final Dom4JDocumentUpdater updater;
    private final Navigator navigator;

    public XUpdate(Dom4JDocumentUpdater updater, Navigator navigator) {
        this.updater = updater;
        this.navigator = navigator;
    }

    /**
     * Runs the instructions in document order, each on every node its select picks.
     */
    public void runUpdate(Document document, Element modifications) throws JaxenException {
        for (Element instruction : modifications.elements()) {
            String name = instruction.getName();
            if (!NAMESPACE.equals(instruction.getNamespaceURI())
                    || !name.matches("insert-before|insert-after|append|update|remove|rename")) {
                throw new IllegalArgumentException("Unknown XUpdate instruction: " + instruction.getQualifiedName());
            }
            List<Node> content = this.buildContent(document, instruction);
            for (Object target : this.xpath(instruction.attributeValue("select"), instruction).selectNodes(document)) {
                Node node = (Node) target;
                if ("insert-before".equals(name)) {
                    this.updater.insertBefore(node, copy(content));
                } else if ("insert-after".equals(name)) {
                    this.updater.insertAfter(node, copy(content));
                } else if ("append".equals(name)) {
                    String child = instruction.attributeValue("child");
                    int position = child == null ? 0
                            : this.xpath(child, instruction).numberValueOf(node).intValue();
                    this.updater.append((Branch) node, copy(content), position);
                } else if ("update".equals(name)) {
                    this.updater.update(node, copy(content), instruction.getText());
                } else if ("remove".equals(name)) {
                    this.updater.remove(node);
                } else {
                    this.updater.rename(node, qName(instruction.getTextTrim(), null, instruction));
                }
            }
        }
    }

    /**
     * An XPath whose prefixes are those in scope on the instruction element.
     */
    private BaseXPath xpath(String expression, Element scope) throws JaxenException {
        BaseXPath xpath = new BaseXPath(expression, this.navigator);
        xpath.setNamespaceContext(prefix -> {
            Namespace ns = scope.getNamespaceForPrefix(prefix);
            return ns != null ? ns.getURI() : null;
        });
        return xpath;
    }

    private List<Node> buildContent(Document document, Element parent) throws JaxenException {
        List<Node> result = new ArrayList<Node>();
        for (Node node : parent.content()) {
            if (node instanceof Element && NAMESPACE.equals(((Element) node).getNamespaceURI())) {
                Element item = (Element) node;
                String name = item.attributeValue("name");
                String kind = item.getName();
                if ("element".equals(kind)) {
                    Element element = DocumentHelper.createElement(qName(name, item.attributeValue("namespace"), item));
                    this.updater.append(element, this.buildContent(document, item), 0);
                    result.add(element);
                } else if ("attribute".equals(kind)) {
                    result.add(DocumentHelper.createAttribute(null, qName(name, item.attributeValue("namespace"), item), item.getText()));
                } else if ("text".equals(kind)) {
                    result.add(DocumentHelper.createText(item.getText()));
                } else if ("comment".equals(kind)) {
                    result.add(DocumentHelper.createComment(item.getText()));
                } else if ("processing-instruction".equals(kind)) {
                    result.add(DocumentHelper.createProcessingInstruction(name, item.getTextTrim()));
                } else if ("value-of".equals(kind)) {
                    for (Object value : this.xpath(item.attributeValue("select"), item).selectNodes(document)) {
                        result.add(value instanceof Node ? (Node) ((Node) value).clone()
                                : DocumentHelper.createText(String.valueOf(value)));
                    }
                } else {
                    throw new IllegalArgumentException("Unknown XUpdate instruction: " + item.getQualifiedName());
                }
            } else if (!(node instanceof Namespace) && !(node.getNodeType() == Node.TEXT_NODE
                    && node.getText().trim().isEmpty())) {
                result.add((Node) node.clone());
            }
        }
        return result;
    }

    /**
     * A prefixed name takes the given namespace, or else the one its prefix has on the scope.
     */
    private static QName qName(String name, String uri, Element scope) {
        int colon = name.indexOf(':');
        if (colon < 0) {
            return uri == null ? QName.get(name) : QName.get(name, uri);
        }
        String prefix = name.substring(0, colon);
        Namespace ns = scope.getNamespaceForPrefix(prefix);
        return QName.get(name.substring(colon + 1), prefix, uri != null ? uri : ns != null ? ns.getURI() : "");
    }

    private static List<Node> copy(List<Node> content) {
        List<Node> result = new ArrayList<Node>();
        for (Node node : content) {
            result.add((Node) node.clone());
        }
        return result;
    }
}
