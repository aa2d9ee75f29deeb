package com.veltaZo.AndroidSDK;

public class Utils {
    private static final String tag = "ePNAndroidSDK";
    public static String convertStringToHex(String encodeText) {

        // Reads the text two hex digits at a time; a trailing odd digit is ignored
        StringBuilder text = new StringBuilder();
        StringBuilder decText = new StringBuilder();
        // Stops at length-1, so "414" yields just "A"; a non-hex pair throws
        // NumberFormatException.
        for (int i = 0; i < encodeText.length()-1; i = i + 2) {
            int decValue = Integer.parseInt(encodeText.substring(i, i+2),16);
            text.append((char)decValue);
            decText.append(decValue);
        }
        // Decimals are joined with no separator, so "4142" prints 6566.
        System.out.println("Decimal : " + decText.toString());
        return text.toString();
    }

    /**
     * Takes in a hex string and converts it to a regular string
     * @param hex hex digits, spaces allowed
     * @return the decoded, trimmed string
     */
    public static String fromHexString(String hex) {
        StringBuffer rawValue = new StringBuffer();
        hex = hex.replace(" ", "");
        for (int i = 0; i < hex.length(); i+=2) {
            // Assumes an even digit count once spaces are removed; e.g. "41 42" gives "AB".
            String str = hex.substring(i, i+2);
            int ord = Integer.parseInt(str, 16);
            char chr = (char) ord;
            rawValue.append(chr);
        }
        return rawValue.toString().trim();
    }
}
