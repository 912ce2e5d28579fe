/*
 * Builds a list of countries in onCreate from the JVM's ISO country list and the CALLING_CODES
 * table, named in the default locale, and shows it in a plain ListView. The inner adapter and the
 * click listener both read the same countries field by position. A tap returns that row's name and
 * simpleCountryNumber and finishes the screen. countries must not be replaced or reordered while
 * the list is shown, or a tap would return another row's country. loadCountries is static and
 * depends only on the locale passed to it.
 */
package com.renvibex.chosecountry.country;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Country-code picker. Lists the countries whose calling code is known, China first and the
 * others by name, each with its name in the user's language and its code ("+86"). A tap
 * returns RESULT_OK with the extras "countryName" (the shown name) and "countryNumber" (the
 * code, "+" and digits) and closes the screen.
 */
public class CountryActivity extends Activity {

    /**
     * ITU calling codes of the main countries, by ISO 3166 code. Countries missing here are not
     * offered.
     */
    private static final String[][] CALLING_CODES = {
            {"CN", "+86"}, {"HK", "+852"}, {"MO", "+853"}, {"TW", "+886"},
            {"US", "+1"}, {"CA", "+1"}, {"MX", "+52"}, {"CU", "+53"},
            {"GT", "+502"}, {"SV", "+503"}, {"HN", "+504"}, {"NI", "+505"}, {"CR", "+506"}, {"PA", "+507"},
            {"BR", "+55"}, {"AR", "+54"}, {"CL", "+56"}, {"CO", "+57"}, {"PE", "+51"}, {"VE", "+58"},
            {"EC", "+593"}, {"BO", "+591"}, {"PY", "+595"}, {"UY", "+598"},
            {"GB", "+44"}, {"IE", "+353"}, {"FR", "+33"}, {"DE", "+49"}, {"IT", "+39"}, {"ES", "+34"},
            {"PT", "+351"}, {"NL", "+31"}, {"BE", "+32"}, {"LU", "+352"}, {"CH", "+41"}, {"AT", "+43"},
            {"DK", "+45"}, {"SE", "+46"}, {"NO", "+47"}, {"FI", "+358"}, {"IS", "+354"},
            {"PL", "+48"}, {"CZ", "+420"}, {"SK", "+421"}, {"HU", "+36"}, {"RO", "+40"}, {"BG", "+359"},
            {"GR", "+30"}, {"CY", "+357"}, {"MT", "+356"}, {"TR", "+90"},
            {"RU", "+7"}, {"KZ", "+7"}, {"UA", "+380"}, {"BY", "+375"}, {"MD", "+373"},
            {"LT", "+370"}, {"LV", "+371"}, {"EE", "+372"},
            {"HR", "+385"}, {"SI", "+386"}, {"RS", "+381"}, {"BA", "+387"}, {"ME", "+382"},
            {"MK", "+389"}, {"AL", "+355"},
            {"GE", "+995"}, {"AM", "+374"}, {"AZ", "+994"},
            {"UZ", "+998"}, {"KG", "+996"}, {"TJ", "+992"}, {"TM", "+993"},
            {"JP", "+81"}, {"KR", "+82"}, {"KP", "+850"}, {"MN", "+976"},
            {"SG", "+65"}, {"MY", "+60"}, {"TH", "+66"}, {"VN", "+84"}, {"PH", "+63"}, {"ID", "+62"},
            {"MM", "+95"}, {"KH", "+855"}, {"LA", "+856"}, {"BN", "+673"},
            {"IN", "+91"}, {"PK", "+92"}, {"BD", "+880"}, {"LK", "+94"}, {"NP", "+977"}, {"AF", "+93"},
            {"IR", "+98"}, {"IQ", "+964"}, {"SA", "+966"}, {"AE", "+971"}, {"QA", "+974"}, {"KW", "+965"},
            {"BH", "+973"}, {"OM", "+968"}, {"YE", "+967"}, {"JO", "+962"}, {"LB", "+961"}, {"SY", "+963"},
            {"IL", "+972"},
            {"EG", "+20"}, {"MA", "+212"}, {"DZ", "+213"}, {"TN", "+216"}, {"LY", "+218"}, {"SD", "+249"},
            {"NG", "+234"}, {"GH", "+233"}, {"SN", "+221"}, {"CI", "+225"}, {"CM", "+237"},
            {"KE", "+254"}, {"ET", "+251"}, {"TZ", "+255"}, {"UG", "+256"}, {"RW", "+250"},
            {"AO", "+244"}, {"MZ", "+258"}, {"ZM", "+260"}, {"ZW", "+263"}, {"MG", "+261"}, {"ZA", "+27"},
            {"AU", "+61"}, {"NZ", "+64"},
    };

    /**
     * ISO code of the one country put ahead of the sorted rest. If the JVM's list lacks it or the
     * table has no code for it, the result simply has no first entry.
     */
    private static final String FIRST_COUNTRY = "CN";

    /**
     * Filled by onCreate before the adapter is set, so getCount never sees null.
     */
    private List<CountryModel> countries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locale.getDefault() is read once here, so a language change while the screen is open
        // keeps the old names until the activity is created again.
        countries = loadCountries(Locale.getDefault());
        ListView listView = new ListView(this);
        listView.setAdapter(new CountryAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes countries directly, matching getItem and getItemId, which both
                // use the position as is.
                CountryModel country = countries.get(position);
                Intent data = new Intent();
                data.putExtra("countryName", country.countryName);
                // The returned code is simpleCountryNumber, while the row's second line shows
                // countryNumber.
                data.putExtra("countryNumber", country.simpleCountryNumber);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(listView);
    }

    /**
     * The countries of Locale.getISOCountries() that have a calling code here, named in the
     * given language: China first, the others sorted by name.
     */
    static List<CountryModel> loadCountries(Locale language) {
        // The table becomes a map keyed by ISO code. Codes shared by several countries ("+1" for
        // US and CA, "+7" for RU and KZ) stay distinct because the key is the country, not the
        // code.
        Map<String, String> codes = new HashMap<String, String>();
        for (String[] entry : CALLING_CODES) {
            codes.put(entry[0], entry[1]);
        }
        CountryModel first = null;
        List<CountryModel> others = new ArrayList<CountryModel>();
        // The JVM list drives the walk, so a table entry whose ISO code the JVM does not list is
        // never offered.
        for (String iso : Locale.getISOCountries()) {
            String number = codes.get(iso);
            if (number == null) {
                continue;
            }
            // A locale with an empty language and only this country is built just to ask for the
            // country's display name.
            Locale country = new Locale("", iso);
            String name = country.getDisplayCountry(language);
            // The English name is the sort key; it orders countries whose shown names are equal.
            CountryModel model = new CountryModel(name, number,
                    country.getDisplayCountry(Locale.ENGLISH).toUpperCase(Locale.ENGLISH));
            // China is held apart so the sort below never moves it.
            if (FIRST_COUNTRY.equals(iso)) {
                first = model;
            } else {
                others.add(model);
            }
        }
        // A Collator for the display language orders names by that language's rules, not by
        // Unicode code point as String.compareTo would. For example, accented names sort next to
        // their plain letters.
        final Collator collator = Collator.getInstance(language);
        Collections.sort(others, new Comparator<CountryModel>() {
            @Override
            public int compare(CountryModel a, CountryModel b) {
                int byName = collator.compare(a.countryName, b.countryName);
                // Ties in the shown name fall back to the upper-cased English name, so equally
                // named countries keep a fixed order.
                return byName != 0 ? byName : a.countrySortKey.compareTo(b.countrySortKey);
            }
        });
        // China comes first when found, then the others. An empty table would give an empty list
        // and an empty screen.
        List<CountryModel> result = new ArrayList<CountryModel>();
        if (first != null) {
            result.add(first);
        }
        result.addAll(others);
        return result;
    }

    private class CountryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return countries.size();
        }

        @Override
        public Object getItem(int position) {
            return countries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position, so ids are only meaningful while countries stays
            // unchanged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as is. Only a null convertView inflates the platform's
                // two-line layout, whose text1 takes the name and text2 the code.
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            CountryModel country = countries.get(position);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(country.countryName);
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(country.countryNumber);
            return convertView;
        }
    }
}
