/*
 * Builds a file: URL for the examples folder as the engine's root, then resolves /UI/demo/order.w
 * through its extends chain. It prints the merged XML and how many files that chain spans.
 */
import com.callavel.ui.WindowExtendsEngine;

import java.io.File;

import org.dom4j.Document;

/**
 * Resolves examples/UI/demo/order.w, which extends examples/UI/base.w, and prints the result.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String root = new File("examples").toURI().toURL().toString();
        WindowExtendsEngine engine = new WindowExtendsEngine(root);
        Document window = engine.execute("/UI/demo/order.w");
        System.out.println(window.asXML());
        System.out.println("extend level: " + engine.getExtendLevel());
    }
}
