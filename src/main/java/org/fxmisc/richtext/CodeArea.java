/*
 * Sets up a StyleClassedTextArea for code: each constructor passes false to the superclass, adds
 * the code-area style class and bundled stylesheet, and styles inserted text with the initial
 * style.
 */
package org.fxmisc.richtext;

import java.util.Collection;

import org.fxmisc.richtext.model.EditableStyledDocument;
import org.fxmisc.richtext.model.StyledText;

/**
 * Text area styled for code with the "code-area" style class and stylesheet.
 */
public class CodeArea extends StyleClassedTextArea {

    public CodeArea(EditableStyledDocument<Collection<String>, StyledText<Collection<String>>, Collection<String>> document) {
        super( document, false);
        getStyleClass().add("code-area");
        getStylesheets().add(CodeArea.class.getResource("code-area.css").toExternalForm());
        setUseInitialStyleForInsertion(true);
    }

    public CodeArea() {
        super(false);
        getStyleClass().add("code-area");
        getStylesheets().add(CodeArea.class.getResource("code-area.css").toExternalForm());
        setUseInitialStyleForInsertion(true);
    }

    /**
     * Clearing and marking undo history after appendText keeps the initial text from being
     * undoable, and the caret is moved back to the start.
     */
    public CodeArea(String text) {
        this();
        appendText(text);
        getUndoManager().forgetHistory();
        getUndoManager().mark();
        selectRange(0, 0);
    }
}
