/*
 * Saves the profile text through a new CustomerAnalysisStore, passing the model's userId and
 * peerName with it.
 */
package com.valmetia.imemodule.service

import com.valmetia.imemodule.communication.ui.RecognitionPanelModel
import com.valmetia.imemodule.ui.main.CustomerAnalysisStore

internal fun ImeService.saveCustomerProfile(model: RecognitionPanelModel, profile: String) {
    CustomerAnalysisStore(this).save(model.userId, model.peerName, profile)
}
