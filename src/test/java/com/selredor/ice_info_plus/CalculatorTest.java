/*
 * Feeds key sequences to Calculator.onButton without any screen and reads back the formula, result
 * and memory it keeps in Ice_info_plus_V1, checking operator precedence, refused keys, and memory
 * together with delete.
 */
package com.selredor.ice_info_plus;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Presses the ids in the given order and returns the preferences the calculator writes to.
     */
    private SharedPreferences press(int... ids) {
        for (int id : ids) Calculator.onButton(context, id);
        return context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
    }

    @Test
    public void keysBuildFormulaAndResult() {
        SharedPreferences prefs = press(R.id.calc_digit_9, R.id.button_calc_subtract, R.id.calc_digit_2,
                R.id.button_calc_multiply, R.id.calc_digit_3, R.id.button_calc_divide, R.id.calc_digit_4,
                R.id.button_calc_add, R.id.calc_digit_1, R.id.button_calc_dot, R.id.calc_digit_2, R.id.calc_digit_5,
                R.id.button_calc_equal);
        // Multiplication and division bind first: 2*3/4 = 1.5, and 9-1.5+1.25 = 8.75.
        assertEquals("9-2*3/4+1.25", prefs.getString("Calc_formelKey", null));
        assertEquals("8.75", prefs.getString("Calc_resultKey", null));
    }

    @Test
    public void keysTheRulesRefuseLeaveTheFormulaAsItWas() {
        // Refused keys leave no trace: the leading *, / and dot, the dot right after the minus,
        // the second dot in 5.5, and the * and dot after +. This gives -5.5+2 = -3.5.
        SharedPreferences prefs = press(R.id.button_calc_multiply, R.id.button_calc_divide, R.id.button_calc_dot,
                R.id.button_calc_subtract, R.id.button_calc_dot, R.id.calc_digit_5, R.id.button_calc_dot,
                R.id.calc_digit_5, R.id.button_calc_dot, R.id.button_calc_add, R.id.button_calc_multiply,
                R.id.button_calc_dot, R.id.calc_digit_2, R.id.button_calc_equal);
        assertEquals("-5.5+2", prefs.getString("Calc_formelKey", null));
        assertEquals("-3.5", prefs.getString("Calc_resultKey", null));
    }

    @Test
    public void deleteClearAndMemory() {
        SharedPreferences prefs = press(R.id.calc_digit_8, R.id.button_calc_divide, R.id.calc_digit_3,
                R.id.button_calc_mset, R.id.button_calc_clear, R.id.button_calc_mread, R.id.button_calc_delete);
        // 8/3 is stored in memory as 2.666667; clear empties the formula, memory read puts
        // 2.666667 back, and delete drops its last digit, leaving 2.66666 as both formula and
        // result.
        assertEquals("2.66666", prefs.getString("Calc_formelKey", null));
        assertEquals("2.66666", prefs.getString("Calc_resultKey", null));
        assertEquals("2.666667", prefs.getString("Calc_memoryKey", null));
    }
}
