package com.ralvalix.pegasus.ui.emergency

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.AppActivity2
import javax.inject.Inject
import unnamed.BaseViewModel
import unnamed.EmergencyContact
import unnamed.launchRequest
import unnamed.setOnClick

/** Emergency contacts: the list, a form to add one, a remove button on each. */
class EmergencyActivity : AppActivity2<EmergencyViewModel>() {
    override fun getViewModelClass() = EmergencyViewModel::class.java

    override fun getLayoutResId() = R.layout.emergency_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.emergency)
        val list = findViewById<LinearLayout>(R.id.llContacts)
        viewModel.contacts.observe(this) { contacts ->
            list.removeAllViews()
            contacts.forEach { list.addView(row(it)) }
        }
        val name = findViewById<EditText>(R.id.edtName)
        val phone = findViewById<EditText>(R.id.edtPhone)
        findViewById<Button>(R.id.btnAdd).setOnClick {
            if (name.text.isNotBlank() && phone.text.isNotBlank()) {
                viewModel.add(name.text.toString(), phone.text.toString())
                name.text.clear()
                phone.text.clear()
            }
        }
        viewModel.load()
    }

    private fun row(contact: EmergencyContact) = LinearLayout(this).apply {
        addView(TextView(context).apply { text = "${contact.name}  ${contact.phone?.full}" }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(Button(context).apply { setText(R.string.remove); setOnClick { viewModel.remove(contact.id!!) } })
    }
}

class EmergencyViewModel @Inject constructor() : BaseViewModel() {
    val contacts = MutableLiveData<List<EmergencyContact>>()

    fun load() = launchRequest(viewModelScope, { api().getContacts() }) { contacts.value = it.list.orEmpty() }
    fun add(name: String, phone: String) = launchRequest(viewModelScope, { api().addContact(name, phone) }) { load() }
    fun remove(id: String) = launchRequest(viewModelScope, { api().removeContact(id) }) { load() }
}
