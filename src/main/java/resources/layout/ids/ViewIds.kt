package resources.layout.ids

import com.aventri.climateworks300001428.R

/** View ids of the contact list screens: the search field, the header rows and the contact cards. */
object ViewIds {
    val searchView = R.id.searchView
    val tvHeader = R.id.tvHeader
    val ivEdit = R.id.ivEdit
    val tvDone = R.id.tvDone
    val viewProgress = R.id.viewProgress
    val progressBar = R.id.progressBar
    val tvInitial = R.id.tvInitial
    val ivProfile = R.id.ivProfile
    val tvFirstName = R.id.tvFirstName
    val tvLastName = R.id.tvLastName
    val tvFunction = R.id.tvFunction
    val tvCompany = R.id.tvCompany
    val ivRemove = R.id.ivRemove
    val ivNote = R.id.ivNote
    val viewInterest = R.id.viewInterest
    val interest = R.id.interest
    val tempInterest = R.id.tempInterest
    val labelNoInterests = R.id.labelNoInterests
    val topSeparator = R.id.topSeparator
    val bottomSeparator = R.id.bottomSeparator
    val tvStatus = R.id.tvStatus
    val tvConnect = R.id.tvConnect
}
