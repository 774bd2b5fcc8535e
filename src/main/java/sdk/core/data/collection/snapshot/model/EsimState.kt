package sdk.core.data.collection.snapshot.model

/** eSIM state of the device. */
class EsimState(
  var enabled: Boolean? = null,
  var osVersion: String? = null,
  var defaultEuiccCardId: Int? = null
)
