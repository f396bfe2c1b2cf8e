package device.util;

/**
 * Holds one battery voltage reading and converts it to a percentage.
 */
public class BatteryLevel {

    private float voltage;  // voltage of the battery

    BatteryLevel(float voltage, long timestamp) {
        this.voltage = voltage;
    }

    // 3.00V and above ->  100%
    // 2.90V to 3.00V  ->  42% to 100%
    // 2.74V to 2.90V  ->  18% to 42%
    // 2.44V to 2.74V  ->   6% to 18%
    // 2.10V to 2.44V  ->   0% to 6%
    // under 2.1V      ->   0%
    private static Integer toPercent(float voltage) {
        // Truncates toward zero: 2.9999 V becomes 2999 mV.
        int mv = (int) (voltage * 1000.0f);
        if (mv >= 3000) return 100;
        // Linear inside each band with integer division: 2950 mV gives 50*58/100+42 = 71%.
        if (mv >= 2900) return (mv - 2900) * 58 / 100 + 42;
        if (mv >= 2740) return (mv - 2740) * 24 / 160 + 18;
        if (mv >= 2440) return (mv - 2440) * 12 / 300 + 6;
        if (mv >= 2100) return (mv - 2100) * 6 / 340;
        return 0;
    }

    public int getPercent() {
        return toPercent(voltage);
    }

    public float getVoltage() {
        return voltage;
    }

}
