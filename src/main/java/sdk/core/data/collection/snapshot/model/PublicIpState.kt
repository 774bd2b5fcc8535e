package sdk.core.data.collection.snapshot.model

/** Last known public IP addresses. */
class PublicIpState(
  var ip: String? = null,
  var timestamp: Long? = null,
  var ips: String? = null
)
