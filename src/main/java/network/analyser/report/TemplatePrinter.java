package network.analyser.report;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes a file from a text template.
 * ${name} is replaced by the value of the printer's public method name() or of its public field name.
 * ${FOR_X} body ${END} is a loop section: the printer calls its public method FOR_X(), and each
 * printTemplate() call that method makes writes the body once. Sections may nest.
 */
public class TemplatePrinter {

    private static final Pattern MARKER = Pattern.compile("\\$\\{(\\w+)\\}");

    // a template part: plain text, a value marker or a loop section with its body
    private static class Part {
        String text;
        String name;
        ArrayList<Part> body;
    }

    private PrintWriter out;
    private ArrayList<Part> template;
    private ArrayList<Part> current;

    public TemplatePrinter(String htmlFilePath) throws IOException {
        out = new PrintWriter(Files.newBufferedWriter(Paths.get(htmlFilePath)));
    }

    public void readTemplate(Class<?> c, String name) throws IOException {
        String text;
        try (InputStream in = c.getResourceAsStream(name)) {
            if (in == null) throw new FileNotFoundException(name);
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Deque<ArrayList<Part>> outer = new ArrayDeque<ArrayList<Part>>();
        ArrayList<Part> parts = new ArrayList<Part>();
        template = parts;
        Matcher m = MARKER.matcher(text);
        int last = 0;
        while (m.find()) {
            addText(parts, text.substring(last, m.start()));
            last = m.end();
            if (m.group(1).equals("END")) {
                parts = outer.pop();
                continue;
            }
            Part p = new Part();
            p.name = m.group(1);
            parts.add(p);
            if (p.name.startsWith("FOR_")) {
                p.body = new ArrayList<Part>();
                outer.push(parts);
                parts = p.body;
            }
        }
        addText(parts, text.substring(last));
    }

    private void addText(ArrayList<Part> parts, String text) {
        Part p = new Part();
        p.text = text;
        parts.add(p);
    }

    // writes the whole template, or the body of the loop section being printed
    public void printTemplate() {
        for (Part p : current == null ? template : current) {
            if (p.text != null) {
                out.print(p.text);
            } else if (p.body != null) {
                ArrayList<Part> enclosing = current;
                current = p.body;
                value(p.name);
                current = enclosing;
            } else {
                out.print(value(p.name));
            }
        }
    }

    private Object value(String name) {
        try {
            try {
                return getClass().getMethod(name).invoke(this);
            } catch (NoSuchMethodException e) {
                return getClass().getField(name).get(this);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("Unknown template marker: " + name);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Template marker " + name + " failed", e.getCause());
        }
    }

    public void close() {
        out.close();
    }
}
