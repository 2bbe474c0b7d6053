package com.valmetia.imemodule.communication.model
