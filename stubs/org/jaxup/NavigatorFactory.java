// Stand-in for jaxup, which no registry serves: only the members WindowExtendsEngine calls.
package org.jaxup;

import org.jaxen.Navigator;
import org.jaxen.dom4j.DocumentNavigator;

public class NavigatorFactory {

    /**
     * Jaxen's own navigator over dom4j trees.
     */
    public static Navigator getDom4JNavigator() {
        return DocumentNavigator.getInstance();
    }
}
