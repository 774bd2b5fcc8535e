package sdk.core.data.collection.snapshot.model

/** Traffic counters: the delta since the last reading, over interval, and the totals. */
class DataTrafficStats(
  var txBytesWifi: Long? = null,
  var rxBytesWifi: Long? = null,
  var txBytesCell: Long? = null,
  var rxBytesCell: Long? = null,
  var interval: Int? = null,
  var txDropsWifi: Long? = null,
  var txPacketsWifi: Long? = null,
  var txDropsCell: Long? = null,
  var txPacketsCell: Long? = null,
  var rxDropsWifi: Long? = null,
  var rxPacketsWifi: Long? = null,
  var rxDropsCell: Long? = null,
  var rxPacketsCell: Long? = null,
  var totTxDropsWifi: Long? = null,
  var totTxPacketsWifi: Long? = null,
  var totTxDropsCell: Long? = null,
  var totTxPacketsCell: Long? = null,
  var totRxDropsWifi: Long? = null,
  var totRxPacketsWifi: Long? = null,
  var totRxDropsCell: Long? = null,
  var totRxPacketsCell: Long? = null,
  var totRxBytesCell: Long? = null,
  var totRxBytesWifi: Long? = null,
  var totTxBytesCell: Long? = null,
  var totTxBytesWifi: Long? = null
)
