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

    private SharedPreferences press(int... ids) {
        for (int id : ids) Calculator.onButton(context, id);
        return context.getSharedPreferences("Ice_info_plus_V1", Context.MODE_PRIVATE);
    }

    @Test
    public void keysBuildFormulaAndResult() {
        SharedPreferences prefs = press(R.id.calc_digit_2, R.id.button_calc_add, R.id.calc_digit_3,
                R.id.button_calc_multiply, R.id.calc_digit_4, R.id.button_calc_equal);
        assertEquals("2+3*4", prefs.getString("Calc_formelKey", null));
        assertEquals("14", prefs.getString("Calc_resultKey", null));
    }
}
