package intents

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.zenmedex.model.Organization

/**
 * Builds the intents that open a screen for a deep link. The link goes in as the intent's data;
 * the dashboard reads the institute search under HASH_MAP_KEY and the card extras by name, each as text (a
 * missing one as empty text).
 */
class IntentFactory {

    fun verifyCodeActivityIntent(context: Context, uri: Uri, target: Class<*>): Intent {
        return Intent(context, target).setData(uri)
    }

    fun searchIntent(
        context: Context, target: Class<*>, bundle: Bundle, filters: HashMap<String, String?>, uri: Uri?
    ): Intent {
        bundle.putSerializable("HASH_MAP_KEY", filters)
        return Intent(context, target).setData(uri).putExtras(bundle)
    }

    fun startWithInstitute(
        activity: Activity, target: Class<*>, bundle: Bundle, filters: HashMap<String, String?>, uri: Uri?
    ) {
        activity.startActivity(searchIntent(activity, target, bundle, filters, uri))
    }

    fun startWithCard(
        activity: Activity, target: Class<*>, bundle: Bundle, selectDataPosition: String?, cardName: String?,
        organization: Organization?, imagePath: String?, fromPic: String?, uri: Uri?
    ) {
        bundle.putString("CARD_NAME", cardName.orEmpty())
        bundle.putString("SELECT_DATA_POSITION", selectDataPosition.orEmpty())
        bundle.putParcelable("ORGANIZATION_MODEL", organization)
        bundle.putString("IMAGE_PATH", imagePath.orEmpty())
        bundle.putString("FROM_PIC", fromPic.orEmpty())
        activity.startActivity(Intent(activity, target).setData(uri).putExtras(bundle))
    }

    companion object {
        /**
         * The institute search the dashboard opens with (keys as BaseDashboardActivity reads them).
         */
        fun searchFilter(
            instituteValue: String?, instituteName: String?, organisationName: String?, countryCode: String?,
            latitude: String?, longitude: String?, zipCode: String?, radius: String?,
            userCountryShortName: String?, phoneCountryShortName: String?, organisationModel: String?
        ): HashMap<String, String?> {
            return hashMapOf(
                "INSTITUTE_VALUE" to instituteValue,
                "institute_name" to instituteName,
                "ORGANISATION_NAME" to organisationName,
                "ORGANISATION_COUNTRY_CODE" to countryCode,
                "ORGANISATION_LATITUDE" to latitude,
                "ORGANISATION_LONGITUDE" to longitude,
                "ORGANISATION_ZIP_CODE" to zipCode,
                "ORGANISATION_RADIUS" to radius,
                "USER_COUNTRY_SHORT_NAME" to userCountryShortName,
                "PHONE_COUNTRY_SHORT_NAME" to phoneCountryShortName,
                "ORGANISATION_MODEL" to organisationModel
            )
        }
    }
}
