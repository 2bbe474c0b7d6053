/*
 * Voice interaction service that adds no overrides to CommunicationVoiceInteractionService.
 */
package com.valmetia.imemodule.assistant

import com.valmetia.imemodule.communication.capture.CommunicationVoiceInteractionService

class YouzanVoiceInteractionService : CommunicationVoiceInteractionService()
