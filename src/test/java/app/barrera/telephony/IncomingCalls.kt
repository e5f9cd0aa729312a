package app.barrera.telephony

import android.net.Uri
import android.telecom.Call
import android.telecom.ParcelableCall

/**
 * A Call.Details as telecom builds it for the screening service.
 */
fun callDetails(number: String, direction: Int = Call.Details.DIRECTION_INCOMING): Call.Details =
    Call.Details.createFromParcelableCall(
        ParcelableCall.ParcelableCallBuilder()
            .setId("call-$number")
            .setHandle(Uri.fromParts("tel", number, null))
            .setCallDirection(direction)
            .setCannedSmsResponses(emptyList())
            .setChildCallIds(emptyList())
            .setConferenceableCallIds(emptyList())
            .createParcelableCall(),
    )
