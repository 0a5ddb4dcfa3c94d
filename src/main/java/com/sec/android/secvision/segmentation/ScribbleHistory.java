/*
 * Holds scribble paths in drawing order with undo and redo: undo moves the last path onto a redo
 * stack, redo moves it back, and any new add clears the redo stack so undone paths cannot return
 * after fresh drawing. canUndo requires more than one entry, so the first path is never offered
 * for undo.
 */
package com.sec.android.secvision.segmentation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Stack;

public class ScribbleHistory extends ArrayList<ScribblePath> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Stack<ScribblePath> redoStack = new Stack<ScribblePath>();

    public boolean canUndo() {
        return size() > 1;
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public void undo() {
        // On an empty list popLast gives null and null is pushed, so check canUndo first.
        ScribblePath path = popLast();
        redoStack.push(path);
    }

    public void redo() {
        // Stack.pop throws EmptyStackException when empty, so check canRedo first.
        ScribblePath path = redoStack.pop();
        // super.add bypasses the override below, keeping the rest of the redo stack.
        super.add(path);
    }

    public ScribblePath getLast() {
        int lastIdx = size() - 1;
        if (lastIdx < 0) {
            return null;
        }
        return get(lastIdx);
    }

    public void removeLast() {
        int lastIdx = size() - 1;
        if (lastIdx >= 0) {
            remove(lastIdx);
        }
    }

    public ScribblePath popLast() {
        ScribblePath path = getLast();
        removeLast();
        return path;
    }

    /**
     * Always returns true; the cleared redo stack ends any redo chain.
     */
    public boolean add(ScribblePath object) {
        super.add(object);
        redoStack.clear();
        return true;
    }

    public String dump() {
        StringBuffer buf = new StringBuffer();
        buf.append("history size: " + this.size());
        buf.append(", ");
        buf.append("redo stack size: " + redoStack.size());
        return buf.toString();
    }
}
