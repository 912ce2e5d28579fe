/*
 * Holds one country entry (name, dialing code, sort key, reserved photo); the constructor derives
 * a compact dialing code.
 */
package com.renvibex.chosecountry.country;

import android.graphics.drawable.Drawable;

public class CountryModel {

    //国家名称
    public String countryName;
    //国家码
    public String countryNumber;
    //简化的国家码 如:+86,phoneNumber
    public String simpleCountryNumber;
    public String countrySortKey;

    //头像 预留
    public Drawable contactPhoto;
    public CountryModel(String countryName, String countryNumber, String sortKey) {
        this.countryName = countryName;
        this.countryNumber = countryNumber;
        this.countrySortKey =

                sortKey;
        if(countryNumber != null) {
            // Removes every hyphen and whitespace, so "+1 - 684" becomes "+1684"; a null code
            // leaves this field null.
            this.simpleCountryNumber = countryNumber.replaceAll("\\-|\\s", "");
        }
    }
}
