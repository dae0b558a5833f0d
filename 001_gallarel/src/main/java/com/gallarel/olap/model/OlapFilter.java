/*
 * Holds the filter of one OLAP field and tests values against it. A dimension filter keeps a list
 * of unique strings and checks a key with CheckDimensionFilter, using the FilterType code to
 * choose the match (equal, contains, range, prefix or suffix). A measure filter checks a number
 * with CheckMeasureFilter against one or two conditions, joined by MeasureAndOrOperator.
 * getHasValue decides whether the filter applies at all, and CheckDimensionFilter asks it first.
 * clone and CompareContent treat the value list as ordered.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.IDisposable;
import com.gallarel.olap.data.IContentComparable;
import com.gallarel.olap.data.Utility;

import java.util.Iterator;
import java.util.Vector;

/**
 * Measure bounds start as NaN, and FilterType and FilterKind start at 0.
 */
public class OlapFilter implements Cloneable,IContentComparable<OlapFilter>, IDisposable {
    public OlapFilter()
    {
        this.Init();
    }
    /**
     * FilterType is set before Init, and Init does not change it.
     */
    public OlapFilter(int filterType)
    {
        this.FilterType = filterType;
        this.Init();
    }
    /**
     * With NaN as the bound, each comparison is false except "not equal", which is true.
     */
    private void Init() {
        this.MeasureFilterValueA = Double.NaN;
        this.MeasureFilterValueB = Double.NaN;
    }
    /**
     * After Dispose the value list is null, so getValuesCount gives 0 and getHasValue gives false
     * for a dimension filter.
     */
    @Override
    public void Dispose() {
        if (this.mValues != null) {
            this.mValues.clear();
            this.mValues = null;
        }
    }
    public int FilterType = 0;
    public int FilterKind = 0; //0 = by dimension, 1 = by measure
    public int MeasureFilterTypeA = 0; //0 = =, 1 > 2 >= 3 < 4 <= 5 <>
    public int MeasureFilterTypeB = 0;
    public double MeasureFilterValueA;
    public double MeasureFilterValueB;
    public boolean HasMeasureFilter = false;
    public int MeasureAndOrOperator = 0; //0 = condition A only, 2 = and, otherwise or

    private Vector<String> mValues;

    public void Clear() {
        if (this.mValues != null) {
            this.mValues.clear();
        }
    }
    /**
     * Creates the list when it is first needed, and skips any value the list already holds, so a
     * list built by Add has no repeated values.
     */
    public void Add(String value) {
        if (this.mValues == null) {
            this.mValues = new Vector<String>();
        }
        if (this.mValues.contains(value) == false) {
            this.mValues.add(value);
        }
    }
    /**
     * Creates an empty list when none exists, so getValues no longer returns null after this call.
     * Vector.remove takes out only the first equal entry.
     */
    public void Remove(String value) {
        if (this.mValues == null) {
            this.mValues = new Vector<String>();
        }
        if (this.mValues.contains(value) == true) {
            this.mValues.remove(value);
        }
    }
    public Vector<String> getValues() {
        return this.mValues;
    }
    /**
     * Stores the given vector itself, and does not check for repeated values.
     */
    public void setValues(Vector<String> value) {
        this.mValues = value;
    }
    public int getValuesCount() {
        if (this.mValues == null)
            return 0;
        return this.mValues.size();
    }

    /**
     * A measure filter (FilterKind 1) applies when HasMeasureFilter is set. Any other kind needs a
     * non-empty value list, and range type 4 needs at least two values.
     */
    public Boolean getHasValue()
    {
        if (this.FilterKind == 1)
        {
            return this.getHasMeasureFilter();
        }
        else
        {
            if (this.mValues == null) {
                return false;
            }
            if (this.FilterType == 4)
            {
                return this.mValues.size() >= 2;
            }
            else {
                return !this.mValues.isEmpty();
            }
        }
    }

    public Boolean getHasMeasureFilter() {
        return this.HasMeasureFilter;
    }

    /**
     * Passes every value when no measure filter is set. Condition A is always checked. Condition B
     * is checked only when MeasureAndOrOperator is not 0. A type code outside 0 to 5 makes that
     * condition false. Example: A is ">= 10" and B is "< 20" with operator 2; then 15 passes and
     * 25 fails. With operator 1, both pass.
     */
    public Boolean CheckMeasureFilter(double value) {
        if (this.getHasMeasureFilter() != true) {
            return true;
        }
        Boolean resultA = false;
        switch (this.MeasureFilterTypeA)
        {
            case 0:
                resultA = value == this.MeasureFilterValueA;
                break;
            case 1:
                resultA = value > this.MeasureFilterValueA;
                break;
            case 2:
                resultA = value >= this.MeasureFilterValueA;
                break;

            case 3:
                resultA = value < this.MeasureFilterValueA;
                break;
            case 4:
                resultA = value <= this.MeasureFilterValueA;
                break;
            case 5:
                resultA = value != this.MeasureFilterValueA;
                break;
        }
        if (this.MeasureAndOrOperator == 0) {
            return resultA;
        }
        Boolean resultB = false;
        switch (this.MeasureFilterTypeB)
        {
            case 0:
                resultB = value == this.MeasureFilterValueB;
                break;
            case 1:
                resultB = value > this.MeasureFilterValueB;
                break;
            case 2:
                resultB = value >= this.MeasureFilterValueB;
                break;

            case 3:
                resultB = value < this.MeasureFilterValueB;
                break;
            case 4:
                resultB = value <= this.MeasureFilterValueB;
                break;
            case 5:
                resultB = value != this.MeasureFilterValueB;
                break;
        }
        if (this.MeasureAndOrOperator == 2)
        {
            return resultA && resultB;
        }
        else
        {
            return resultA || resultB;
        }

    }

    /**
     * Returns true when the key meets the condition chosen by FilterType, and false when the
     * filter has no values or the type is unknown. Odd types 1 and 3 are the positive matches
     * (equal to a value, contains a value). The even types 0, 2, 4 and 6 and type 5 are negative
     * matches: they return true only when no value matches.
     */
    public boolean CheckDimensionFilter(String key) {
        boolean hasvalue = false;
        if (this.getHasValue()==false) {
            return false;
        }
        Iterator<String> itr = this.mValues.iterator();
        switch (this.FilterType)
        {
            case 0: //not equal
                for (;itr.hasNext();) {
                    String item = itr.next();
                    if (Utility.StringEquals(key, item)) {
                        hasvalue = true;
                        break;
                    }
                }
                if (hasvalue == false) {
                    return true;
                }
                break;
            // Returns true only when the key equals one of the values.
            case 1:
                for (;itr.hasNext();) {
                    String item = itr.next();
                    if (Utility.StringEquals(key, item)) {
                        return true;
                    }
                }
                return false;
            case 2:
                for (;itr.hasNext();) {
                    String item = itr.next();
                    // An empty filter value matches only a null or empty key. Any other value
                    // matches when it occurs anywhere in the key.
                    if (Utility.IsNullOrEmpty(item) == true) {
                        if (Utility.IsNullOrEmpty(key) == true) {
                            hasvalue = true;
                            break;
                        }
                    }
                    else {
                        if (key.indexOf(item) >= 0) {
                            hasvalue = true;
                            break;
                        }
                    }
                }
                if (hasvalue == false) {
                    return true;
                }
                break;
            case 3:
                for (;itr.hasNext();) {
                    String item = itr.next();
                    if (Utility.IsNullOrEmpty(item) == true) {
                        if (Utility.IsNullOrEmpty(key) == true) {
                            return true;
                        }
                    }
                    else {
                        if (key.indexOf(item) >= 0) {
                            return true;
                        }
                    }
                }
                return false;
            case 4: //not between the first two values
                // Uses the first two values as inclusive bounds with String.compareTo, which
                // compares characters, not numbers. Example: with bounds "a" and "m", the key "b"
                // lies inside, so the result is false; the key "z" lies outside, so the result is
                // true. With bounds "1" and "5", the key "10" counts as inside.
                if (this.mValues.size() >= 2) {
                    String from = this.mValues.get(0);
                    String to = this.mValues.get(1);
                    if (!((key.compareTo(from) >= 0) && (key.compareTo(to) <= 0))) {
                        return true;
                    }
                }
                return false;
            case 5://not beginning with...
                for (;itr.hasNext();) {
                    String item = itr.next();
                    if (key.startsWith(item)) {
                        hasvalue = true;
                        break;
                    }
                }
                if (hasvalue == false) {
                    return true;
                }
                break;
            case 6://not ending with...
                for (;itr.hasNext();) {
                    String item = itr.next();
                    if (key.endsWith(item)) {
                        hasvalue = true;
                        break;
                    }
                }
                if (hasvalue == false) {
                    return true;
                }
                break;
            default:
                return false;
        }
        return false;

    }

    @Override
    public Object clone() {

        // Copies the fields one by one into a new filter. It does not call Object.clone.
        OlapFilter clone = new OlapFilter();
        clone.FilterType = this.FilterType;
        clone.FilterKind = this.FilterKind;
        clone.MeasureFilterTypeA = this.MeasureFilterTypeA;
        clone.MeasureFilterTypeB = this.MeasureFilterTypeB;
        clone.MeasureFilterValueA = this.MeasureFilterValueA;
        clone.MeasureFilterValueB = this.MeasureFilterValueB;
        clone.MeasureAndOrOperator = this.MeasureAndOrOperator;
        clone.HasMeasureFilter = this.HasMeasureFilter;
        // A source without a list gives a copy without a list. Otherwise the values are added back
        // in order through Add, which skips any value already added.
        if (this.mValues != null) {
            clone.Clear();
            Iterator<String> itr = this.mValues.iterator();

            for (; itr.hasNext();) {
                String item = itr.next();
                clone.Add(item);
            }
        }
        return clone;
    }

    /**
     * Compares the content between the current IContentComparable class and another IContentComparable.
     *
     * @param objFilter the instance of specified class to be compared
     * @return true if the content of 'objFilter' is the same to content of current IContentComparable class; otherwise false.
     */
    @Override
    public boolean CompareContent(OlapFilter objFilter)
    {
        if (objFilter == null)
        {
            return false;
        }
        if (objFilter.FilterType != this.FilterType)
        {
            return false;
        }
        // The value counts are checked first, so the indexed loop below never reads past the end
        // of the other list.
        if (objFilter.getValuesCount() != this.getValuesCount())
        {
            return false;
        }
        if (objFilter.getHasValue() != this.getHasValue())
        {
            return false;
        }

        if (objFilter.FilterKind != this.FilterKind) {
            return false;
        }
        if (objFilter.MeasureFilterTypeA != this.MeasureFilterTypeA) {
            return false;
        }
        if (objFilter.MeasureFilterTypeB != this.MeasureFilterTypeB)
        {
            return false;
        }
        // Two NaN bounds count as equal here, while == alone would call them different, so two
        // filters that were never given a measure bound still match.
        if (objFilter.MeasureFilterValueA != this.MeasureFilterValueA
                && !(Double.isNaN(objFilter.MeasureFilterValueA) && Double.isNaN(this.MeasureFilterValueA))) {
            return false;
        }
        if (objFilter.MeasureFilterValueB != this.MeasureFilterValueB
                && !(Double.isNaN(objFilter.MeasureFilterValueB) && Double.isNaN(this.MeasureFilterValueB))) {
            return false;
        }
        if (objFilter.MeasureAndOrOperator != this.MeasureAndOrOperator) {
            return false;
        }

        // Compares the values position by position, so the same values in a different order make
        // the filters differ.
        if (this.getValuesCount() > 0)
        {
            int max = this.mValues.size();
            for (int i = 0; i < max; i++)
            {
                String thisValue = this.mValues.get(i);
                String thereValue = objFilter.getValues().get(i);
                if (thisValue.equals(thereValue) == false) return false;
            }
        }
        return true;
    }
}
