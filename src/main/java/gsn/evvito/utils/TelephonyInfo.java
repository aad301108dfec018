package gsn.evvito.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Readiness of the device's two SIM slots.
 */
public class TelephonyInfo {
    private final TelephonyManager telephonyManager;

    private TelephonyInfo(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Nothing is cached: each call builds a new instance from the given context.
     */
    public static TelephonyInfo getInstance(Context context) {
        return new TelephonyInfo(context);
    }

    public boolean isSIM1Ready() {
        // Before Android 8.0 the call takes no slot, so only the default SIM is read, and it
        // counts as SIM 1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
        }
        // Slot indexes start at 0, so slot 0 is SIM 1.
        return telephonyManager.getSimState(0) == TelephonyManager.SIM_STATE_READY;
    }

    /** Below Android 8.0 only the device's one SIM state can be read, so SIM 2 counts as not ready. */
    public boolean isSIM2Ready() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && telephonyManager.getSimState(1) == TelephonyManager.SIM_STATE_READY;
    }
}
