/*
 * Static text helpers: substituting or removing placeholders, formatting byte sizes, wrapping and
 * shortening text, XML escaping and taking a class's simple name.
 */
package briveto.gpsplot.tools;

import java.text.DecimalFormat;

import briveto.gpsplot.Global;

/**
 * String utilities.
 */

public class MyString {
    public static DecimalFormat df1d =new DecimalFormat("0.0");
    public static DecimalFormat df2d =new DecimalFormat("0.00");
    
    public static String replaceAttr(String str,String attr,String val) {
    	int p;
    	if (val==null) val="";
    	if (val.equals("")) {
    		System.out.println(str+":"+attr+"<=>"+val);
			// With an empty value, each occurrence is cut back to the nearest '&' before it, so
			// "a=1&b=X" with attr "X" becomes "a=1". Index 0 is not examined.
			while ((p=str.indexOf(attr))!=-1) {
	    		System.out.println(str+":"+attr+"<=>"+val+" :"+p);
	    		boolean found=false;
				for (int i=p;i>0;i--)
					if (str.charAt(i)=='&') {
			    		System.out.println(str+":"+attr+"<=>"+val+" :"+p+"-"+i);
						str=str.substring(0,i)+str.substring(p+attr.length());
						found=true;
						break;
					}
				// No preceding '&': remove the attribute alone
				if (!found) str=str.substring(0,p)+str.substring(p+attr.length());
			}
    	} else {
			while ((p=str.indexOf(attr))!=-1)
				str=str.substring(0,p)+val+str.substring(p+attr.length());
    	}
		return str;
    }
    
    public static String formatMem(long mem) {
    	float val=mem;
    	String unit="b";
    	if (mem>1024*1024) { 
    		val/=1024*1024;
    		unit="Mb";
    	} else if (mem>1024) {
    		val/=1024;
    		unit="Kb";
    	} 
    	// The two-decimal text is cut to four characters. 1536 gives 1.5 and so "1.50Kb", while
    	// 200 gives "200." and loses its dot to become "200b".
    	String v=df2d.format(val).substring(0,4);
    	if (v.endsWith(".")) v=v.substring(0,3);
    	return v+unit;    
    } 
    
    public static String limitTextSize(String text,int size) {
    	String res;
    	if (text==null) res=""; else {
    		StringBuffer b=new StringBuffer();
        	String line[]=text.split("\n");
        	for (int i=0;i!=line.length;i++) {
        		while (line[i].length()>size) {
        			int c=size;
        			while ((c>0)&&(!(line[i].charAt(c)<=' '))) c--;
        			if (c==0) c=size;
        			b.append(line[i].substring(0,c));
        			c+=(line[i].charAt(c)==' '? 1 : 0);
        			line[i]=line[i].substring(c);
        			b.append("\n");
        		}
        		b.append(line[i]);
        		if (i+1!=line.length) b.append("\n");
        	}
        	res=b.toString();
    	}
    	return res;
    }
   
    public static String trunctate(String text,int size) {
    	if (text==null) text="";
    	if (text.length()>=size) {
    		// Keeps n/2 characters at each end around the 5-character marker, so a text of length
    		// 20 with size 15 keeps 5 and 5 and gives 15 characters.
    		int n=size-5;
    		text=text.substring(0,n/2)+"(...)"+text.substring(text.length()-n/2);
    	}
    	return text; 
    }
    
    public static String getClassName(Object o) {
    	String res;
    	// Class.toString gives "class" followed by the qualified name, so the last dot-separated
    	// part is the simple name, with the $ of a nested class kept.
    	String[] l=o.getClass().toString().split("\\.");
    	res=l[l.length-1];
    	return res;
    }
    
    public static String xmlEncode(String str) {
    	String res;
    	if (str==null) res="";
    	else {
			StringBuffer b=new StringBuffer();
			for (int i=0;i!=str.length();i++) {
				char c=str.charAt(i);
				switch (c) {
					case '&':
						b.append("&amp;");
						break;
					case '<':
						b.append("&lt;");
						break;
					case '>':
						b.append("&gt;");
						break;
					case '\'':
						b.append("&apos;");
						break;
					case '"':
						b.append("&quot;");
						break;
					default:
						b.append(c);	
				}
			}
			res=b.toString(); 
    	}
    	return res;
    }
    
    public static String unCrypt(String str) {
    	return str;
    }

    /**
     * Looks up the string resource, then passes it through the String form, which returns it as
     * given.
     */
    public static String unCrypt(int id) {
    	return unCrypt(Global.application.getResources().getString(id));
    }
   
}
