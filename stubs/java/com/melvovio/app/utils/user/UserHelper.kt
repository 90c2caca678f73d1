// Stand-in for the signed-in user: the sign-in, outside this code, keeps the user's id and e-mail in the
// app's preferences file "app" under the keys "user_id" and "user_email".
package com.melvovio.app.utils.user

import android.content.Context
import android.content.SharedPreferences
import com.melvovio.app.TCApplication

object UserHelper {
    fun getUserId(context: Context?): String? = preferences(context).getString("user_id", null)

    fun getUserEmail(context: Context?): String? = preferences(context).getString("user_email", null)

    fun isLoggedIn(): Boolean = !getUserId(null).isNullOrEmpty()

    private fun preferences(context: Context?): SharedPreferences =
        (context ?: TCApplication.context).getSharedPreferences("app", Context.MODE_PRIVATE)
}
