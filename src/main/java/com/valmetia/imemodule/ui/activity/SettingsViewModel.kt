package com.valmetia.imemodule.ui.activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** State shared by SettingsActivity and its pages: whether the toolbar casts a shadow. */
class SettingsViewModel : ViewModel() {
    private val _toolbarShadow = MutableLiveData(true)
    val toolbarShadow: LiveData<Boolean> = _toolbarShadow

    fun disableToolbarShadow() {
        _toolbarShadow.value = false
    }
}
