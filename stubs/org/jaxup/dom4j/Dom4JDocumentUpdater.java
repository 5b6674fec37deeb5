// Stand-in for jaxup, which no registry serves: makes XUpdate's changes in a dom4j tree.
package org.jaxup.dom4j;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

public class Dom4JDocumentUpdater {

    public void insertBefore(Node target, List<Node> content) {
        this.insert(target, content, 0);
    }

    public void insertAfter(Node target, List<Node> content) {
        this.insert(target, content, 1);
    }

    private void insert(Node target, List<Node> content, int offset) {
        Branch parent = target.getParent() != null ? target.getParent() : target.getDocument();
        parent.content().addAll(parent.indexOf(target) + offset, content);
    }

    /**
     * Attributes in the content are set on the element; other nodes go before its child node at
     * the 1-based position, or last when position is 0 or past its children.
     */
    public void append(Branch target, List<Node> content, int position) {
        List<Node> children = target.selectNodes("node()");
        for (Node node : content) {
            if (node instanceof Attribute) {
                ((Element) target).add((Attribute) node);
            } else if (position > 0 && position <= children.size()) {
                target.content().add(target.indexOf(children.get(position - 1)), node);
            } else {
                target.add(node);
            }
        }
    }

    /**
     * An element's content becomes the given content; an attribute's or text's value the text.
     */
    public void update(Node target, List<Node> content, String text) {
        if (target instanceof Element) {
            Element element = (Element) target;
            element.clearContent();
            this.append(element, content, 0);
        } else if (target instanceof Attribute) {
            ((Attribute) target).setValue(text);
        } else {
            target.setText(text);
        }
    }

    public void remove(Node target) {
        target.detach();
    }

    public void rename(Node target, QName name) {
        if (target instanceof Element) {
            ((Element) target).setQName(name);
        } else if (target instanceof Attribute) {
            Element owner = target.getParent();
            owner.remove((Attribute) target);
            owner.addAttribute(name, target.getText());
        }
    }
}
