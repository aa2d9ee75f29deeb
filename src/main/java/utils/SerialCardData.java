package utils;

import com.veltaZo.AndroidSDK.ePNCardData;

/**
 * The card data that a Transaction carries: ePNCardData under the name the front end uses.
 */
public class SerialCardData extends ePNCardData {
}
