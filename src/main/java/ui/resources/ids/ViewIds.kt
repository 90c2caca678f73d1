package ui.resources.ids

import com.aventri.climateworks300001428.R

/** View ids of the contact requests screen and its cards. */
object ViewIds {
    val contactRequestsView = R.id.contactRequestsView
    val viewYouAreSet = R.id.viewYouAreSet
    val viewImage = R.id.viewImage
    val ivDefaultProfile = R.id.ivDefaultProfile
    val ivProfileImage = R.id.ivProfileImage
    val tvName = R.id.tvName
    val tvProfile = R.id.tvProfile
    val flInterests = R.id.flInterests
    val ivConnect = R.id.ivConnect
    val ivDecline = R.id.ivDecline
    val tvSkip = R.id.tvSkip
}
