/*
 * Serves as a ConfigLoader.Handler for a syntax-only pass. The loader still gets numbers, pairs,
 * maps and lists to build with. Each set, append, variable, include and add callback does nothing,
 * and references resolve to null or "". A file therefore runs through the grammar without any
 * value being stored.
 */
package zero.core.config;

import antlr.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handler for a syntax check: accepts every statement and stores nothing.
 */
class ParseHandler implements ConfigLoader.Handler {

    public Object getReference(Token ref) {
        return null;
    }

    public String getReferenceValue(Token ref) {
        return "";
    }

    public void gcSet(Token token, String path, Object value) {
    }

    public void gcAppend(Token token, String path, Object value) {
    }

    public void variableSet(Token nameToken, Object value) {
    }

    public void includeFile(Token fileToken, Object includeVariables) {
    }

    public Number number(Token numberToken) {
        // Every number token becomes a Double, including integer literals.
        return Double.valueOf(numberToken.getText());
    }

    public Object[] newPair(Object key, Object value) {
        return new Object[]{key, value};
    }

    /**
     * Maps and lists are created but never filled, because mapPut and listAdd ignore their
     * arguments.
     */
    public Map<Object, Object> newMap() {
        return new HashMap<Object, Object>();
    }

    public void mapPut(Map<Object, Object> map, Object[] pair) {
    }

    public List<Object> newList() {
        return new ArrayList<Object>();
    }

    public void listAdd(List<Object> list, Object value) {
    }
}
