/**
 * Maps a byte-array key to a small numeric code or to a string array from GameStrings by exact
 * string matching. Each method turns the key into text by appending each byte's signed decimal
 * value, drops the first four characters, and compares what remains with fixed digit strings. For
 * example, bytes {12, 34, 5} become "12345", and "5" is what gets compared. The code methods
 * return 0 when nothing matches. arrayFromKey is the one method with a side effect: it writes
 * MenuScreen.itemCount for the array it returns.
 */
public final class KeyCodeLookup
{

	/**
	 * Returns a code from 1 to 15 for a matching key and 0 otherwise; the same key gives different
	 * codes in the other methods.
	 */
	public static byte codeFromKey(final byte[] bKey)
	{
		// Starting empty means the first byte's decimal text begins the string with no separator,
		// so byte boundaries are lost in the result.
		String digits = "";
		

		// Concatenate the decimal values of the key bytes
		for (int i = 0; i < bKey.length; i++) 
		{
			 // A negative byte appends its minus sign, so -106 adds "-106"; this is why two of the
			 // constants below contain '-'.
			 digits += bKey[i];
		}
		
		
		// Skip the first four digits of the concatenated key
		digits = digits.substring(4);		

		// Matching is exact String equality, and the constants in this chain are distinct, so the
		// order of the checks does not change the result.
		if("83111117110100".equals(digits))
		{
			return 1;
		}
		else if("861059811497116105111110".equals(digits))
		{
			
			return 2;
		}
		else if("82101115101116".equals(digits))
		{
			
			return 3;
		}
		else if("841041013210397109101".equals(digits))
		{
				
			return 4;
		}
		else if("6711111111210111497116105111110".equals(digits))
		{
				
			return 5;
		}
		else if("67111110116114111108115".equals(digits))
		{
				
			return 6;
		}
		else if("80114111103114101115115105111110".equals(digits))
		{
				
			return 7;
		}
		else if("6810110911132118101114115105111110".equals(digits))
		{
				
			return 8;
		}
		else if("69787176738372".equals(digits))
		{
				
			return 9;
		}
		else if("70826578-106657383".equals(digits))
		{
				
			return 10;
		}
		else if("68698584836772".equals(digits))
		{
				
			return 11;
		}
		else if("7384657673657879".equals(digits))
		{
				
			return 12;
		}
		else if("69838065-917976".equals(digits))
		{
				
			return 13;
		}
		else if("78111".equals(digits))
		{
				
			return 14;
		}
		else if("89101115".equals(digits))
		{
				
			return 15;
		}
		
		// Any digit string that matches none of the constants, including an empty remainder from
		// exactly four digits, falls through to 0.
		return 0;
	
	}
	
	/**
	 * Builds the digit string the same way as codeFromKey, but shared constants map to other
	 * codes: "83111117110100" gives 1 there and 11 here.
	 */
	public static byte codeFromIngameMenuKey(final byte[] bKey)
	{
		String digits = "";
		

		for (int i = 0; i < bKey.length; i++) {
			 digits +=bKey[i];
		}
		
		
		// A key whose decimal text is shorter than four characters makes substring throw
		// StringIndexOutOfBoundsException, for example bytes {1, 2, 3} giving "123".
		digits = digits.substring(4);
		
		if("67111110116105110117101".equals(digits))
		{
				return 1;
		}
		else if("821011151011163280117122122108101".equals(digits))
		{
				
			return 2;
		}
		else if("66979910732116111327311510897110100".equals(digits))
		{
		    return 3;
		}
		else if("72101108112".equals(digits))
		{
			return 4;
		}
		else if("79112116105111110115".equals(digits))
		{
		    	return 5;
	    }
		else if("81117105116327197109101".equals(digits))
		{
			return 6;
		}
		else if("841041013210397109101".equals(digits))
		{
				
			return 7;
		}
		else if("6711111111210111497116105111110".equals(digits))
		{
				
			return 8;
		}
		else if("67111110116114111108115".equals(digits))
		{
				
			return 9;
		}
		else if("80114111103114101115115105111110".equals(digits))
		{
				
			return 10;
		}
		else if("83111117110100".equals(digits))
		{
					
			return 11;
		}
		else if("861059811497116105111110".equals(digits))
		{
				
			return 12;
		}
	    else if("78111".equals(digits))
		{
				
			return 13;
		}
		else if("89101115".equals(digits))
		{
				
			return 14;
		}
		
		return 0;
				
	}
	
	/**
	 * Returns the array for a matching key and sets MenuScreen.itemCount first, so a caller that
	 * reads the count after this call sees the value for the returned array.
	 */
	public static String[] arrayFromKey(final byte[] bKey)
	{
		String digits = "";
		
		for (int i = 0; i < bKey.length; i++) {
			 digits +=bKey[i];
		}
		digits = digits.substring(4);
		
		if("691109798108101328311111711010063".equals(digits))
		{
			MenuScreen.itemCount = GameStrings.soundOnPrompt.length;
			return GameStrings.soundOnPrompt;
		}
		else if("65108108321161041013210210511410110910111032105110".equals(digits))
		{
			MenuScreen.itemCount = GameStrings.gameTipsText.length;
			return GameStrings.gameTipsText;
		}
		else if("8410410132103971091013211510110111532121111117".equals(digits))
		{
		    	MenuScreen.itemCount =  GameStrings.gameIntroText.length;
		    	return GameStrings.gameIntroText;
    	}
		else if("7311032719710910158".equals(digits))
		{
			// For this array and the next two matched arrays, the stored count is the array length
			// plus 5 rather than the bare length.
			MenuScreen.itemCount =  GameStrings.controlHelpText.length + 5;
			return GameStrings.controlHelpText;
		} 
		else if("69118101114121321161051091013212111111732115111108118101".equals(digits))
		{
			MenuScreen.itemCount =  GameStrings.badgeRewardText.length + 5;
			return GameStrings.badgeRewardText;
		}
	    else if("71111711117311510897110100".equals(digits))
		{
			MenuScreen.itemCount =  GameStrings.publisherInfo.length + 5;
			return GameStrings.publisherInfo;
		} 
	
		else if("8410410511532119105108108321011149711510132121111117114".equals(digits))
		 {
		    MenuScreen.itemCount =  GameStrings.clearSaveConfirmText.length;
		    return GameStrings.clearSaveConfirmText; 
		 }
	
		
		else if("8311111711010032691109798108101100".equals(digits))
		{
				MenuScreen.itemCount =  GameStrings.soundOnText.length;
				return GameStrings.soundOnText;
		}
		else if("8311111711010032681051159798108101100".equals(digits) )
		{
				MenuScreen.itemCount =  GameStrings.soundOffText.length;
				return GameStrings.soundOffText;
		}
		else if("86105981149711610511111032691109798108101100".equals(digits)  )
		{
				MenuScreen.itemCount =  GameStrings.vibrateOnText.length;
				return GameStrings.vibrateOnText;
		}
		else if("86105981149711610511111032681051159798108101100".equals(digits) )
		{
				MenuScreen.itemCount =  GameStrings.vibrateOffText.length;
				return GameStrings.vibrateOffText;
		}
		else if("89111117114321039710910132104971153298101101110".equals(digits))
		{
				MenuScreen.itemCount =  GameStrings.resetDoneMessage.length;
				return GameStrings.resetDoneMessage;
		}else if("6912010511632719710910163".equals(digits))
		{
			 // item count is left unchanged for this array
			 return GameStrings.exitConfirmText;
		}
		else if("65114101321211111173211511711410163".equals(digits))
		{		
			// As in the exit branch, MenuScreen.itemCount keeps whatever value an earlier call
			// left.
			return GameStrings.yesNoConfirmText;
		}	
		else{
		    // An unmatched key also returns publisherInfo, but with length plus 10. The matched
		    // default branch uses plus 5, so the count differs even though the array is the same.
		    MenuScreen.itemCount =  GameStrings.publisherInfo.length + 10;
			return GameStrings.publisherInfo;
		}
		

		
	}
	/**
	 * Returns a code from 1 to 11 for a matching key, or 0, using the same digit-string
	 * derivation.
	 */
	public static byte codeFromButtonKey(final byte[] bKey)
	{
		String digits = "";
		

		for (int i = 0; i < bKey.length; i++) {
			 digits +=bKey[i];
		}
		
		
		digits = digits.substring(4);
		
		if("89101115".equals(digits))
		{
				
			return 1;
		}
		else if("78111".equals(digits))
		{
				
			return 2;
		}
		else if("8310110810199116".equals(digits))
		{
				
			return 3;
		}
		else if("65105109".equals(digits))
		{
				
			return 4;
		} 
		else if("69120105116".equals(digits))
		{ 
				return 5;
		}
		else if("669799107".equals(digits))
		{
			return 6;
		}
		else if("8097117115101".equals(digits))
		{
				
			return 7;
		}
		else if("67111110116105110117101".equals(digits))
		{
				
			return 8;
		}
		else if("84104114111119".equals(digits))
		{
				
			return 9;
		}
		else if("6797110991011083265105109".equals(digits))
		{
				
			return 10;
		}
		else if("82101119105110100".equals(digits))
		{
				
			return 11;
		}
		return 0;
				
	}
	
	/**
	 * Compares only characters 4 to 7, so the key's decimal text must have at least eight
	 * characters or substring throws. For example, bytes {10, 20, 69, 12} give "10206912", then
	 * "6912", which returns 1. Any later digits are ignored.
	 */
	public static byte codeFromShortKey(final byte[] bKey)
	{
		String digits = "";
		for (int i = 0; i < bKey.length; i++) {
			digits +=bKey[i];
		}
		// Only the four digits after the skipped prefix are compared
		digits = digits.substring(4, 8);

		if("6912".equals(digits))
		{
				
			return 1;
		}
		else if("7111".equals(digits))
		{
				
			return 2;
		}
		else if("8311".equals(digits))
		{
				
			return 3;
		}
		else if("7711".equals(digits))
		{
				
			return 4;
		}
		return 0;		
	}

	
	
	/**
	 * Returns 1 or 2 for the two known keys and 0 for anything else.
	 */
	public static byte codeFromPairKey(final byte[] bKey)
	{
		String digits = "";
		

		for (int i = 0; i < bKey.length; i++) {
			 digits +=bKey[i];
		}
		
		digits = digits.substring(4);
		
		if("82101119105110100115328511510110058".equals(digits))
		{
				
			return 1;
		}
		else if("8410510910132849710710111058".equals(digits))
		{
				
			return 2;
		}


		
		return 0;
				
	}
	
	/**
	 * Returns a code from 1 to 4 for the four known keys, with the same four-character skip as the
	 * other methods.
	 */
	public static byte codeFromQuadKey(final byte[] bKey)
	{
		String digits = "";
		
		for (int i = 0; i < bKey.length; i++) 
		{
			digits +=bKey[i];
		}
		
		digits = digits.substring(4);
		
		if("827983698484693265876582686968".equals(digits))
		{
				
			return 1;
		}
		else if("668279789069327769686576".equals(digits))
		{
				
			return 2;
		}
		else if("83737686698232776968657633".equals(digits))
		{
			return 3;
		}
		else if("717976683277696865763333".equals(digits))
		{
			return 4;
		}

		// Also reached when the remainder is empty or only partly matches a constant, because
		// equals requires the whole string to match.
		return 0;
				
	}

}
