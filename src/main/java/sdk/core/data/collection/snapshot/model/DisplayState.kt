package sdk.core.data.collection.snapshot.model

/** Network type as shown to the user, with its override. */
class DisplayState(
  var networkTypeInt: Int? = null,
  var overrideNetworkTypeInt: Int? = null,
  var networkTypeUpdateTime: Long? = null
)
