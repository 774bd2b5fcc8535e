package sdk.core.data.collection.snapshot.model

/** One reading of the device and network state, as TelemetryRecordMapper flattens it. */
class TelemetrySnapshot(
  var id: Long? = null,
  var time: Long? = null,
  var name: String? = null,
  var androidSdk: Int? = null,
  var androidVrs: String? = null,
  var appVrsCode: String? = null,
  var clientVrsCode: String? = null,
  var dcVrsCode: String? = null,
  var dbVrsCode: String? = null,
  var reportConfigRevision: Int? = null,
  var reportConfigId: Int? = null,
  var configHash: String? = null,
  var cohortId: String? = null,
  var networkConnectionType: Int? = null,
  var cellsInfo: String? = null,
  var experimental: String? = null,
  var mobileDataState: MobileDataState? = null,
  var subscriptionState: SubscriptionState? = null,
  var permissionState: PermissionState? = null,
  var locationState: LocationState? = null,
  var locationSettings: LocationSettings? = null,
  var subscriptionBank: SubscriptionBank? = null,
  var telephonyState: TelephonyState? = null,
  var appState: AppState? = null,
  var wifiInfo: WifiInfo? = null,
  var dhcpInfo: DhcpInfo? = null,
  var networkCapabilities: NetworkCapabilities? = null,
  var batteryState: BatteryState? = null,
  var gsmCellInfo: GsmCellInfo? = null,
  var lteCellInfo: LteCellInfo? = null,
  var cdmaCellInfo: CdmaCellInfo? = null,
  var wcdmaCellInfo: WcdmaCellInfo? = null,
  var simCarrierInfo: SimCarrierInfo? = null,
  var lteSignalState: LteSignalState? = null,
  var screenState: ScreenState? = null,
  var esimState: EsimState? = null,
  var signalStrengthState: SignalStrengthState? = null,
  var displayState: DisplayState? = null,
  var publicIpState: PublicIpState? = null,
  var dataTrafficStats: DataTrafficStats? = null
) {
  /** Mobile data switch and preferred network mode. */
  class MobileDataState(
    var dataEnabled: Boolean? = null,
    var preferredNetworkMode: Int? = null
  )

  /** Service state of the subscription. */
  class SubscriptionState(
    var isManual: Boolean = false,
    var operatorAlphaLong: String? = null,
    var operatorNumber: String? = null,
    var isRoaming: Boolean = false,
    var state: Int? = null,
    var isUsingCarrierAggregation: Boolean? = null,
    var stringValue: String? = null,
    var cellBandwidths: String? = null,
    var updateTime: Long? = null,
    var networkRegistrationInfo: String? = null
  )

  /** Permission grant results. */
  class PermissionState(
    var readPhoneState: Int? = null,
    var fineLocation: Int? = null,
    var coarseLocation: Int? = null,
    var backgroundLocation: Int? = null
  )

  /** Last location fix. */
  class LocationState(
    var latitude: Double? = null,
    var longitude: Double? = null,
    var altitude: Double? = null,
    var accuracy: Float? = null,
    var age: Long? = null,
    var isMockingEnabled: Boolean? = null,
    var speed: Float? = null,
    var time: Long? = null,
    var provider: String? = null
  )

  /** Location settings of the device. */
  class LocationSettings(
    var enabled: Boolean? = null
  )

  /** Active subscriptions and their roles. */
  class SubscriptionBank(
    var activeCount: Int? = null,
    var carrierName: String? = null,
    var dataRoaming: Int? = null,
    var displayName: String? = null,
    var id: Int? = null,
    var isDataSim: Boolean? = null,
    var isDefaultSim: Boolean? = null,
    var isSmsSim: Boolean? = null,
    var isVoiceSim: Boolean? = null,
    var mccmncList: String? = null,
    var networkId: String? = null,
    var slotIndex: Int? = null,
    var cardId: Int? = null,
    var isEmbedded: Boolean? = null,
    var activeDataId: Int? = null
  )

  /** Telephony manager readings. */
  class TelephonyState(
    var callState: Int? = null,
    var dataActivity: Int? = null,
    var dataState: Int? = null,
    var isNetworkRoaming: Boolean? = null,
    var networkId: String? = null,
    var networkIdSim: String? = null,
    var networkName: String? = null,
    var networkNameSim: String? = null,
    var networkTypeInt: Int? = null,
    var voiceNetworkTypeInt: Int? = null,
    var activeModemCount: Int? = null,
    var supportedModemCount: Int? = null
  )

  /** App and device power state. */
  class AppState(
    var isAppInactive: Boolean? = null,
    var foregroundAppProcess: Boolean? = null,
    var isDeviceIdle: Boolean? = null,
    var isPowerSaveMode: Boolean? = null,
    var appStandbyBucket: Int? = null
  )

  /** Connected Wi-Fi and its scan result. */
  class WifiInfo(
    var bssid: String? = null,
    var freq: Int? = null,
    var ssid: String? = null,
    var hiddenSsid: Boolean? = null,
    var linkSpeed: Int? = null,
    var rssi: Int? = null,
    var macAddress: String? = null,
    var ip: Int? = null,
    var supplicantState: String? = null,
    var capabilities: String? = null,
    var centerFq0: Int? = null,
    var centerFq1: Int? = null,
    var channelWidth: Int? = null,
    var fq: Int? = null,
    var is80211mc: Boolean? = null,
    var passpoint: Boolean? = null,
    var level: Int? = null,
    var operatorName: String? = null,
    var venueName: String? = null,
    var scanAge: Long? = null,
    var wifiOn: Boolean? = null
  )

  /** DHCP lease of the Wi-Fi connection. */
  class DhcpInfo(
    var dns1: Int? = null,
    var dns2: Int? = null,
    var gateway: Int? = null,
    var ip: Int? = null,
    var leaseDuration: Int? = null,
    var netmask: Int? = null,
    var serverAddress: Int? = null
  )

  /** Capabilities of the active network. */
  class NetworkCapabilities(
    var captivePortal: Boolean? = null,
    var cbsAvailable: Boolean? = null,
    var dunAvailable: Boolean? = null,
    var eimsAvailable: Boolean? = null,
    var foregroundApps: Boolean? = null,
    var fotaAvailable: Boolean? = null,
    var iaAvailable: Boolean? = null,
    var imsAvailable: Boolean? = null,
    var internetAvailable: Boolean? = null,
    var mmsAvailable: Boolean? = null,
    var rcsAvailable: Boolean? = null,
    var suplAvailable: Boolean? = null,
    var wifiP2pAvailable: Boolean? = null,
    var xcapAvailable: Boolean? = null,
    var notCongested: Boolean? = null,
    var notMetered: Boolean? = null,
    var notRestricted: Boolean? = null,
    var notRoaming: Boolean? = null,
    var notSuspended: Boolean? = null,
    var notVpn: Boolean? = null,
    var trusted: Boolean? = null,
    var validated: Boolean? = null,
    var transportBluetooth: Boolean? = null,
    var transportCellular: Boolean? = null,
    var transportEthernet: Boolean? = null,
    var transportLowpan: Boolean? = null,
    var transportVpn: Boolean? = null,
    var transportWifi: Boolean? = null,
    var transportWifiAware: Boolean? = null,
    var upstreamBandwidthKbps: Int? = null,
    var downstreamBandwidthKbps: Int? = null
  )

  /** Battery state from the battery broadcast. */
  class BatteryState(
    var level: Int? = null,
    var scale: Int? = null,
    var health: Int? = null,
    var plugged: Int? = null,
    var status: Int? = null,
    var tech: String? = null,
    var temp: Int? = null,
    var volt: Int? = null,
    var present: Boolean? = null
  )

  /** Serving GSM cell. */
  class GsmCellInfo(
    var cid: Int? = null,
    var lac: Int? = null,
    var mcc: Int? = null,
    var mnc: Int? = null,
    var arfcn: Int? = null,
    var bsic: Int? = null,
    var asu: Int? = null,
    var dbm: Int? = null,
    var level: Int? = null
  )

  /** Serving LTE cell. */
  class LteCellInfo(
    var ci: Int? = null,
    var pci: Int? = null,
    var tac: Int? = null,
    var mcc: Int? = null,
    var mnc: Int? = null,
    var earfcn: Int? = null,
    var asu: Int? = null,
    var rsrq: Int? = null,
    var rssnr: Int? = null,
    var dbm: Int? = null,
    var level: Int? = null,
    var timingAdvance: Int? = null,
    var connectionStatus: Int? = null
  )

  /** Serving CDMA cell. */
  class CdmaCellInfo(
    var bsid: Int? = null,
    var sysId: Int? = null,
    var netId: Int? = null,
    var lat: Int? = null,
    var lng: Int? = null,
    var asu: Int? = null,
    var dbm: Int? = null,
    var ecio: Int? = null,
    var level: Int? = null,
    var evdoDbm: Int? = null,
    var evdoEcio: Int? = null,
    var evdoLevel: Int? = null,
    var evdoSnr: Int? = null
  )

  /** Serving WCDMA cell. */
  class WcdmaCellInfo(
    var cid: Int? = null,
    var lac: Int? = null,
    var mcc: Int? = null,
    var mnc: Int? = null,
    var psc: Int? = null,
    var uarfcn: Int? = null,
    var asu: Int? = null,
    var dbm: Int? = null,
    var level: Int? = null
  )

  /** Carrier of the SIM. */
  class SimCarrierInfo(
    var carrierId: Int? = null,
    var carrierName: String? = null,
    var specificCarrierId: Int? = null,
    var specificCarrierName: String? = null
  )

  /** LTE signal strength. */
  class LteSignalState(
    var rsrp: Int? = null,
    var rsrq: Int? = null,
    var rssnr: Int? = null,
    var cqi: Int? = null
  )

  /** Screen on and lock state. */
  class ScreenState(
    var on: Boolean? = null,
    var locked: Boolean? = null
  )
}
