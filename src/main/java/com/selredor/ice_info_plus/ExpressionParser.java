/*
 * Evaluates a formula of decimal numbers, unary signs and the four operators by recursive descent.
 * parse reads the first character, then parseExpression, parseTerm and parseFactor all consume the
 * text through one shared cursor (pos and currentChar). Because parseExpression builds on terms, *
 * and / bind tighter than + and -, and each level folds left to right. For "2+3*4" the first term
 * is 2 and the second is 3*4 = 12, giving 14. A character no level accepts ends the parse, and the
 * value reached so far is returned.
 */
package com.selredor.ice_info_plus;

public class ExpressionParser {
    private String text;
    /**
     * pos starts at -1 so the first nextChar lands on index 0. currentChar is an int so -1 can
     * mark the end of the text without clashing with any char.
     */
    private int pos = -1, currentChar;

    public ExpressionParser(String text) { this.text = text; }

    private void nextChar() {
        pos++;
        currentChar = (pos < text.length()) ? text.charAt(pos) : -1;
    }

    private boolean accept(int charToAccept) {
        if (currentChar == charToAccept) {
            nextChar();
            return true;
        }
        return false;
    }

    /**
     * The cursor is never reset, so each instance is meant for a single parse call.
     */
    public double parse() {
        nextChar();
        return parseExpression();
    }

    // Grammatik: Ausdruck = Term { ( + | - ) Term }
    private double parseExpression() {
        double x = parseTerm();
        while (true) {
            if      (accept('+')) x += parseTerm();
            else if (accept('-')) x -= parseTerm();
            else return x;
        }
    }

    // Grammatik: Term = Faktor { ( * | / ) Faktor }
    private double parseTerm() {
        double x = parseFactor();
        while (true) {
            if      (accept('*')) x *= parseFactor();
            else if (accept('/')) x /= parseFactor();
            else return x;
        }
    }

    // Grammatik: Faktor = Zahl | +Faktor | -Faktor
    private double parseFactor() {
        // Signs recurse, so "--3" yields 3 and "+-3" yields -3.
        if (accept('+')) return parseFactor();
        if (accept('-')) return -parseFactor();

        // With no digit or dot at the cursor (end of text or an operator), nothing is consumed and
        // the operand counts as 0; "7*" gives 0 and "7-" gives 7.
        double x = 0;
        int startPos = this.pos;
        if (Character.isDigit(currentChar) || currentChar == '.') {
            while (Character.isDigit(currentChar) || currentChar == '.') nextChar();
            // Double.parseDouble throws NumberFormatException on a run like "1.2.3"; Calculator's
            // canAppend keeps typed numbers to one dot.
            x = Double.parseDouble(text.substring(startPos, this.pos));
        }

        return x;
    }
}
