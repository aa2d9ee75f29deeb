/*
 * Turns card-reader output into card fields: either a raw reader buffer passed to the constructor,
 * or track strings passed through SetTrack, SetTrack1 or SetTrack2. Each path stores the track
 * bytes, checks their start characters, then calls extractData, which fills the PAN, the expiry
 * (through SetExpire) and the cardholder name from the stored tracks. Every setter first resets
 * the fields it owns, so values from an earlier card do not leak into the next one. Card type and
 * expected PAN length come from the PAN's leading digits, and bGood reports whether the last input
 * passed its checks.
 */
package com.veltaZo.AndroidSDK;

import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

/**
 * Card data parsed from a reader response or from track strings.
 *
 * Holds the raw response buffer, Track 1 and Track 2 data, the card number (PAN),
 * the expiry date MM/YY, the cardholder name, the card type and flags for the
 * status of the swipe and card check, as well as encrypted data and its format.
 * The PAN is checked with the mod 10 algorithm and against the expected length
 * for the card type.
 */
public class ePNCardData {
/*-------Attributes-------*/	
	protected String tag = "symeVan";

	/**
	 * Set by the constructor and SetPan only when the PAN passes ePNMod10.validate and has the
	 * length getPanMaxLength gives; SetTrack1 and SetTrack2 set it as soon as a track is accepted,
	 * and setbGood forces it true.
	 */
	protected boolean bGood;		
	
	/**
	 * Starts as true and stays true until SetExpire computes it, so a card with no expiry reads as
	 * expired.
	 */
	protected boolean bExpired;
	/**
	 * Null when no track was set, or an empty message when the constructor rejected the track;
	 * extractData and getTrack treat these two cases differently.
	 */
	protected ePNSerialMessage Track1;
	protected ePNSerialMessage Track2;
	/**
	 * Digits only, built by extractData from the first run of digits in a track, or taken as given
	 * by SetPan.
	 */
	protected ePNSerialMessage Pan;
	protected ePNSerialMessage ExpDate;
	/**
	 * Raw reader buffer, kept only by the constructor; each track setter clears it.
	 */
	protected ePNSerialMessage response;	
	protected boolean bSwiped;
	protected String sCVV2;
	
    /**
     * Filled by SetEncrypted; format and data are reconciled there, so a format with no data is
     * cleared to null.
     */
    protected ePNSerialMessage encData;
    protected String encFormat;
    protected String sName;
    protected String sFirstName;
	protected String sLastName;
	protected String sExpMM;
	protected String sExpYY;
	
/*-------Methods-------*/	
	public ePNCardData()
	{
		// Everything starts empty and not swiped, and expiry is treated as expired until SetExpire
		// runs.
		response    = null;
		
		Track1      = null;
		Track2      = null;
		Pan         = null;
		ExpDate     = null;
		sCVV2       = null;
		
        encData     = null;
        encFormat   = null;
        
        sName       = null;
        sFirstName  = null;
        sLastName   = null;
        sExpMM      = null;
        sExpYY      = null;
        
        bGood       = false;
        bSwiped     = false;
        bExpired    = true;
	}
	//---------------------------------------------------------------------
	public ePNCardData(final ePNSerialMessage s)
	{    	
		// Parses a buffer that holds an STX (0x02) byte, a status byte four places after it, and
		// then, nine bytes after the STX, Track 1 and Track 2 split by ASCII field separators
		// (28).
		Log.i(tag, "SerialCardData()");
		
		int i;
		response = s;
		Track1 = null;
        Track2 = null;
        Pan = null;
        // clearExpire nulls ExpDate, which extractData needs in order to read a new expiry from
        // the tracks.
        clearExpire();
        sCVV2 = null;
        bGood = false;
        bSwiped = false;
        
        // Find the <STX> byte
        i=0;
        int n = response.length();
        while (i<n)
        {
            if (response.getByte(i) != 0x02)
            {
                i++;
            }
            else
            {
            break;
        }
        }
        
        final char m_goodRead =  48;
        
        // The byte four places after the STX must be the character '0' (48), otherwise all tracks
        // and the PAN are left as empty messages and bGood stays false.
        if (response.getByte(i+4) != m_goodRead)		// Garbage Card
        {
            Track1 = new ePNSerialMessage(false);
            Track2 = new ePNSerialMessage(false);
            Pan = new ePNSerialMessage(false);
            bGood = false;
            return;
        }
        
        // Skips the STX and the eight bytes after it to reach the first Track 1 character.
        i += 9;
        final char m_sep = 28;
        int m = response.length();
        {
            // Track 1 is rebuilt as "%" + bytes up to the first field separator + "?", so
            // verifyTrack1 sees the usual sentinels.
            Track1 = new ePNSerialMessage(false);
            Track1.appendByte((byte)0x25);		// "%"
            for(; i<m; i++)
            {
                byte b = response.getByte(i);
                if (b == m_sep)
                {
                    break;// end of Track1 chars
                } 
                Track1.appendByte(b);
            }
            Track1.appendByte((byte)0x3F);		// "?"
            // Steps over the field separator so Track 2 starts on its first data byte.
            i++;
            
            
            //Track 2
            Track2 = new ePNSerialMessage(false);
            Track2.appendByte((byte)0x3B);		// ";"
            for(; i<m; i++)
            {
                byte b = response.getByte(i);
                if (b == m_sep)
                {
                    break;// end of Track2 chars
                } 
                Track2.appendByte(b);
            }
            Track2.appendByte((byte)0x3F);		// "?"
        }
        
        
        // A rejected track becomes an empty message rather than null, so extractData's length
        // checks skip it; bSwiped is true if either track passes.
        if (!verifyTrack1())
        {
            Track1 = new ePNSerialMessage(false);
        }
        else
        {
            bSwiped = true;
        }
        
        if (!verifyTrack2())
        {
            Track2 = new ePNSerialMessage(false);
        }
        else
        {
            bSwiped = true;
        }
        
        // Pan is still null here, so extractData takes the PAN from Track 1 when it is longer than
        // ten bytes and from Track 2 otherwise.
        extractData();
        if (Pan == null)
            Pan = new ePNSerialMessage(false);
        
        Log.i(tag, "INPUT   :" + response.length());
        Log.i(tag, "Track1  :" + Track1.length());
        Log.i(tag, "Track2  :" + Track2.length());
        Log.i(tag, "Pan     :" + Pan.length());
        Log.i(tag, "ExpDate :" + getExpDate().length());
        // Both checks must hold; a PAN starting with '4' that passes ePNMod10.validate but has 15
        // digits is still bad, since 16 is expected.
        bGood = ePNMod10.validate(Pan.toString()) && (Pan.length() == this.getPanMaxLength());
        if ( bGood == false && Pan != null)
        {
        	Log.i(tag, "SerialCardData Bad PAN: Mod10(" + String.valueOf(ePNMod10.validate(Pan.toString())) + ") PanLength(" + String.valueOf(Pan.length()) + ") ExpectedLength(" + String.valueOf(getPanMaxLength()) + ")");
        }
	}
	//--------------------------------------------------------------------
    public boolean SetTrack1(ePNSerialMessage s)
    {
		// Keeps Track2 so a Track 2 set earlier can still supply the expiry when Track 1 lacks
		// one.
		Log.i(tag, "SetTrack1");
        response = null;
        Track1 = null;
        Pan = null;
        clearExpire();
        sCVV2 = null;
        bGood = false;
        bSwiped = false;
       
        // encFormat must already be set through SetEncrypted for the symeVan masking path to be
        // taken.
        if(this.encFormat!=null && this.encFormat.equalsIgnoreCase("symevan")) Track1 = convertToDigitMask(s,"Symevan");
        else Track1 = convertToDigitMask(s);
        
        
        // A track must start with "%B" and be longer than two bytes; on failure Track1 is nulled
        // and no fields are extracted.
        if (!verifyTrack1())
        {Log.i(tag, "SetTrack1: Bad Track 1");
            Track1 = null;
            return false;
        }
        
        // bGood here only reflects the track's start characters, not a check of the PAN.
        bGood = true;
        bSwiped = true;
        extractData();
        return true;
    }
    
    //--------------------------------------------------------------------
    public boolean SetTrack2(ePNSerialMessage s)
    {
		// Track1 is kept, which lets the PAN and name still come from Track 1 after Track 2 is
		// set.
		Log.i(tag, "SetTrack2 called");
        response = null;
        Track2 = null;
        Pan = null;
        clearExpire();
        sCVV2 = null;
        bGood = false;
        bSwiped = false;
        // Track 2 is passed through the single-argument mask conversion only; the encrypted format
        // is not consulted here.
        Track2 = convertToDigitMask(s);
        
        
        if (!verifyTrack2())
        {
        	Log.i(tag, "SetTrack2: Bad Track 2");
            Track2 = null;
            // A Track 1 already taken gives back the PAN, expiry and flags reset above.
            if (Track1 != null)
            {
                bGood = true;
                bSwiped = true;
                extractData();
            }
            return false;
        }
        
        bGood = true;
        bSwiped = true;
        
        // Remove any excess junk after "?" character
        int a,n;
        // Cuts Track 2 after its first '?', so ";4111111111111111=...?xyz" keeps everything up to
        // and including the '?'.
        n = Track2.length();
        for (a=0; a<n; a++)
        {
            if (Track2.getByte(a) == 0x3F)
            {
                // Found the "?": truncate the trailing characters
                byte[] b = Track2.getByteSubset(0, a+1);
                Track2 = new ePNSerialMessage(b);
                break;
            }
        }
        
        // Pan was nulled above, so extractData reads it from Track 1 if Track 1 is longer than ten
        // bytes, else from this Track 2.
        extractData();
        return true;
    }
    
    //--------------------------------------------------------------------
    public void SetTrack(ePNSerialMessage s)
    {
        // Each index matches gives is a '?' end sentinel; the input is cut into segments that each
        // run from the byte after the previous '?' up to and including the next one.
        Integer[] a = s.matches((byte)0x3F);
        
        int last,n;
        boolean process;
        last = 0;
        process = false;
        
        for( int i=0; i<a.length; i++)
        {
            // Segment length, '?' included: with last at 0 and '?' at 40, n is 41.
            n = (a[i].intValue() - last) + 1;
            ePNSerialMessage temp = new ePNSerialMessage(s.getByteSubset(last,n));
            
            // A segment starting with '%' goes to SetTrack1 and one starting with ';' goes to
            // SetTrack2; any other segment is ignored.
            if (temp.getByte(0) == (byte)0x25 )
            {
                if (SetTrack1(temp))
                {
                    process = true;
                }
            }
            else
            {
                if (temp.getByte(0) == (byte)0x3B)
                {               	
                    // SetTrack2 clears Pan and extracts again. Since Track1 is kept, the PAN still
                    // comes from Track 1 when it was accepted, whether or not Track 2 is.
                    if (SetTrack2(temp))
                    {
                        process = true;
                    }
                }
            }
            // The next segment starts just past this '?', so "%B...?;4...?" yields two segments in
            // order, Track 1 first.
            last = (a[i].intValue() + 1);
        }       
        
        // When no segment was accepted, the whole input is taken as bare track data: a leading 'B'
        // marks Track 1 content and gets "%" and "?" added; anything else is wrapped as ";...?"
        // for Track 2.
        if (!process)
        {
            if (s.getByte(0) == (byte)0x42)
            {   	
                SetTrack1(new ePNSerialMessage("%" + s + "?"));
            }
            else
            {
                SetTrack2(new ePNSerialMessage(";" + s + "?"));
            }
        }
    }
    //--------------------------------------------------------------------
    public void SetTrack(String t)
    {
        ePNSerialMessage s = new ePNSerialMessage(t);
        SetTrack(s);
    }
    //--------------------------------------------------------------------
    public void SetPan(String s)
    {
    	// Manual entry clears both tracks and the expiry, so bSwiped ends false and isExpired
    	// returns true until SetExpire is called.
    	Log.i(tag, "SetPan");
        Track1 = null;
        Track2 = null;
        
        // Pan must be assigned before bGood is computed below, because getPanMaxLength reads Pan.
        if (s == null || s.length() == 0)
            Pan = new ePNSerialMessage(false);
        else
            Pan = new ePNSerialMessage(s);
        
        clearExpire();
        sCVV2 = null;
        
        bGood = ePNMod10.validate(s) && (s.length() == this.getPanMaxLength());
        if ( bGood == false && s != null)
        {
        	Log.i(tag, "SetPan Bad PAN: Mod10(" + String.valueOf(ePNMod10.validate(s)) + ") PanLength(" + String.valueOf(s.length()) + ") ExpectedLength(" + String.valueOf(getPanMaxLength()) + ")");
        }
        bSwiped = false;
    }
    
    //--------------------------------------------------------------------
    public void SetExpire(String mm, String yy)
    {
        // mm is stored as given, and yy keeps only its last two characters, so "1234" becomes
        // "34"; both must be numeric or parseInt below throws.
        sExpMM = new String(mm);
        
        if (yy.length() <= 2)
            sExpYY = new String(yy);
        else
            sExpYY = yy.substring(yy.length() - 2);
        
        ExpDate = new ePNSerialMessage(sExpMM + "/" + sExpYY);
        
        // Verify the expire date is good
        Calendar cal = Calendar.getInstance(Locale.US);
        // Calendar months count from zero, so one is added to compare with a 1-based card month.
        int nMM = cal.get(Calendar.MONTH);
        nMM++;
        int nYY = cal.get(Calendar.YEAR);
        
        // Reduces the current year to the same two-digit form as sExpYY.
        if (nYY >= 2000)
            nYY = nYY - 2000;
        else if (nYY >= 100)
            nYY = nYY - 100;
        
        // Years before the current one or above 60 count as expired; in the current year, only
        // months before the current month are expired, so the current month is still valid.
        if (Integer.parseInt(sExpYY) < nYY || Integer.parseInt(sExpYY)> 60)
            bExpired = true;
        else if (Integer.parseInt(sExpYY) == nYY && Integer.parseInt(sExpMM) < nMM)
            bExpired = true;
        else
            bExpired = false;
    }
    
    //--------------------------------------------------------------------
    private void clearExpire()
    {
        // Resets expiry so extractData will read it again; bExpired goes back to its default of
        // true.
        ExpDate = null;
        sExpMM = null;
        sExpYY = null;
        bExpired = true;
    }
    
    //--------------------------------------------------------------------
    /* isExpired     Determine if the card has expired.
    * @return         true - expired
    * false - not expired
    */
    public boolean isExpired()
    {
        return bExpired;
    }
    
    //--------------------------------------------------------------------
    // ( gettor and settor )
    public void setiMagPayTrack1( String symeVanTrack1){
	}
    
    public String getCVV2()
    {
        return sCVV2;
    }
    
    //--------------------------------------------------------------------
    public void setCVV2( String sCVV2)
    {
    	this.sCVV2 = sCVV2;
    }
    //--------------------------------------------------------------------
    public ePNSerialMessage convertToDigitMask(ePNSerialMessage s)
    {
        // Applies only when the track has more than four '*' mask characters; they become '0', and
        // then one digit is adjusted until the PAN passes ePNMod10.validate.
        Integer a[] = s.matches((byte)0x2A);
        
        if (a.length > 4)
        {
        	for (int i:a) s.setByte(i, (byte)0x30);
            
            byte c = s.getByte(0);
            int n;
            if (c == 0x25)
            {
        
                // Forces the Track 1 format character to 'B' so verifyTrack1 will accept the
                // masked track.
                s.setByte(1, (byte)(0x42));
                a = s.matches((byte)0x5E);
                if (a.length > 0)
                {
                    ePNSerialMessage b = new ePNSerialMessage(false);
                    // b holds the PAN: the bytes from index 2 (after "%B") up to the first '^'.
                    for (int i=2; i<a[0].intValue(); i++)
                        b.appendByte(s.getByte(i));
                    // The digit at PAN index 7 is raised one step at a time until
                    // ePNMod10.validate passes; a PAN of twelve digits or fewer skips the loop.
                    n = 7;
                    while (b.length() > 12)
                    {
                        if (ePNMod10.validate(b.toString()))
                        {
                            break;
                        }
                        c = b.getByte(n);
                        c++;
                        b.setByte(n, c);
                    }
                    c = b.getByte(n);
                    // PAN index 7 sits at track index 9 because the PAN starts two bytes in, after
                    // "%B".
                    s.setByte(9, c) ;
                }
            }
            else if (c == 0x3B)
            {         
                a = s.matches((byte)0x3D);
                if (a.length > 0)
                {
                    ePNSerialMessage b = new ePNSerialMessage(false);
                    // For Track 2 the PAN runs from index 1 (after ';') up to the first '='.
                    for (int i=1; i <a[0].intValue(); i++)
                    {
                        b.appendByte(s.getByte(i));
                    }
                    n = 7;
                    while (b.length() > 12)
                    {
                        if (ePNMod10.validate(b.toString()))
                        {
                            break;
                        }
                        c = b.getByte(n);
                        c++;
                        b.setByte(n, c);
                    }
                    c = b.getByte(n);
                    // PAN index 7 sits at track index 8 here because only the ';' comes before the
                    // PAN.
                    s.setByte(8, c);
                }
            }
        }
        return s;
    }
    
    //--------------------------------------------------------------------
    public ePNSerialMessage convertToDigitMask(ePNSerialMessage s,String format)
    {
    		
        // Only the "symevan" format is handled. Any other format returns s unchanged.
        if(format.equalsIgnoreCase("symevan"))
        {
        	// Unlike the single-argument version, '*' bytes are left as they are and the Track 1
        	// format character is not changed; only the digit at PAN index 7 is adjusted.
        	if(s!=null) Log.i("SYMEVAN", String.valueOf(s.length()) );
        	
        	char c = (char)s.getByte(0);
            int n;
            if (c == 0x25)
            {
                // Same PAN slice as the other overload: index 2 up to the first '^', and the
                // result is written back to track index 9.
                Integer a[] = s.matches((byte)0x5E);
                if (a.length > 0)
                {
                    ePNSerialMessage b = new ePNSerialMessage(false);
                    for (int i=2; i<a[0].intValue(); i++)
                        b.appendByte(s.getByte(i));
                    n = 7;
                    while (b.length() > 12)
                    {
                        if (ePNMod10.validate(b.toString()))
                        {
                            break;
                        }
                        c = (char)b.getByte(n);
                        c++;
                        b.setByte(n, (byte)c);
                    }
                    c = (char)b.getByte(n);
                    s.setByte(9,(byte) c) ;
                }
            }
            else if (c == 0x3B)
            {    
                // Track 2 PAN runs from index 1 to the first '='; the adjusted digit goes back to
                // track index 8.
                Integer a[] = s.matches((byte)0x3D);
                if (a.length > 0)
                {
                    ePNSerialMessage b = new ePNSerialMessage(false);
                    for (int i=1; i <a[0].intValue(); i++)
                    {
                        b.appendByte(s.getByte(i));
                    }
                    n = 7;
                    while (b.length() > 12)
                    {
                        if (ePNMod10.validate(b.toString()))
                        {
                            break;
                        }
                        c = (char) b.getByte(n);
                        c++;
                        b.setByte(n, (byte)c);
                    }
                    c = (char)b.getByte(n);
                    s.setByte(8,(byte) c);
                }
            }
        }
        return s;
    }
    
    //--------------------------------------------------------------------
    public void extractData()
    {
        
        // Tracks of ten bytes or less are ignored, which also skips the empty messages the
        // constructor leaves for rejected tracks.
        if (Track1 != null && Track1.length() > 10)
        {
            Pan = new ePNSerialMessage(false);
            int n;
            n = Track1.length();
            byte b[] = Track1.getBytes();
            byte c;
            int i=0;
            // Skips the non-digit sentinel and format characters ("%B"), then copies digits until
            // the first non-digit, which is the '^' after the PAN.
            while (i<n)
            {
                c = b[i];
                if (isDigit(c))
                    break;
                else
                    i++;
            }
            while (i<n)
            {
                c = b[i];
                if (isDigit(c))
                    Pan.appendByte(b[i]);
                else
                    break;
                i++;
            }
        }
        
        // Track 2 gives the PAN only when Track 1 did not; callers null Pan first so this check is
        // meaningful.
        if (Pan == null && Track2 != null && Track2.length() > 10)
        {
            Pan = new ePNSerialMessage(false);
            int n = Track2.length();
            int i=0;
            byte b[] = Track2.getBytes();
            byte c;
            while (i<n)
            {
                c = b[i];
                if (isDigit(c))
                    break;
                else
                    i++;
            }
            while (i<n)
            {
                c = b[i];
                if (isDigit(c))
                    Pan.appendByte(b[i]);
                else
                    break;
                i++;
            }
        }
        
        // An expiry already set is kept; the track setters clear it first so each new track is
        // read again.
        if (ExpDate == null)
        {
            // Find the exp date from Track 1
            if (Track1 != null && Track1.length() > 10)
            {
                int n = Track1.length();
                int f = 0;
                for (int i=0; i<n; i++)
                {
                    // Track 1 expiry follows the second '^' as four digits YYMM, so "^2512" passes
                    // mm "12" and yy "25" to SetExpire.
                    if (Track1.getByte(i) == 0x5E)
                    {
                        f++;
                        if (f == 2)
                        {
                        	byte[] b = new byte[2];
                        	byte[] c = new byte[2];
                            c[0]    = Track1.getByte(i+1);
                            c[1]    = Track1.getByte(i+2);
                            b[0]   = Track1.getByte(i+3);
                            b[1]   = Track1.getByte(i+4);
                            SetExpire(new String(b), new String(c));
                            break;
                        }
                    }
                }
            }
            
            // Track 2 expiry is the four YYMM digits right after the first '='; used only when
            // Track 1 gave none.
            if (ExpDate == null && Track2 != null && Track2.length() > 10)
            {
                int n = Track2.length();
                for (int i=0; i<n; i++)
                {
                    if (Track2.getByte(i) == 0x3D)
                    {
                    	byte[] b = new byte[2];
                    	byte[] c = new byte[2];
                        c[0]    = Track2.getByte(i+1);
                        c[1]    = Track2.getByte(i+2);
                        b[0]   = Track2.getByte(i+3);
                        b[1]   = Track2.getByte(i+4);
                        SetExpire(new String(b), new String(c));
                        break;
                    }
                }
            }
        }
        
        // Runs on every extraction and resets the name fields, even when Track 1 is absent.
        processCardHolderName();
    }
    
    //--------------------------------------------------------------------
    public boolean isCardGood()
    {
        return bGood;
    }
    
    //--------------------------------------------------------------------
    public boolean isSwiped()
    {
        return bSwiped;
    }
    
    //--------------------------------------------------------------------
    public void setbGood() {  
    	this.bGood = true;
	}
    
    //--------------------------------------------------------------------
    public void setisSwiped() {
    	Log.i("SYMEVAN","setIsSwiped()");
    	this.bSwiped = true;
	}
    
    //--------------------------------------------------------------------
    public boolean verifyTrack1()
    {
        byte b;
        
        // A valid Track 1 starts with '%' followed by the format character 'B'.
        if (Track1.length() <= 2)
            return false; // not enough data
        
        b = Track1.getByte(0);
        if (b != (byte)0x25)
            return false;
        
        b = Track1.getByte(1);
        if (b != (byte)0x42)
            return false;
        
        return true;
    }
    //--------------------------------------------------------------------
    public boolean verifyTrack2()
    {
        byte b;
        
        // A valid Track 2 starts with ';' followed directly by a PAN digit.
        if (Track2.length() <= 2)
            return false; // not enough data
        
        b = Track2.getByte(0);
        if (b != (byte)0x3B)
            return false;
        
        b = Track2.getByte(1);
        
        if (!isDigit(b))
            return false;
        return true;
    }
 
    //--------------------------------------------------------------------
    public ePNSerialMessage getTrack1()
    {
        // Both track getters hand out a new message, never the stored one, and an empty message
        // when nothing is stored.
        if (Track1 == null)
            return new ePNSerialMessage(false);
        return new ePNSerialMessage(Track1);
    }
  //--------------------------------------------------------------------
    public ePNSerialMessage getTrack2()
    {
        if (Track2 == null){
        	return new ePNSerialMessage(false);
        }
        return new ePNSerialMessage(Track2);
    }
    //--------------------------------------------------------------------
    public String getTrack()
    {
        // Preference order is Track 1, then Track 2, then the PAN; a track the constructor left as
        // an empty message is not null, so an empty Track 1 is returned ahead of Track 2.
        if (Track1 != null ){
            return Track1.toString();
        }
        
        if (Track2 != null ){
            return Track2.toString();
        }
        
        return getPan().toString();
    }
  //--------------------------------------------------------------------
    public ePNSerialMessage getPan()
    {
        if (Pan == null)
            return new ePNSerialMessage(false);
        return new ePNSerialMessage(Pan);
    }
  //--------------------------------------------------------------------
    public ePNSerialMessage getExpDate()
    {
        if (ExpDate == null)
            return new ePNSerialMessage(false);
        return new ePNSerialMessage(ExpDate);
    }
  //--------------------------------------------------------------------
    public ePNSerialMessage getCardType()
    {
        if (Pan == null)
            return new ePNSerialMessage(false);
            
        // The first PAN character decides: '4' Visa, '5' Mastercard, '6' Opticard when the PAN
        // starts "6033", else Discover.
        byte b = Pan.getByte(0);
        
        if (b == 0x34) // VISA
            return new ePNSerialMessage("Visa");
        else if (b == 0x35) // MasterCard
            return new ePNSerialMessage("Mastercard");
        else if (b == 0x36) // Discover/Opticard
        {
            String s = new String(Pan.getByteSubset(0, 6));
            if (s.startsWith("6033"))
                return new ePNSerialMessage("Opticard");
            else
                return new ePNSerialMessage("Discover");
        }

        // Other PANs are sorted by their first eight digits as a number; text that does not parse
        // becomes 99999999, which falls into no range and gives "Unknown".
        String t = new String(Pan.getByteSubset(0, 8));
        int n;
        try
        {
        	n = Integer.parseInt(t);
        }
        catch(Exception e)
        {
        	n = 99999999;
        }
                                                
        
        // Ranges are tested in order and the first match wins, so 37123456 gives "AMEX" and
        // 30900000 gives "Discover".
        if (n >= 34000000 && n <= 34999999)
            return new ePNSerialMessage("AMEX");
        if (n >= 37000000 && n <= 37999999)
            return new ePNSerialMessage("AMEX");
        if (n >= 39300000 && n <= 39499999)
            return new ePNSerialMessage("Carte Blanche");


        if (n >= 30000000 && n <= 30599999)
            return new ePNSerialMessage("Discover");
        if (n >= 36000000 && n <= 36999999)
            return new ePNSerialMessage("Discover");
        if (n >= 38000000 && n <= 38999999)
            return new ePNSerialMessage("Discover");
        if (n >= 30830000 && n <= 33299999)
            return new ePNSerialMessage("Discover");
        if (n >= 35280000 && n <= 35899999)
            return new ePNSerialMessage("Discover");
        return new ePNSerialMessage("Unknown");
    } 
  //--------------------------------------------------------------------
    public int getPanMaxLength()
    {
        // Returns -1 with no PAN, which no PAN length can equal, so bGood is false.
        if (Pan == null)
            return -1;
        
        byte b = Pan.getByte(0);
        
        if (b == 0x34) // VISA
            return 16;
        
        if (b == 0x35) // MasterCard
            return 16;
        
        if (b == 0x36) // Discover/Opticard
        {
            String s = new String(Pan.getByteSubset(0, 6));
            if (s.startsWith("6033"))
                return 18;  // Opticard
            else
                return 16; // Discover
        }
        
        // As in getCardType, PANs starting with other digits are sorted by the value of their
        // first eight digits.
        String t = new String(Pan.getByteSubset(0, 8));
                              
        int n;
        try
    	{
    		 n = Integer.parseInt(t);
    	}
    	catch(Exception e)
    	{
    		n = 99999999;
    	}              
        // Only 34xxxxxx and 37xxxxxx give 15 and 393xxxxx to 394xxxxx give 14; every other value,
        // including the parse-failure value 99999999, gives 16.
        if (n < 34000000)
            return 16;
        if (n <= 34999999)
            return 15;
        if (n < 37000000)
            return 16;        
        if (n <= 37999999)
            return 15;
        if (n < 39300000)
            return 16;
        if (n <= 39499999)
            return 14;


        if (n < 30000000)
            return 16;
        if (n <= 30599999)
            return 16;
        if (n < 36000000)
            return 16;
        if (n <= 36999999)
            return 16;
        if (n < 38000000)
            return 16;
        if (n <= 38999999)
            return 16;
        if (n < 30830000)
            return 16;
        if (n <= 33299999)
            return 16;
        if (n < 35280000)
            return 16;
        if (n <= 35899999)
            return 16;
        return 16;
    } //---------------------------------------------------
    /**
     * Lists Track 1, Track 2, PAN and expiry in that order, comma-separated, with an empty slot
     * for each null field.
     */
    public String toString()
    {
        String retVal;
        
        retVal = "";
        retVal += "SerialCardData (";
        if (Track1 == null)
            retVal += ",";
        else
            retVal += Track1.toString() + ",";
        if (Track2 == null)
            retVal += ",";
        else
            retVal +=  Track2.toString() + ",";
        if (Pan == null)
            retVal += ",";
        else
            retVal += Pan.toString() + ",";
        if (ExpDate == null)
            retVal += ")";
        else
            retVal += ExpDate.toString() + ")";
        return retVal;
    }
  //---------------------------------------------------
    public String getTruncatedCardNum()
    {
        // The result is "X" followed by the last four digits, so "4111111111111111" gives "X1111".
        // A PAN shorter than four digits gives "".
        if (Pan == null || Pan.length() < 4)
            return "";
        String tmp = getPan().toString();
        return "X" + tmp.substring(tmp.length()-4, tmp.length());
    }
  //---------------------------------------------------
    public String getCardInfo()
    {
        return getCardType().toString() + " " + getTruncatedCardNum();
    }
    //---------------------------------------------------
    private void processCardHolderName()
    {
        // All three names reset to "" first, so a card without Track 1 clears a name left by an
        // earlier card.
        sName = "";
        sFirstName = "";
        sLastName = "";
        
        if (Track1 == null || Track1.length() == 0)
            return;
        
        String sTrack1 = Track1.toString();
        // The name sits between the first and second '^' (94); Track 1 "%B...^LAST/FIRST^..."
        // gives first name "FIRST", last name "LAST" and full name "FIRST LAST".
        int n = sTrack1.indexOf(94);
        String s = sTrack1.substring(n + 1);
        n = s.indexOf(94); // Find terminator ^
        s = s.substring(0, n);
        
        n = s.indexOf('/');
        if (n == -1)
        {
            // With no '/', the whole field goes to sFirstName and sName ends with a trailing
            // space.
            sFirstName = s; // Cardholder has a single name
        }
        else
        {
            // extract the name
            sFirstName = s.substring(n+1).trim();
            sLastName = s.substring(0, n).trim();
        }
        sName = sFirstName + " " + sLastName;
    }
    //---------------------------------------------------
    public String getFirstName()
    {
        if (sFirstName==null) return "";
        return sFirstName;
    }
    //---------------------------------------------------
    public String getLastName()
    {
        if (sLastName==null) return "";
        return sLastName;
    }
    //---------------------------------------------------
    public String getName()
    {
        if (sName==null) return "";
        return sName;
    }
    //---------------------------------------------------
    public String getExpMM()
    {
        if (sExpMM==null) return "";
        return sExpMM;
    }
    //---------------------------------------------------
    public String getExpYY()
    {
        if (sExpYY==null) return "";
        return sExpYY;
    }
    //---------------------------------------------------
    public void SetEncrypted(String encodedFormat,ePNSerialMessage m)
    {
        // encData is a new message built from m, and it is what the checks below and getEncData
        // read.
        encData = new ePNSerialMessage(m);     
        encFormat = encodedFormat;
    
        // Data with no named format is tagged "Unspecified".
        if ((encFormat.length() == 0 || encFormat == null) && (encData.length() > 0))
        {   
        	Log.i("SYMEVAN", "SetEncrypted:001");
            encFormat = "Unspecified";
        }
        
        // A named format with no data is cleared to null, so getEncFormat returns null.
        if ((encFormat.length() > 0 && encFormat != null) && (encData.length() == 0))
        {        
        	Log.i("SYMEVAN", "SetEncrypted:002");
            encFormat = null;
        }
        if("MagneSafe".equals(encFormat)){
        	Log.i("SYMEVAN", "SetEncrypted:003");
        	byte b3b[] 		= "|".getBytes();
            int count 		= encData.countChar(b3b[0]);
            // Fewer than 12 field separators means the encrypted data is incomplete
            if(count<12) {
            	// Incomplete MagneSafe data also marks the card bad and empties the stored data,
            	// so getEncData then returns the empty message's text.
            	bGood = false;
            	encData.clearMessage();
            }
        	
        }
        
        
    }
    //---------------------------------------------------
    public String getEncFormat() 
    { 
    	return encFormat; 
	}
    //---------------------------------------------------
    public String getEncData() 
    { 
    	// IDTECH data is returned as lowercase hex, two characters per byte. Other formats are
    	// returned as text, and a card without encrypted data gives "".
    	if (encData == null) return "";
    	if("IDTECH".equals(encFormat)) return toHexString(encData.getBytes());
    	else return encData.toString(); 
	}
    //---------------------------------------------------
    public String toHexString(byte[] buffer)
	{
			String bufferString = "";
			for (byte element : buffer) 
			{
				// Masking with 0xFF turns the signed byte into 0 to 255, and single hex digits get
				// a leading zero, so bytes 0x0A and 0xFF give "0aff".
				String hexChar = Integer.toHexString(element & 0xFF);
				if (hexChar.length() == 1) 
				{
					hexChar = "0" + hexChar;
				}
				bufferString += hexChar;
			}
			return (bufferString);
	}
    //---------------------------------------------------
    private boolean isDigit(byte b)
    {
        // Only the ASCII digit bytes '0' (0x30) to '9' (0x39) count as digits.
        switch (b)
        {
            case 0x30:
                return true;
            case 0x31:
                return true;
            case 0x32:
                return true;
            case 0x33:
                return true;
            case 0x34:
                return true;
            case 0x35:
                return true;
            case 0x36:
                return true;
            case 0x37:
                return true;
            case 0x38:     
                return true;
            case 0x39:   
                return true;
            default:
                return false;
        }
    }
}
