/*
 * Edits the user's first name, last name and email. The phone number is shown but cannot be
 * changed. The activity fills the fields from the stored user and hands the typed values to
 * ProfileViewModel.save. save posts them to the server, then stores the updated user, posts
 * UserInfoChanged on the bus and sets saved, and that value makes the activity finish. If the
 * request fails, launchRequest drops the error, so saved is never set and the screen stays open.
 */
package com.ralvalix.pegasus.ui.profile

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.AppActivity2
import javax.inject.Inject
import org.json.JSONObject
import unnamed.BaseViewModel
import unnamed.EventBus
import unnamed.UserInfoChanged
import unnamed.launchRequest
import unnamed.setOnClick

/** The user's profile: name and email can be edited; a saved edit closes the screen. */
class ProfileActivity : AppActivity2<ProfileViewModel>() {
    override fun getViewModelClass() = ProfileViewModel::class.java

    override fun getLayoutResId() = R.layout.profile_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.profile)
        // Null when no user is stored; the fields are then left empty.
        val user = viewModel.getUserInfo()
        val first = findViewById<EditText>(R.id.edtFirstName).apply { setText(user?.firstName) }
        val last = findViewById<EditText>(R.id.edtLastName).apply { setText(user?.lastName) }
        val email = findViewById<EditText>(R.id.edtEmail).apply { setText(user?.email) }
        findViewById<TextView>(R.id.tvPhone).text = user?.phoneFormat?.number
        findViewById<Button>(R.id.btnSave).setOnClick { viewModel.save(first.text.toString(), last.text.toString(), email.text.toString()) }
        // Any value that reaches saved closes the screen; save only ever sets true.
        viewModel.saved.observe(this) { finish() }
    }
}

class ProfileViewModel @Inject constructor(private val bus: EventBus) : BaseViewModel() {
    val saved = MutableLiveData<Boolean>()

    fun getUserInfo() = api().getUserInfo()

    /** Sends the edit; once the server has it, the stored user changes and UserInfoChanged is posted. */
    fun save(firstName: String, lastName: String, email: String) = launchRequest(viewModelScope, {
        // Needs a stored user; with none, the !! throws inside the request, and the failure is
        // dropped.
        val user = api().getUserInfo()!!
        api().editProfile(JSONObject().put("userId", user.userId).put("fleetId", user.fleetId)
            .put("firstName", firstName).put("lastName", lastName).put("email", email))
        // Changes the stored user's object only after editProfile has returned, so a failed call
        // leaves it untouched. The result is handed to the success block below.
        user.apply { this.firstName = firstName; this.lastName = lastName; this.email = email }
    }) {
        // Saving comes before the bus post, so listeners to UserInfoChanged read the new data.
        api().saveUserInfo(it)
        bus.post(UserInfoChanged())
        saved.value = true
    }
}
