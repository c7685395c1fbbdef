// Stand-in for com.google.firebase.ml.vision.text.FirebaseVisionText of Firebase ML Kit
// (com.google.firebase:firebase-ml-vision), which is not served: Tesseract's text split into blocks
// (paragraphs, separated by blank lines), lines and elements (words).
package com.google.firebase.ml.vision.text;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionText {
    private final List<TextBlock> textBlocks = new ArrayList<>();

    /**
     * Blocks come only from splitting the text at blank lines, and lines only at newlines; ML Kit
     * groups them by their place in the image and also offers getText and bounding boxes, which
     * this stub lacks.
     */
    FirebaseVisionText(String text) {
        for (String block : text.trim().split("\\n\\s*\\n")) {
            if (!block.trim().isEmpty()) {
                textBlocks.add(new TextBlock(block));
            }
        }
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {
        private final List<Line> lines = new ArrayList<>();

        TextBlock(String text) {
            for (String line : text.split("\\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(new Line(line));
                }
            }
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final List<Element> elements = new ArrayList<>();

        Line(String text) {
            for (String word : text.trim().split("\\s+")) {
                elements.add(new Element(word));
            }
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element {
        private final String text;

        Element(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
