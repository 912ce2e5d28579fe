package com.renvibex.chosecountry.country;

/**
 * A simple class that stores the necessary sort key data.
 */
public class CountrySortToken {
    /**
     * All fields start as empty strings rather than null until assigned.
     */
    public String simpleSpell = "";
    public String wholeSpell = "";
    public String chName = "";
}
