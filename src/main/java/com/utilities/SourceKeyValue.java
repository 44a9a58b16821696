/*
 * Resolves values for card form fields from stored data. getSourceKeyValue maps a "profile:user"
 * source key to the matching entry in the user info store and reformats the birth date;
 * getSourceValueForExternalDeepLink looks a key up in the session's mapping;
 * isProfileUserDataAvailable compares card field values against the stored profile. Unknown
 * sources or keys, and null results, come back as an empty string.
 */
package com.utilities;

import com.telsanor.model.submodel.CardFields;
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo;
import com.dorbedex.dorbedex.SessionState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import timber.log.Timber;

public class SourceKeyValue {

    public static String getSourceKeyValue(String fieldSource, String fieldSourceKeyValue, String dateFormatToConvert, DatabaseHelperDashBoardInfo dashBoardInfo) {

        String fieldValue = "";

        // String.valueOf turns a null source into "null", so no exception is raised here. The
        // source match ignores case, but the switch keys below must match exactly.
        if (String.valueOf(fieldSource).equalsIgnoreCase("profile:user"))
        {
            switch (String.valueOf(fieldSourceKeyValue)) {

                case "first_name":
                    fieldValue = dashBoardInfo.getUserInfo("first_name");
                    break;

                case "last_name":
                    fieldValue = dashBoardInfo.getUserInfo("last_name");
                    break;

                case "full_name":
                    fieldValue = dashBoardInfo.getUserInfo("full_name");
                    break;

                // The stored date is first converted to ISO form, then rendered in the requested
                // format; any failure is logged and the value stays empty.
                case "dob":

                    try
                    {
                        DateFormats dateFormats = new DateFormats();

                        String   formatedDate = dateFormats.convertDateOfBirthInToIsoFormat(dashBoardInfo.getUserInfo("user_dob"));
                        fieldValue= dateFormats.convertIsoFormatToDateAsDateFormat(formatedDate, dateFormatToConvert);

                    }
                    catch (Exception e)
                    {
                        Timber.d(e);
                    }

                    break;

                // Most keys read a differently named store entry, so "gender" reads "user_gender".
                case "gender":

                    fieldValue = dashBoardInfo.getUserInfo("user_gender");

                    break;

                case "country":

                    fieldValue = dashBoardInfo.getUserInfo("user_country");

                    break;

                case "state":

                    fieldValue = dashBoardInfo.getUserInfo("user_state");

                    break;

                case "city":

                    fieldValue = dashBoardInfo.getUserInfo("user_city");

                    break;

                case "zip":

                    fieldValue = dashBoardInfo.getUserInfo("user_zip");

                    break;

                case "street":

                    fieldValue = dashBoardInfo.getUserInfo("user_street");

                    break;
            }
        }
        // A null from the store becomes an empty string.
        return fieldValue != null ? fieldValue : "";
    }

    public static String getSourceValueForExternalDeepLink(String fieldSourceKeyValue)
    {
        String fieldValue = null;
        // Scans every entry instead of a direct lookup so that the key match ignores case; when
        // several keys match, the last one iterated wins.
        Iterator it =  SessionState.getInstance().getMapping().entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            if (fieldSourceKeyValue.equalsIgnoreCase(entry.getKey().toString()))
            {
                // Plus signs become spaces, so "John+Smith" gives "John Smith".
                fieldValue = entry.getValue().toString().replace("+", " ");
            }
        }

        return Utils.isNull(fieldValue) ? "" : fieldValue;
    }

    // True when any profile-backed field differs from the stored user profile
    public static boolean isProfileUserDataAvailable(DatabaseHelperDashBoardInfo dashBoardInfo, ArrayList<CardFields> cardFields)
    {
        boolean isProfileUserDataAvailable = false;
        int i;

        // An empty list returns false.
        if (cardFields.size() > 0)
        {
            for (i = 0; i < cardFields.size(); i++)
            {

                // Only fields sourced from the user profile are checked; all others are skipped.
                if (!Utils.isNull(cardFields.get(i).getFieldSource()) && cardFields.get(i).getFieldSource().equalsIgnoreCase("profile:user"))
                {
                    // Only first_name, last_name, full_name and country are compared; other
                    // profile keys never set the flag.
                    switch (String.valueOf(cardFields.get(i).getFieldSourceKey())) {

                        case "first_name":
                            // Spaces are stripped and case is ignored before comparing, so "Mary
                            // Ann" equals "maryann"; both the field value and the stored value
                            // must be non-null.
                            if(!cardFields.get(i).getFieldValue().replace(" ", "").equalsIgnoreCase(dashBoardInfo.getUserInfo("first_name").replace(" ", "")))
                            {
                                isProfileUserDataAvailable =true;
                            }
                            break;

                        case "last_name":
                            if (!cardFields.get(i).getFieldValue().replace(" ", "").equalsIgnoreCase(dashBoardInfo.getUserInfo("last_name").replace(" ", "")))
                            {
                                isProfileUserDataAvailable = true;
                            }
                            break;

                        case "full_name":
                            if (!cardFields.get(i).getFieldValue().replace(" ", "").equalsIgnoreCase(dashBoardInfo.getUserInfo("full_name").replace(" ", "")))
                            {
                                isProfileUserDataAvailable = true;
                            }
                           break;

                        case "country":

                            // Country is compared against the "user_country" entry.
                            if (!cardFields.get(i).getFieldValue().replace(" ", "").equalsIgnoreCase(dashBoardInfo.getUserInfo("user_country").replace(" ", "")))
                            {
                                isProfileUserDataAvailable = true;
                            }
                            break;
                    }
                }
            }
        }
        // The loop never stops early; a single mismatch anywhere makes the result true.
        return isProfileUserDataAvailable;
    }

}
