/*
 * Holds address parts and coordinates and builds display strings from them. getDisplayAddress
 * prefers an explicitly set localized string. Otherwise it joins the parts largest-first with no
 * separators when the default locale's language is Chinese, and smallest-first with ", " and US
 * state abbreviations for any other language. formatAddress follows the type fixed at construction
 * and produces a brief or full form joined by bare commas. Every field is mutable, may be null,
 * and is never validated.
 */
package com.melnovan.map.model;

import android.text.TextUtils;

import java.util.Locale;

public class Address2 {

    /**
     * The two recognised type values; with any other type formatAddress returns an empty string.
     */
    public static final int FORMAT_BRIEF = 11;
    public static final int FORMAT_FULL = 12;

    /**
     * Chooses the formatAddress layout only; getDisplayAddress ignores it.
     */
    private int type;
    private double latitude;
    private double longitude;
    /**
     * FORMAT_FULL uses formattedAddress verbatim when it is non-empty, while localizedAddress
     * overrides every other source in getDisplayAddress.
     */
    private String formattedAddress;
    private String localizedAddress;

    /**
     * Each builder checks these parts with TextUtils.isEmpty and skips null or empty ones instead
     * of writing placeholders.
     */
    private String country;
    private String state;
    private String city;
    private String district;
    private String street;

    public Address2(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    /**
     * Returns the localized string when it is set and non-empty. Otherwise it builds text from the
     * parts on every call and caches nothing, so later setter calls change the result.
     */
    public String getDisplayAddress() {
        if (!TextUtils.isEmpty(localizedAddress)) {
            return localizedAddress;
        } else {
            Locale locale = Locale.getDefault();
            // Only the language code is compared, so every Chinese region or script variant takes
            // the concatenated path.
            boolean isZh = TextUtils.equals(locale.getLanguage(), Locale.CHINESE.getLanguage());
            return isZh ? concatChineseAddress() : joinEnglishAddress();
        }
    }

    public void setLocalizedAddress(String address) {
        localizedAddress = address;
    }

    /**
     * Never returns null. Example: FORMAT_FULL with no formattedAddress, city "Springfield", empty
     * street and district "Downtown" gives "Springfield,Downtown"; FORMAT_BRIEF with street "Main
     * St", city "Austin" and state "Texas" gives "Main St,Austin,TX".
     */
    public String formatAddress() {
        String result = "";

        switch (type) {

            case FORMAT_FULL:
                if (!TextUtils.isEmpty(formattedAddress)) {
                    result = formattedAddress;
                } else {
                    // commaed records that something is already in the builder, so a comma appears
                    // only between parts and never at the start.
                    boolean commaed = false;
                    StringBuilder builder = new StringBuilder();
                    if (!TextUtils.isEmpty(city)) {
                        builder.append(city);
                        commaed = true;
                    }
                    if (!TextUtils.isEmpty(street)) {
                        if (commaed) {
                            builder.append(",");
                        }
                        builder.append(street);
                    } else if (!TextUtils.isEmpty(district)) {
                        if (commaed) {
                            builder.append(",");
                        }
                        builder.append(district);
                    }
                    result = builder.toString();
                }
                break;

            case FORMAT_BRIEF:
                boolean commaed = false;
                StringBuilder builder = new StringBuilder();
                if (!TextUtils.isEmpty(street)) {
                    builder.append(street);
                    commaed = true;
                }
                if (!TextUtils.isEmpty(city)) {
                    if (commaed) {
                        builder.append(",");
                    }
                    builder.append(city);
                    commaed = true;
                }
                // A state that is not a listed US name abbreviates to "" and is left out entirely
                // rather than written in full.
                String stateAbbr = toStateAbbreviation(state);
                if (!TextUtils.isEmpty(stateAbbr)) {
                    if (commaed) {
                        builder.append(",");
                    }
                    builder.append(stateAbbr);
                }
                result = builder.toString();
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Exact, case-sensitive match on the full English names of the fifty US states and District of
     * Columbia. Anything else, including null, empty, "texas" or a non-US region, returns "" and
     * never null.
     */
    public String toStateAbbreviation(String state) {
        String abbr = "";
        // The guard is needed because a switch on a null String throws.
        if (!TextUtils.isEmpty(state)) {
            switch (state) {
                case "Alabama":
                    abbr = "AL";
                    break;
                case "Alaska":
                    abbr = "AK";
                    break;
                case "Arizona":
                    abbr = "AZ";
                    break;
                case "Arkansas":
                    abbr = "AR";
                    break;
                case "California":
                    abbr = "CA";
                    break;
                case "Colorado":
                    abbr = "CO";
                    break;
                case "Connecticut":
                    abbr = "CT";
                    break;
                case "Delaware":
                    abbr = "DE";
                    break;
                case "District of Columbia":
                    abbr = "DC";
                    break;
                case "Florida":
                    abbr = "FL";
                    break;
                case "Georgia":
                    abbr = "GA";
                    break;
                case "Hawaii":
                    abbr = "HI";
                    break;
                case "Idaho":
                    abbr = "ID";
                    break;
                case "Illinois":
                    abbr = "IL";
                    break;
                case "Indiana":
                    abbr = "IN";
                    break;
                case "Iowa":
                    abbr = "IA";
                    break;
                case "Kansas":
                    abbr = "KS";
                    break;
                case "Kentucky":
                    abbr = "KY";
                    break;
                case "Louisiana":
                    abbr = "LA";
                    break;
                case "Maine":
                    abbr = "ME";
                    break;
                case "Maryland":
                    abbr = "MD";
                    break;
                case "Massachusetts":
                    abbr = "MA";
                    break;
                case "Michigan":
                    abbr = "MI";
                    break;
                case "Minnesota":
                    abbr = "MN";
                    break;
                case "Mississippi":
                    abbr = "MS";
                    break;
                case "Missouri":
                    abbr = "MO";
                    break;
                case "Montana":
                    abbr = "MT";
                    break;
                case "Nebraska":
                    abbr = "NE";
                    break;
                case "Nevada":
                    abbr = "NV";
                    break;
                case "New Hampshire":
                    abbr = "NH";
                    break;
                case "New Jersey":
                    abbr = "NJ";
                    break;
                case "New Mexico":
                    abbr = "NM";
                    break;
                case "New York":
                    abbr = "NY";
                    break;
                case "North Carolina":
                    abbr = "NC";
                    break;
                case "North Dakota":
                    abbr = "ND";
                    break;
                case "Ohio":
                    abbr = "OH";
                    break;
                case "Oklahoma":
                    abbr = "OK";
                    break;
                case "Oregon":
                    abbr = "OR";
                    break;
                case "Pennsylvania":
                    abbr = "PA";
                    break;
                case "Rhode Island":
                    abbr = "RI";
                    break;
                case "South Carolina":
                    abbr = "SC";
                    break;
                case "South Dakota":
                    abbr = "SD";
                    break;
                case "Tennessee":
                    abbr = "TN";
                    break;
                case "Texas":
                    abbr = "TX";
                    break;
                case "Utah":
                    abbr = "UT";
                    break;
                case "Vermont":
                    abbr = "VT";
                    break;
                case "Virginia":
                    abbr = "VA";
                    break;
                case "Washington":
                    abbr = "WA";
                    break;
                case "West Virginia":
                    abbr = "WV";
                    break;
                case "Wisconsin":
                    abbr = "WI";
                    break;
                case "Wyoming":
                    abbr = "WY";
                    break;
                default:
                    break;
            }
        }
        return abbr;
    }

    /**
     * Joins state, city, district and street in that order with no separators, and never includes
     * country. For example, state "Guangdong", city "Shenzhen" and district "Futian" give
     * "GuangdongShenzhenFutian".
     */
    private String concatChineseAddress() {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(state)) {
            builder.append(state);
        }
        if (!TextUtils.isEmpty(city)) {
            builder.append(city);
        }
        if (!TextUtils.isEmpty(district)) {
            builder.append(district);
        }
        if (!TextUtils.isEmpty(street)) {
            builder.append(street);
        }
        return builder.toString();
    }

    /**
     * Joins street, district, city, state abbreviation and country with ", ". Unlike the brief
     * format it includes district and country. A non-US state is dropped while its country stays:
     * street "Main St", city "Springfield", state "Illinois" and country "United States" give
     * "Main St, Springfield, IL, United States".
     */
    private String joinEnglishAddress() {
        boolean commaed = false;
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(street)) {
            builder.append(street);
            commaed = true;
        }
        if (!TextUtils.isEmpty(district)) {
            if (commaed) {
                builder.append(", ");
            }
            builder.append(district);
            commaed = true;
        }
        if (!TextUtils.isEmpty(city)) {
            if (commaed) {
                builder.append(", ");
            }
            builder.append(city);
            commaed = true;
        }
        String stateAbbr = toStateAbbreviation(state);
        if (!TextUtils.isEmpty(stateAbbr)) {
            if (commaed) {
                builder.append(", ");
            }
            builder.append(stateAbbr);
            commaed = true;
        }
        if (!TextUtils.isEmpty(country)) {
            if (commaed) {
                builder.append(", ");
            }
            builder.append(country);
        }
        return builder.toString();
    }
}
