package unnamed;

public final class StringUtil {
	static {
		new Boolean(true);
		new Boolean(false);
	}

	private StringUtil() {
	}

	/**
	 * Null counts as empty.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * The result always has one more element than separators found. Empty pieces are kept,
	 * including leading and trailing ones.
	 */
	public static String[] split(String s, char sep) {
        String d = String.valueOf(sep);
        int l = s.length();
        
        int index = s.indexOf(d, 0);
        
        int count = 0;
        
        while(index != -1 && index < l) {
            count++;
            if(index >= 0) {
                index += d.length();
            }
            index = s.indexOf(d, index);
        }
        
        String[] array = new String[count + 1];
        
        int start = 0;
        int end;
        for(int i = 0; i < count; i++) {
            end = s.indexOf(d, start);
            
            //extract the substring.
            String sub = s.substring(start, end);
            
            array[i] = sub;
            
            //advance index.
            start = end + d.length();
        }
        
        array[count] = s.substring(start);
        
        return array;
	}
}
