/*
 * Runs a button-driven calculator whose whole state lives in shared preferences rather than in
 * objects. onButton loads the formula, result and memory strings, applies one button's effect, and
 * writes all three back. Typing buttons go through appendKey, which maps the button to a character
 * and lets canAppend decide whether it fits the formula. When "Calc_dyn_resultKey" is on (default
 * true), each accepted edit recomputes the result at once. calculate hands the formula to
 * ExpressionParser and formats the double. The static fields are reloaded at the start of each
 * onButton call, so the private helpers rely on running inside that call.
 */
package com.selredor.ice_info_plus;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public final class Calculator {
    /**
     * Static and shared by every method; prefs and editor are replaced on each onButton call
     * before any helper reads them.
     */
    protected static SharedPreferences prefs;
    protected static  SharedPreferences.Editor editor;
    protected static  String formula;
    protected static String result;
    protected static String memory;


    public static void onButton(Context context, int buttonId) {
        prefs = context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // Empty defaults mean a first run starts with no formula, no result and nothing in memory.
        formula = prefs.getString("Calc_formelKey","");
        result = prefs.getString("Calc_resultKey","");
        memory = prefs.getString("Calc_memoryKey","");

        switch (buttonId) {
            case R.id.button_calc_equal:
                // On an empty formula calculate leaves the previous result untouched.
                calculate();
                break;
            case R.id.button_calc_clear:
                formula = "";
                result = "";
                break;
            case R.id.button_calc_delete:
                // The guard keeps substring(0, -1) from throwing when the formula is already
                // empty.
                if (formula.length() > 0) {
                    formula = formula.substring(0, formula.length() - 1);
                }
                // If characters remain, the result follows the shorter formula only when live
                // results are on, e.g. "12+3" becomes "12+" and then evaluates to 12. Once the
                // formula is empty the result is cleared instead.
                if (formula.length() > 0) {
                    if (Calculator.prefs.getBoolean("Calc_dyn_resultKey", true)) {
                        calculate();
                    }
                    break;
                }
                result = "";
                break;
            case R.id.button_calc_mread:
                // Memory text is appended only where a number may start: at the beginning or
                // after an operator.
                if (formula.isEmpty() || "+-*/".indexOf(formula.charAt(formula.length() - 1)) >= 0) {
                    formula = formula + memory;
                    if (Calculator.prefs.getBoolean("Calc_dyn_resultKey", true)) {
                        calculate();
                    }
                }
                break;
            case R.id.button_calc_mset:
                // Copies the current result text, possibly empty, into memory; mread later appends
                // that text verbatim.
                memory = result;
                break;
            default:
                appendKey(buttonId);
                break;
        }

        // All three values are written back on every press, even when a button changed nothing;
        // apply updates the in-memory preferences at once and stores them to disk asynchronously.
        editor.putString("Calc_formelKey",formula);
        editor.putString("Calc_resultKey",result);
        editor.putString("Calc_memoryKey",memory);
        editor.apply();
    }

    private static void appendKey(int buttonId) {
        char keyChar;
        switch (buttonId) {
            case R.id.calc_digit_1: keyChar = '1'; break;
            case R.id.calc_digit_2: keyChar = '2'; break;
            case R.id.calc_digit_3: keyChar = '3'; break;
            case R.id.calc_digit_4: keyChar = '4'; break;
            case R.id.calc_digit_5: keyChar = '5'; break;
            case R.id.calc_digit_6: keyChar = '6'; break;
            case R.id.calc_digit_7: keyChar = '7'; break;
            case R.id.calc_digit_8: keyChar = '8'; break;
            case R.id.calc_digit_9: keyChar = '9'; break;
            case R.id.button_calc_dot: keyChar = '.'; break;
            case R.id.button_calc_add: keyChar = '+'; break;
            case R.id.button_calc_subtract: keyChar = '-'; break;
            case R.id.button_calc_multiply: keyChar = '*'; break;
            case R.id.button_calc_divide: keyChar = '/'; break;
            // every other button enters 0
            default: keyChar = '0'; break;
        }
        // A refused key leaves both formula and result unchanged, so an invalid press is silently
        // ignored.
        if (canAppend(keyChar)) {
            formula = formula + keyChar;
            if (Calculator.prefs.getBoolean("Calc_dyn_resultKey", true)) {
                calculate();
            }
        }
    }

    /**
     * A trailing operator adds a zero operand in the parser, so "12+" shows 12 while typing.
     */
    private static void calculate() {
        if (!formula.isEmpty()) {
            double value = new ExpressionParser(formula).parse();
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            decimalFormat.setMinimumFractionDigits(0);
            // At most six decimals with the US dot and no grouping, so 2/3 shows "0.666667", 4/2
            // shows "2" and 12345 stays "12345".
            decimalFormat.setMaximumFractionDigits(6);
            decimalFormat.setGroupingUsed(false);
            result = decimalFormat.format(value);
        }
    }

    /**
     * Decides from the character and the formula's last characters whether a key keeps the formula
     * well formed for ExpressionParser.
     */
    private static boolean canAppend(char c) {
        // Ziffern sind immer erlaubt
        if (Character.isDigit(c)) return true;

        switch (c) {
            case '+':
            // The fall-through means "5" then '-' is accepted, but "5+" then '-' is refused, so a
            // sign can only lead the whole formula.
            case '-':
                // Vorzeichen am Anfang erlaubt, sonst wie * und /
                if (formula.isEmpty()) return true;
                // fall through

            case '*':
            case '/':
                // Bindeoperatoren nur, wenn vorher eine Ziffer steht
                if (!formula.isEmpty() && Character.isDigit(formula.charAt(formula.length() - 1))) return true;
                // This keeps at most one operator in a row, e.g. "5*" followed by '/' is refused.
                return false;

            case '.':
                // Komma nur direkt nach einer Ziffer
                if (formula.isEmpty() || !Character.isDigit(formula.charAt(formula.length() - 1))) return false;
                // Komma nur, wenn in der aktuellen Zahl noch keins steht
                // Wir suchen rueckwaerts ueber die Ziffern der aktuellen Zahl
                int i = formula.length() - 1;
                // Example: for "3.14" the scan steps back over "14" and stops on '.', so a second
                // dot is refused. For "3.1+2" it stops on '+', so "3.1+2." is allowed.
                while (i >= 0 && Character.isDigit(formula.charAt(i))) {
                    i--;
                }
                // Wenn an "i" ein "." steht → Komma existiert schon → nicht erlaubt
                if (i >= 0 && formula.charAt(i) == '.') return false;
                return true;

            default:
                return false;
        }
    }
}
