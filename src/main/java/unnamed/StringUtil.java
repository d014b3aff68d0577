/*
 * Static string helpers: a null-or-empty test and a split on one character.
 */
package unnamed;

public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Counts the separators first to size the array, then cuts between them, returning count+1
	 * pieces with empty ones kept: "a,,b" gives [a, "", b] and "," gives ["", ""]. A null s throws
	 * NullPointerException.
	 */
	public static String[] split(String s, char sep) {
        String separator = String.valueOf(sep);
        int length = s.length();
        
        int index = s.indexOf(separator, 0);
        
        int count = 0;
        
        while(index != -1 && index < length) {
            count++;
            if(index >= 0) {
                index += separator.length();
            }
            index = s.indexOf(separator, index);
        }
        
        String[] array = new String[count + 1];
        
        int start = 0;
        int end;
        for(int i = 0; i < count; i++) {
            end = s.indexOf(separator, start);
            
            //extract the substring.
            String sub = s.substring(start, end);
            
            array[i] = sub;
            
            //advance index.
            start = end + separator.length();
        }
        
        array[count] = s.substring(start);
        
        return array;
	}
}
