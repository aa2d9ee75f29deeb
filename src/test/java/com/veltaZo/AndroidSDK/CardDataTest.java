package com.veltaZo.AndroidSDK;

import static org.junit.Assert.*;

import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import utils.SerialCardData;

@RunWith(RobolectricTestRunner.class)
public class CardDataTest {
    static final String T1 = "B4111111111111111^DOE/JOHN^30121010000", T2 = "4111111111111111=30121010000";
    static final String READ = "%" + T1 + "?|;" + T2 + "?|4111111111111111|12/30|JOHN DOE|Visa|";

    static String describe(ePNCardData card) {
        return card.getTrack1() + "|" + card.getTrack2() + "|" + card.getPan() + "|" + card.getExpDate() + "|"
                + card.getName() + "|" + card.getCardType() + "|" + card.isCardGood();
    }

    static ePNCardData reader(String buffer) {
        return new ePNCardData(new ePNSerialMessage(buffer));
    }

    static boolean expiredAfter(ePNCardData card, int months) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MONTH, months);
        card.SetExpire(String.format("%02d", date.get(Calendar.MONTH) + 1), "" + date.get(Calendar.YEAR));
        return card.isExpired();
    }

    @Test
    public void readerBufferGivesTracksAndCard() {
        String body = "4567" + T1 + "\u001c" + T2;
        assertEquals(READ + "true", describe(reader("ab\u0002123" + "0" + body)));
        assertEquals("|||||Unknown|false", describe(reader("ab\u0002123" + "1" + body)));
        assertEquals("|||||Unknown|false", describe(reader("ab_123" + "0" + body)));
        assertEquals("|;" + T2 + "?|4111111111111111|12/30||Visa|true", describe(reader("ab\u00021230" + "4567\u001c" + T2)));
        assertEquals("|||||Unknown|false", describe(reader("ab\u00021230" + "4567")));
    }

    @Test
    public void setTrackReadsSentinelBareAndMaskedTracks() {
        SerialCardData card = new SerialCardData();
        card.SetTrack("%" + T1 + "?;" + T2 + "?");
        assertEquals(READ + "true", describe(card));
        card.SetTrack("B5555555555554444^SMITH/ANN^2911");
        assertEquals("%B5555555555554444^SMITH/ANN^2911?|;" + T2 + "?|5555555555554444|11/29|ANN SMITH|Mastercard|true",
                describe(card));
        card = new SerialCardData();
        card.SetTrack("%" + T1 + "?;x?");
        assertEquals("%" + T1 + "?||4111111111111111|12/30|JOHN DOE|Visa|true", describe(card));
        card = new SerialCardData();
        card.SetTrack("378282246310005=28051010000");
        assertEquals("|;378282246310005=28051010000?|378282246310005|05/28||AMEX|true", describe(card));
        card = new SerialCardData();
        card.SetTrack("%B4111********1111^DOE/JOHN^3012?;4111********1111=3012?");
        assertEquals("%B4111000200001111^DOE/JOHN^3012?|;4111000200001111=3012?|4111000200001111|12/30|JOHN DOE|Visa|true",
                describe(card));
    }

    @Test
    public void keyedEntry() {
        SerialCardData card = new SerialCardData();
        card.SetPan("4111111111111111");
        card.setCVV2("123");
        assertFalse(expiredAfter(card, 12));
        assertTrue(card.isCardGood());
        assertEquals("Visa X1111", card.getCardInfo());
        assertEquals("123", card.getCVV2());
    }

    @Test
    public void keyedRulesLuhnLengthExpiryAndEmptyPan() {
        SerialCardData card = new SerialCardData();
        String[] pans = {"378282246310005", "6011111111111117", "4111111111111112", "4222222222222", "3782822463100003", null, ""};
        String results = "";
        for (String pan : pans) {
            card.SetPan(pan);
            results += card.getCardType() + " " + card.isCardGood() + ",";
        }
        assertEquals("AMEX true,Discover true,Visa false,Visa false,AMEX false,Unknown false,Unknown false,", results);
        assertEquals("Unknown ", card.getCardInfo());
        assertFalse(expiredAfter(card, 0));
        assertTrue(expiredAfter(card, -1));
        assertTrue(expiredAfter(card, -12));
    }

    @Test
    public void encryptedDataByFormat() {
        SerialCardData card = new SerialCardData();
        assertEquals("", card.getEncData());
        card.SetEncrypted("IDTECH", new ePNSerialMessage(new byte[0]));
        assertEquals("", card.getEncData());
        card.SetEncrypted("IDTECH", new ePNSerialMessage(new byte[] {0x0a, (byte) 0xff, 0x41}));
        assertEquals("0aff41", card.getEncData());
        card.SetEncrypted("BBPOS", new ePNSerialMessage("a1|b2"));
        assertEquals("a1|b2", card.getEncData());
        card.SetEncrypted("MagneSafe", new ePNSerialMessage("||||||||||||"));
        assertEquals("||||||||||||", card.getEncData());
        card.SetPan("4111111111111111");
        card.SetEncrypted("MagneSafe", new ePNSerialMessage("|||||||||||"));
        assertEquals("", card.getEncData());
        assertFalse(card.isCardGood());
    }

    @Test
    public void hexHelpersDecodeHexText() {
        assertEquals("AB", Utils.convertStringToHex("4142"));
        assertEquals("A", Utils.convertStringToHex("414"));
        assertEquals("AB", Utils.fromHexString(" 41 42 20"));
    }
}
