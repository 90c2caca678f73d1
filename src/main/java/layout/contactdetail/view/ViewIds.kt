package layout.contactdetail.view

import com.aventri.climateworks300001428.R

/** View ids of the contact detail screen. */
object ViewIds {
    val scrollView = R.id.scrollView
    val viewBackground = R.id.viewBackground
    val contactImageView = R.id.contactImageView
    val ivDefaultProfile = R.id.ivDefaultProfile
    val linear_layout_add_interest = R.id.linear_layout_add_interest
}
