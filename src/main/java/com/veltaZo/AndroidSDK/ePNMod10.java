package com.veltaZo.AndroidSDK;

/**
 * The mod 10 (Luhn) check of a card number.
 */
public class ePNMod10 {

    /** False for null, empty or anything but digits. */
    public static boolean validate(String number) {
        if (number == null || number.length() == 0) return false;
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            char c = number.charAt(i);
            if (c < '0' || c > '9') return false;
            int d = c - '0';
            if (doubled) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
