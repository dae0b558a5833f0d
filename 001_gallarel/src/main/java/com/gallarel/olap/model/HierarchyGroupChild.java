/*
 * Pairs a field key with an optional select key. clone copies both strings into a new instance,
 * getHasSelectKey reports whether a select key is non-empty, and CompareContent treats two
 * instances as equal in content when both keys match by string equality.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.data.IContentComparable;
import com.gallarel.olap.data.Utility;

public class HierarchyGroupChild implements IContentComparable<HierarchyGroupChild>,Cloneable
{
    @Override
	public Object clone() throws CloneNotSupportedException 
	{
        HierarchyGroupChild nItem = new HierarchyGroupChild();

        nItem.FieldKey = this.FieldKey;
        nItem.SelectKey = this.SelectKey;
        return nItem;
	}
    public String FieldKey;
    public String SelectKey;
    public boolean getHasSelectKey()
    {
        return !Utility.IsNullOrEmpty(SelectKey);
    }
	@Override
	public boolean CompareContent(HierarchyGroupChild obj) 
	{
		if (obj==null)
			return false;
		if (this.FieldKey.equals(obj.FieldKey)==false)
			return false;
		if (this.SelectKey.equals(obj.SelectKey)==false)
			return false;
		return true;
	}
}
