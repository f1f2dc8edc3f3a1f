/*
 * Decodes a named property from a connection as either one string or a list of strings, and
 * exposes it through accessors that convert between the two shapes. read takes a type code and a
 * qualified name, then the payload for that code, and returns null for any other code. The private
 * constructors split the qualified name into typeName and name. The type field decides whether
 * stringValue or listValue is set, and each accessor switches on it.
 */
package com.galtarel.foundation.api.entity.types;

import com.galtarel.foundation.api.IConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PropertyValue {
	public static final int TYPE_STRING = 0;
	public static final int TYPE_LIST = 2;

	
	private String qualifiedName;
	private String typeName;
	private String name;
	private int type;
	private String stringValue;
	public static PropertyValue read(IConnection con) throws IOException {
		int type = con.readInt();
		String qualifiedName = con.readUTF();
		switch (type) {
		case TYPE_STRING :
			return new PropertyValue(qualifiedName, con.readUTF());
			
		case TYPE_LIST :
			// A negative count is rejected before any element is read; a count of zero gives an
			// empty array.
			int count = con.readInt();
			if (count < 0) {
				throw new IOException("Invalid list length: "+count);
			}
			List<String> values = new ArrayList<String>();
			for (int i=0; i<count; i++){
				values.add(con.readUTF());
			}
			return new PropertyValue(qualifiedName, values.toArray(new String[values.size()]));
		default:
			return null;
		}
	}
	
	public String toString() {
		switch (type) {
		case TYPE_STRING :
			return "PropertyValue(STRING "+qualifiedName+"='"+stringValue+"')";
		case TYPE_LIST :
			StringBuffer sb = new StringBuffer("PropertyValue(LIST "+qualifiedName+"=");
			for (int i=0; i<listValue.length; i++){
				if (i>0) {
					sb.append(", ");
				}
				sb.append("'"+listValue[i]+"'");
			}
			sb.append(")");
			return sb.toString();
		default:
			return "PropertyValue(Nonsense)";
		}
	}
	private String[] listValue;
	public static final String version = "$Revision: 441 $ $HeadURL: svn://scm.example/FndGrid/trunk/fndAPI/src/main/java/com/galtarel/foundation/api/entity/types/PropertyValue.java $";
	
	
	public String getQualifiedName () {
		return qualifiedName;
	}
	
	
	public String getName () {
		return name;
	}
	
	
	public String getTypeName () {
		return typeName;
	}
	
	
	/**
	 * A list is joined with a bare comma, so {"a","b"} gives "a,b".
	 */
	public String getStringValue () {
		switch (type) {
		case TYPE_STRING :
			return stringValue;
		case TYPE_LIST :
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<listValue.length; i++){
				if (i>0) {
					sb.append(",");
				}
				sb.append(listValue[i]);
			}
			return sb.toString();
		default:
			return null;
		}		
	}
	
	
	/**
	 * Lists and text that is not a base-10 int both give -1, e.g. "12" gives 12 and "x" gives -1.
	 */
	public int getIntValue () {
		switch (type) {
		case TYPE_STRING :
			try {
				return Integer.parseInt(stringValue, 10);
			} catch (NumberFormatException nfe) {
				return -1;
			}
		default:
			return -1;
		}		
	}
	
	/**
	 * A single string comes back wrapped in a one-element array, so callers can treat both types
	 * as lists.
	 */
	public String[] getListValue () {
		switch (type) {
		case TYPE_STRING :
			return new String[] {stringValue};
		case TYPE_LIST :
			return listValue;
		default:
			return null;
		}		
	}
	
	// qualified name has the form "typeName:name"
	private PropertyValue (String qualifiedName) {
		super();
		this.qualifiedName = qualifiedName;
		// The split is at the first colon, so "t:a:b" gives typeName "t" and name "a:b"; with no
		// colon, indexOf is -1 and substring(0, -1) throws.
		int idx = qualifiedName.indexOf(':');
		typeName = qualifiedName.substring(0, idx);
		name = qualifiedName.substring(idx+1);		
	}
	private PropertyValue (String qualifiedName, String stringValue) {
		this(qualifiedName);
		this.type = TYPE_STRING;
		this.stringValue = stringValue;
	}
	private PropertyValue (String qualifiedName, String[] listValue) {
		this(qualifiedName);
		this.type = TYPE_LIST;
		this.listValue = listValue;
	}
}
