package sdk.core.data.collection.snapshot.model

/** Signal strength readings of the serving network. */
class SignalStrengthState(
  var gsmSignalStrength: Int? = null,
  var gsmBitErrorRate: Int? = null,
  var cdmaDbm: Int? = null,
  var cdmaEcio: Int? = null,
  var evdoDbm: Int? = null,
  var evdoEcio: Int? = null,
  var evdoSnr: Int? = null,
  var stringValue: String? = null,
  var time: Long? = null
)
