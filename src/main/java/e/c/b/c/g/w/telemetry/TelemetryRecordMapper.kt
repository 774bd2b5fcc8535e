/*
 * Flattens one telemetry snapshot into a single HashMap from upper-case string keys to values, so
 * nested state objects such as subscription, Wi-Fi, DHCP, battery and cell info become one flat
 * level of prefixed keys. toRecord casts its input and writes the identity, version and config
 * fields directly. It then walks each nested section and hands every value to putIfNotNull,
 * turning Boolean values into 1 or 0 on the way. The last five sections go through the public add*
 * methods, which receive the same map and add to it in place. The class has no fields, so nothing
 * is shared between calls and each call builds and returns a fresh map.
 */
package e.c.b.c.g.w.telemetry

import app.helpers.SdkHelpers.putIfNotNull
import sdk.core.data.collection.snapshot.model.DataTrafficStats
import sdk.core.data.collection.snapshot.model.DisplayState
import sdk.core.data.collection.snapshot.model.EsimState
import sdk.core.data.collection.snapshot.model.PublicIpState
import sdk.core.data.collection.snapshot.model.SignalStrengthState
import sdk.core.data.collection.snapshot.model.TelemetrySnapshot
import sdk.core.data.conversion.mapper.RecordConverter
import java.util.HashMap

/**
 * Has no fields, so a single instance can map any number of snapshots; all state for one
 * conversion lives in the map created inside toRecord.
 */
class  TelemetryRecordMapper  : RecordConverter {
    /**
     * Returns the filled map typed only as Any, so a caller that wants to read keys must cast it
     * back to a map. Every key is a fixed string literal, and a reader of the record sees exactly
     * these spellings. Renaming a key or changing how a value is converted therefore changes the
     * output format itself, not just internal naming.
     */
    override fun toRecord(input: Any): Any {
        // The unchecked cast throws ClassCastException for any input that is not a
        // TelemetrySnapshot. This happens before the map is created, so a wrong input never
        // produces a partly filled record.
        val msg = input as TelemetrySnapshot

        // java.util.HashMap accepts null values, which the direct assignments below can store. It
        // keeps no iteration order, so the record can only be read reliably by key, never by
        // position.
        val record = HashMap<String, Any?>()

        // These four assignments bypass putIfNotNull, so each of these keys is always present in
        // the result. If any of these properties is nullable and null, the key is still created
        // and holds a null value.
        record["_id"] = msg.id
        record["TIME"] = msg.time
        record["NAME"] = msg.name
        record["ANDROID_SDK"] = msg.androidSdk

        // ANDROID_VRS, unlike the neighbouring version fields, goes through putIfNotNull. A null
        // value is therefore handled by that helper rather than stored under the key the way the
        // direct assignments would store it.
        putIfNotNull(
            record,
            "ANDROID_VRS",
            msg.androidVrs
        )
        // The version, config, cohort and connection-type values are copied with no conversion.
        // Like the first four keys, they are set on every call whatever their value.
        record["APP_VRS_CODE"] = msg.appVrsCode
        record["CLIENT_VRS_CODE"] = msg.clientVrsCode
        record["DC_VRS_CODE"] = msg.dcVrsCode
        record["DB_VRS_CODE"] = msg.dbVrsCode
        record["REPORT_CONFIG_REVISION"] = msg.reportConfigRevision
        record["REPORT_CONFIG_ID"] = msg.reportConfigId
        record["CONFIG_HASH"] = msg.configHash
        record["COHORT_ID"] = msg.cohortId
        record["NETWORK_CONNECTION_TYPE"] = msg.networkConnectionType

        // cellsInfo is handed to the helper as one value rather than flattened into scalar keys.
        // The per-technology cell blocks further down are split into separate keys instead.
        putIfNotNull(
            record,
            "CELLS_INFO",
            msg.cellsInfo
        )

        // A plain let runs even when mobileDataState is null. The safe calls inside then yield
        // null for both keys, so the helper is still called, with null, rather than the block
        // being skipped. Example: dataEnabled true gives 1, false gives 0, and a missing state or
        // a missing flag gives null.
        msg.mobileDataState.let { mobileDataState ->
            putIfNotNull(
                record,
                "DATA_ENABLED",
                mobileDataState?.dataEnabled?.let { if (it) 1 else 0 }
            )
            // The preferred network mode is copied unchanged; no mapping of the mode value happens
            // here.
            putIfNotNull(
                record,
                "PREFERRED_NETWORK_MODE",
                mobileDataState?.preferredNetworkMode
            )
        }

        // SS_IS_MANUAL and SS_ROAMING read isManual and isRoaming without a further safe call.
        // They are null only when the whole subscription state is null, and whenever that state
        // exists they are always 0 or 1.
        msg.subscriptionState.let { ss ->
            putIfNotNull(
                    record,
                    "SS_IS_MANUAL",
                    ss?.let { if (it.isManual) 1 else 0 }
            )
            // Key spellings abbreviate some property names, for example operatorAlphaLong becomes
            // SS_OPERATOR_ALPHA_LNG. Search by key text when tracing an output column back to its
            // source property.
            putIfNotNull(
                    record,
                    "SS_OPERATOR_ALPHA_LNG",
                    ss?.operatorAlphaLong
            )
            putIfNotNull(
                    record,
                    "SS_OPERATOR_NUM",
                    ss?.operatorNumber
            )
            putIfNotNull(
                    record,
                    "SS_ROAMING",
                    ss?.let { if (it.isRoaming) 1 else 0 }
            )
            putIfNotNull(
                    record,
                    "SS_STATE",
                    ss?.state
            )
            // Unlike the manual and roaming flags, isUsingCarrierAggregation goes through its own
            // safe call. It can therefore be null even inside a present subscription state.
            // Example: state present with an unknown aggregation flag gives null here, while
            // SS_ROAMING still gets 0 or 1.
            putIfNotNull(
                    record,
                    "SS_IS_USING_CARRIER_AGGREGATION",
                    ss?.isUsingCarrierAggregation?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                    record,
                    "SS_STRING_VALUE",
                    ss?.stringValue
            )
            // cellBandwidths, like CELLS_INFO, is passed as one value and is not split into
            // per-cell keys.
            putIfNotNull(
                    record,
                    "SS_CELL_BANDWIDTHS",
                    ss?.cellBandwidths
            )
            putIfNotNull(
                    record,
                    "SS_UPDATE_TIME",
                    ss?.updateTime
            )
            // This key comes from the subscription state but has no SS_ prefix. Grouping keys by
            // prefix will not place it with the other subscription values.
            putIfNotNull(
                    record,
                    "NETWORK_REGISTRATION_INFO",
                    ss?.networkRegistrationInfo
            )
        }

        // No 1/0 mapping is applied to permission values. These four PM_ keys keep whatever value
        // type the permission state itself uses.
        msg.permissionState.let { ps ->
            putIfNotNull(
                    record,
                    "PM_READ_PHONE_STATE",
                    ps?.readPhoneState
            )
            putIfNotNull(
                    record,
                    "PM_ACCESS_FINE_LOCATION",
                    ps?.fineLocation
            )
            putIfNotNull(
                    record,
                    "PM_ACCESS_COARSE_LOCATION",
                    ps?.coarseLocation
            )
            putIfNotNull(
                    record,
                    "PM_ACCESS_BACKGROUND_LOCATION",
                    ps?.backgroundLocation
            )
        }

        // Location fields are only written when both coordinates are known
        msg.locationState?.let { loc ->
            if (loc.latitude != null && loc.longitude != null) {
                // Inside the guard only latitude and longitude are known to be non-null. Altitude,
                // accuracy, age, speed, time and provider can still be null and are passed to the
                // helper one by one. Example: a fix with coordinates but no altitude still passes
                // LATITUDE and LONGITUDE. A fix missing longitude skips the whole block, so none
                // of these nine keys reach the helper.
                putIfNotNull(
                    record,
                    "ALTITUDE",
                    loc.altitude
                )
                putIfNotNull(
                    record,
                    "LATITUDE",
                    loc.latitude
                )
                putIfNotNull(
                    record,
                    "LONGITUDE",
                    loc.longitude
                )
                putIfNotNull(
                    record,
                    "LOC_ACCURACY",
                    loc.accuracy
                )
                putIfNotNull(
                    record,
                    "LOC_AGE",
                    loc.age
                )
                // isMockingEnabled is read through a safe call, so it can be null even inside a
                // valid fix; otherwise it becomes 1 or 0.
                putIfNotNull(
                    record,
                    "LOC_MOCKING_ENABLED",
                    loc.isMockingEnabled?.let { if (it) 1 else 0 }
                )
                putIfNotNull(
                    record,
                    "LOC_SPEED",
                    loc.speed
                )
                putIfNotNull(
                    record,
                    "LOC_TIME",
                    loc.time
                )
                putIfNotNull(
                    record,
                    "LOC_PROVIDER",
                    loc.provider
                )
            }
        }

        // This section uses a safe call before let, so the block is skipped entirely when
        // locationSettings is null. The helper is then not called at all, whereas sections using a
        // plain let still call it with null.
        msg.locationSettings?.let { ls ->
            putIfNotNull(
                record,
                "LOC_ENABLED",
                ls.enabled?.let { if (it) 1 else 0 }
            )
        }

        // All SB_ keys come from one subscription bank object. The four SIM role flags and
        // isEmbedded become 1 or 0, while ids, counts, names, slot index and the MCC-MNC list are
        // stored unchanged.
        msg.subscriptionBank.let { sb ->
            putIfNotNull(
                record,
                "SB_ACTIVE_COUNT",
                sb?.activeCount
            )
            putIfNotNull(
                record,
                "SB_CARRIER_NAME",
                sb?.carrierName
            )
            putIfNotNull(
                record,
                "SB_DATA_ROAMING",
                sb?.dataRoaming
            )
            putIfNotNull(
                record,
                "SB_DISPLAY_NAME",
                sb?.displayName
            )
            putIfNotNull(
                record,
                "SB_ID",
                sb?.id
            )
            putIfNotNull(
                record,
                "SB_IS_DATA_SIM",
                sb?.isDataSim?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "SB_IS_DEFAULT_SIM",
                sb?.isDefaultSim?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "SB_IS_SMS_SIM",
                sb?.isSmsSim?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "SB_IS_VOICE_SIM",
                sb?.isVoiceSim?.let { if (it) 1 else 0 }
            )
            // The MCC-MNC list is handed over as one value rather than being expanded into one key
            // per entry.
            putIfNotNull(
                record,
                "SB_MCCMNC_LIST",
                sb?.mccmncList
            )
            // SB_NETWORK_ID is a different key from NETWORK_ID, which is written from the
            // telephony state below. Both can be present in the same record, each with its own
            // source value.
            putIfNotNull(
                record,
                "SB_NETWORK_ID",
                sb?.networkId
            )
            putIfNotNull(
                record,
                "SB_SLOT_INDEX",
                sb?.slotIndex
            )
            putIfNotNull(
                record,
                "SB_CARD_ID",
                sb?.cardId
            )
            putIfNotNull(
                record,
                "SB_IS_EMBEDDED",
                sb?.isEmbedded?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "SB_ACTIVE_DATA_ID",
                sb?.activeDataId
            )
        }

        // Telephony values are copied unchanged except isNetworkRoaming, which becomes 1 or 0. The
        // network type values go under *_INT keys exactly as the state holds them.
        msg.telephonyState.let { ts ->
            putIfNotNull(
                record,
                "CALL_STATE",
                ts?.callState
            )
            putIfNotNull(
                record,
                "DATA_ACTIVITY",
                ts?.dataActivity
            )
            putIfNotNull(
                record,
                "DATA_STATE",
                ts?.dataState
            )
            putIfNotNull(
                record,
                "IS_NETWORK_ROAMING",
                ts?.isNetworkRoaming?.let { if (it) 1 else 0 }
            )
            // networkId and networkIdSim fill two independent keys, as do networkName and
            // networkNameSim. Nothing here compares the paired values or picks one over the other.
            putIfNotNull(
                record,
                "NETWORK_ID",
                ts?.networkId
            )
            putIfNotNull(
                record,
                "NETWORK_ID_SIM",
                ts?.networkIdSim
            )
            putIfNotNull(
                record,
                "NETWORK_NAME",
                ts?.networkName
            )
            putIfNotNull(
                record,
                "NETWORK_NAME_SIM",
                ts?.networkNameSim
            )
            putIfNotNull(
                record,
                "NETWORK_TYPE_INT",
                ts?.networkTypeInt
            )
            putIfNotNull(
                record,
                "VOICE_NETWORK_TYPE_INT",
                ts?.voiceNetworkTypeInt
            )
            // The active and supported modem counts are copied as they are; no relation between
            // them is checked here.
            putIfNotNull(
                record,
                "ACTIVE_MODEM_COUNT",
                ts?.activeModemCount
            )
            putIfNotNull(
                record,
                "SUPPORTED_MODEM_COUNT",
                ts?.supportedModemCount
            )
        }

        // Every Boolean in the app state, including foregroundAppProcess, is stored as 1 or 0.
        // APP_STANDBY_BUCKET is the only value in this section copied unconverted.
        msg.appState.let { app ->
            putIfNotNull(
                record,
                "IS_APP_INACTIVE",
                app?.isAppInactive?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "FOREGROUND_APP_PROCESS",
                app?.foregroundAppProcess?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "IS_DEVICE_IDLE",
                app?.isDeviceIdle?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "IS_POWER_SAVE_MODE",
                app?.isPowerSaveMode?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "APP_STANDBY_BUCKET",
                app?.appStandbyBucket
            )
        }

        // experimental is passed to the helper as a single value and is not flattened into further
        // keys.
        putIfNotNull(
            record,
            "EXPERIMENTAL",
            msg.experimental
        )

        // Wi-Fi keys use the WF_ prefix, except WIFI_ON at the end of this block. The Boolean
        // fields hiddenSsid, is80211mc, passpoint and wifiOn become 1 or 0, and all other values
        // are copied unchanged.
        msg.wifiInfo.let { wf ->
            putIfNotNull(
                record,
                "WF_BSSID",
                    wf?.bssid
            )
            putIfNotNull(
                record,
                "WF_FREQ",
                    wf?.freq
            )
            putIfNotNull(
                record,
                "WF_SSID",
                    wf?.ssid
            )
            putIfNotNull(
                    record,
                    "WF_HIDDEN_SSID",
                    wf?.hiddenSsid?.let { if (it) 1 else 0 }
            )
            // Some keys shorten the property name, for example linkSpeed becomes WF_LINK_SPD and
            // channelWidth becomes WF_CHANNEL_WD below.
            putIfNotNull(
                record,
                "WF_LINK_SPD",
                    wf?.linkSpeed
            )
            putIfNotNull(
                record,
                "WF_RSSI",
                    wf?.rssi
            )
            putIfNotNull(
                record,
                "WF_MAC_ADDRESS",
                    wf?.macAddress
            )
            putIfNotNull(
                record,
                "WF_IP",
                    wf?.ip
            )
            putIfNotNull(
                record,
                "WF_SUPPLICANT_STATE",
                    wf?.supplicantState
            )
            putIfNotNull(
                record,
                "WF_CAPABILITIES",
                    wf?.capabilities
            )
            // The two center-frequency values fill separate keys, WF_CENTER_FQ_0 and
            // WF_CENTER_FQ_1, with no combination or ordering check between them.
            putIfNotNull(
                    record,
                    "WF_CENTER_FQ_0",
                    wf?.centerFq0
            )
            putIfNotNull(
                record,
                "WF_CENTER_FQ_1",
                    wf?.centerFq1
            )
            putIfNotNull(
                record,
                "WF_CHANNEL_WD",
                    wf?.channelWidth
            )
            // WF_FQ comes from the fq property, which is different from the freq behind WF_FREQ.
            // The two keys are filled independently and may both appear in one record.
            putIfNotNull(
                record,
                "WF_FQ",
                    wf?.fq
            )
            putIfNotNull(
                record,
                "WF_80211MC",
                    wf?.is80211mc?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "WF_PASSPOINT",
                    wf?.passpoint?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "WF_LEVEL",
                    wf?.level
            )
            putIfNotNull(
                record,
                "WF_OPERATOR_NAME",
                    wf?.operatorName
            )

            putIfNotNull(
                record,
                "WF_VENUE_NAME",
                    wf?.venueName
            )

            putIfNotNull(
                record,
                "WF_SCAN_AGE",
                    wf?.scanAge
            )

            // WIFI_ON is read from the same Wi-Fi object but has no WF_ prefix. A null Wi-Fi state
            // leaves it null like every other key in this block.
            putIfNotNull(
                record,
                "WIFI_ON",
                    wf?.wifiOn?.let { if (it) 1 else 0 }
            )
        }

        // All seven DHCP values are copied unchanged. leaseDuration is written as DHCP_LEASE_DUR
        // and serverAddress as DHCP_SERVER_ADDR.
        msg.dhcpInfo.let { dhcp ->
            putIfNotNull(
                record,
                "DHCP_DNS1",
                    dhcp?.dns1
            )
            putIfNotNull(
                record,
                "DHCP_DNS2",
                    dhcp?.dns2
            )
            putIfNotNull(
                record,
                "DHCP_GATEWAY",
                    dhcp?.gateway
            )
            putIfNotNull(
                record,
                "DHCP_IP",
                    dhcp?.ip
            )

            putIfNotNull(
                record,
                "DHCP_LEASE_DUR",
                    dhcp?.leaseDuration
            )

            putIfNotNull(
                record,
                "DHCP_NETMASK",
                    dhcp?.netmask
            )

            putIfNotNull(
                record,
                "DHCP_SERVER_ADDR",
                    dhcp?.serverAddress
            )
        }

        // Every NC_IS_ key is built from a Boolean through the same if/else, so it is 1, 0 or
        // null. Negatively named flags keep their sense: NC_IS_NOT_METERED is 1 when notMetered is
        // true.
        msg.networkCapabilities.let { nc ->
            putIfNotNull(
                record,
                "NC_IS_CAPTIVE_PORTAL",
                    nc?.captivePortal?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_CBS_AVAILABLE",
                    nc?.cbsAvailable?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_DUN_AVAILABLE",
                    nc?.dunAvailable?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_EIMS_AVAILABLE",
                    nc?.eimsAvailable?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_FOREGROUND_APPS",
                    nc?.foregroundApps?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_FOTA_AVAILABLE",
                    nc?.fotaAvailable?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_IA_AVAILABLE",
                    nc?.iaAvailable?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_IMS_AVAILABLE",
                    nc?.imsAvailable?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_INTERNET_AVAILABLE",
                    nc?.internetAvailable?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_MMS_AVAILABLE",
                    nc?.mmsAvailable?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_RCS_AVAILABLE",
                    nc?.rcsAvailable?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_SUPL_AVAILABLE",
                    nc?.suplAvailable?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_WIFI_P2P_AVAILABLE",
                    nc?.wifiP2pAvailable?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_XCAP_AVAILABLE",
                    nc?.xcapAvailable?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_NOT_CONGESTED",
                    nc?.notCongested?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                    record,
                    "NC_IS_NOT_METERED",
                    nc?.notMetered?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_NOT_RESTRICTED",
                    nc?.notRestricted?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_NOT_ROAMING",
                    nc?.notRoaming?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_NOT_SUSPENDED",
                    nc?.notSuspended?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_NOT_VPN",
                    nc?.notVpn?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_TRUSTED",
                    nc?.trusted?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_VALIDATED",
                    nc?.validated?.let { if (it) 1 else 0 }
            )
            // Each transport flag is its own key and nothing here makes them exclusive. A record
            // can therefore mark several transports at once, for example Wi-Fi and VPN both 1.
            putIfNotNull(
                record,
                "NC_IS_TRANSPORT_BLUETOOTH",
                    nc?.transportBluetooth?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_TRANSPORT_CELLULAR",
                    nc?.transportCellular?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_TRANSPORT_ETHERNET",
                    nc?.transportEthernet?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_TRANSPORT_LOWPAN",
                    nc?.transportLowpan?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_TRANSPORT_VPN",
                    nc?.transportVpn?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_TRANSPORT_WIFI",
                    nc?.transportWifi?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                "NC_IS_TRANSPORT_WIFI_AWARE",
                    nc?.transportWifiAware?.let { if (it) 1 else 0 }
            )
            // The two bandwidth values are the only non-Boolean entries in this section. No unit
            // conversion happens here; they are stored exactly as the capabilities state holds
            // them.
            putIfNotNull(
                record,
                    "NC_UPSTREAM_BANDWIDTH_KBPS",
                    nc?.upstreamBandwidthKbps
            )
            putIfNotNull(
                record,
                    "NC_DOWNSTREAM_BANDWIDTH_KBPS",
                    nc?.downstreamBandwidthKbps
            )
        }

        // Battery readings are copied unchanged. BT_LEVEL and BT_SCALE are stored separately and
        // no percentage is derived here, and only present becomes 1 or 0.
        msg.batteryState.let { bt ->
            putIfNotNull(
                record,
                "BT_LEVEL",
                    bt?.level
            )
            putIfNotNull(
                record,
                "BT_SCALE",
                    bt?.scale
            )
            putIfNotNull(
                record,
                "BT_HEALTH",
                    bt?.health
            )
            putIfNotNull(
                record,
                "BT_PLUGGED",
                    bt?.plugged
            )
            putIfNotNull(
                record,
                "BT_STATUS",
                    bt?.status
            )
            putIfNotNull(
                record,
                "BT_TECH",
                    bt?.tech
            )
            putIfNotNull(
                record,
                "BT_TEMP",
                    bt?.temp
            )
            putIfNotNull(
                record,
                "BT_VOLT",
                    bt?.volt
            )
            putIfNotNull(
                record,
                "BT_PRESENT",
                bt?.present?.let { if (it) 1 else 0 }
            )
        }
        // Within each cell-technology block, identity values use the technology prefix (GSM_CID,
        // GSM_MCC) and signal readings use CS_ plus the technology (CS_GSM_DBM). Every block is
        // written on its own, so a record can hold several technologies' blocks side by side.
        msg.gsmCellInfo.let { gsm ->
            putIfNotNull(
                    record,
                    "GSM_CID",
                    gsm?.cid
            )
            putIfNotNull(
                    record,
                    "GSM_LAC",
                    gsm?.lac
            )
            putIfNotNull(
                    record,
                    "GSM_MCC",
                    gsm?.mcc
            )
            putIfNotNull(
                    record,
                    "GSM_MNC",
                    gsm?.mnc
            )
            putIfNotNull(
                    record,
                    "GSM_ARFCN",
                    gsm?.arfcn
            )
            putIfNotNull(
                    record,
                    "GSM_BSIC",
                    gsm?.bsic
            )
            putIfNotNull(
                    record,
                    "CS_GSM_ASU",
                    gsm?.asu
            )
            putIfNotNull(
                    record,
                    "CS_GSM_DBM",
                    gsm?.dbm
            )
            putIfNotNull(
                    record,
                    "CS_GSM_LEVEL",
                    gsm?.level
            )

        }

        // LTE_EARFCN and LTE_CI_CONNECTION_STATUS keep the plain LTE_ prefix. ASU, RSRQ, RSSNR,
        // dBm, level and timing advance get CS_LTE_, and they stay separate from the LTE_RSRQ and
        // LTE_RSSNR keys written later from lteSignalState.
        msg.lteCellInfo.let { lte ->
            putIfNotNull(
                    record,
                    "LTE_CI",
                    lte?.ci
            )
            putIfNotNull(
                    record,
                    "LTE_PCI",
                    lte?.pci
            )

            putIfNotNull(
                    record,
                    "LTE_TAC",
                    lte?.tac
            )
            putIfNotNull(
                    record,
                    "LTE_MCC",
                    lte?.mcc
            )

            putIfNotNull(
                    record,
                    "LTE_MNC",
                    lte?.mnc
            )

            putIfNotNull(
                    record,
                    "LTE_EARFCN",
                    lte?.earfcn
            )

            putIfNotNull(
                    record,
                    "CS_LTE_ASU",
                    lte?.asu
            )
            putIfNotNull(
                    record,
                    "CS_LTE_RSRQ",
                    lte?.rsrq
            )
            putIfNotNull(
                    record,
                    "CS_LTE_RSSNR",
                    lte?.rssnr
            )
            putIfNotNull(
                    record,
                    "CS_LTE_DBM",
                    lte?.dbm
            )
            putIfNotNull(
                    record,
                    "CS_LTE_LEVEL",
                    lte?.level
            )
            putIfNotNull(
                    record,
                    "CS_LTE_TIMING_ADVANCE",
                    lte?.timingAdvance
            )
            putIfNotNull(
                    record,
                    "LTE_CI_CONNECTION_STATUS",
                    lte?.connectionStatus
            )

        }

        // The EVDO readings come from the same CDMA cell object but go under CS_EVDO_ keys.
        // CDMA_LAT and CDMA_LNG are separate from LATITUDE and LONGITUDE and are not subject to
        // the coordinate guard used for the location section.
        msg.cdmaCellInfo.let { cdma ->
            putIfNotNull(
                    record,
                    "CDMA_BSID",
                    cdma?.bsid
            )
            putIfNotNull(
                    record,
                    "CDMA_SYS_ID",
                    cdma?.sysId
            )

            putIfNotNull(
                    record,
                    "CDMA_NET_ID",
                    cdma?.netId
            )
            putIfNotNull(
                    record,
                    "CDMA_LAT",
                    cdma?.lat
            )
            putIfNotNull(
                    record,
                    "CDMA_LNG",
                    cdma?.lng
            )
            putIfNotNull(
                    record,
                    "CS_CDMA_ASU",
                    cdma?.asu
            )
            putIfNotNull(
                    record,
                    "CS_CDMA_DBM",
                    cdma?.dbm
            )
            putIfNotNull(
                    record,
                    "CS_CDMA_ECIO",
                    cdma?.ecio
            )
            putIfNotNull(
                    record,
                    "CS_CDMA_LEVEL",
                    cdma?.level
            )
            putIfNotNull(
                    record,
                    "CS_EVDO_DBM",
                    cdma?.evdoDbm
            )
            putIfNotNull(
                    record,
                    "CS_EVDO_ECIO",
                    cdma?.evdoEcio
            )
            putIfNotNull(
                    record,
                    "CS_EVDO_LEVEL",
                    cdma?.evdoLevel
            )
            putIfNotNull(
                    record,
                    "CS_EVDO_SNR",
                    cdma?.evdoSnr
            )
        }

        // WCDMA follows the same split as GSM: cell identity and channel values take WCDMA_, and
        // ASU, dBm and level take CS_WCDMA_.
        msg.wcdmaCellInfo.let { wcdma ->
            putIfNotNull(
                    record,
                    "WCDMA_CID",
                    wcdma?.cid
            )
            putIfNotNull(
                    record,
                    "WCDMA_LAC",
                    wcdma?.lac
            )

            putIfNotNull(
                    record,
                    "WCDMA_MCC",
                    wcdma?.mcc
            )
            putIfNotNull(
                    record,
                    "WCDMA_MNC",
                    wcdma?.mnc
            )
            putIfNotNull(
                    record,
                    "WCDMA_PSC",
                    wcdma?.psc
            )
            putIfNotNull(
                    record,
                    "WCDMA_UARFCN",
                    wcdma?.uarfcn
            )
            putIfNotNull(
                    record,
                    "CS_WCDMA_ASU",
                    wcdma?.asu
            )
            putIfNotNull(
                    record,
                    "CS_WCDMA_DBM",
                    wcdma?.dbm
            )
            putIfNotNull(
                    record,
                    "CS_WCDMA_LEVEL",
                    wcdma?.level
            )
        }
        // SIM_CARRIER_NAME is a different key from SB_CARRIER_NAME. The two come from different
        // state objects and are not reconciled here.
        msg.simCarrierInfo.let { simCarrier ->
            putIfNotNull(
                    record,
                    "SIM_CARRIER_ID",
                    simCarrier?.carrierId
            )
            putIfNotNull(
                    record,
                    "SIM_CARRIER_NAME",
                    simCarrier?.carrierName
            )
            putIfNotNull(
                    record,
                    "SIM_SPECIFIC_CARRIER_ID",
                    simCarrier?.specificCarrierId
            )
            putIfNotNull(
                    record,
                    "SIM_SPECIFIC_CARRIER_NAME",
                    simCarrier?.specificCarrierName
            )
        }

        // These LTE_ keys come from lteSignalState, not from lteCellInfo. As a result LTE_RSRQ and
        // CS_LTE_RSRQ can hold different readings in the same record.
        msg.lteSignalState.let { lteSignal ->
            putIfNotNull(
                    record,
                    "LTE_RSRP",
                    lteSignal?.rsrp
            )
            putIfNotNull(
                    record,
                    "LTE_RSRQ",
                    lteSignal?.rsrq
            )

            putIfNotNull(
                    record,
                    "LTE_RSSNR",
                    lteSignal?.rssnr
            )
            putIfNotNull(
                    record,
                    "LTE_CQI",
                    lteSignal?.cqi
            )
        }

        // Both screen flags become 1 or 0; on and locked are read independently, so any
        // combination of the two can be stored.
        msg.screenState.let { screen ->
            putIfNotNull(
                record,
                "SCREEN_ON",
                screen?.on?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                    record,
                    "SCREEN_LOCKED",
                    screen?.locked?.let { if (it) 1 else 0 }
            )
        }

        // The last five sections are delegated to the add* methods, each writing into this same
        // map in place. A HashMap keeps the last value put for a key, so if a helper wrote a key
        // already set above, the helper's value would remain.
        addEsimStats(msg.esimState, record)
        addSignalStrengthStats(msg.signalStrengthState, record)
        addDisplayStats(msg.displayState, record)
        addPublicIpStats(msg.publicIpState, record)
        addDataTrafficStats(msg.dataTrafficStats, record)

        // The single map that every section and helper wrote into is returned as is.
        return record
    }

    /**
     * Adds traffic counters to a map the caller owns and returns nothing, so it can also be used
     * outside toRecord. Fields without a tot prefix go under DT_DELTA_ keys and tot fields under
     * DT_TOT_ keys. Example: txBytesWifi becomes DT_DELTA_TX_BYTES_WIFI, and totTxBytesWifi
     * becomes DT_TOT_TX_BYTES_WIFI. With a null argument every value handed to putIfNotNull is
     * null.
     */
    fun addDataTrafficStats(
            dataTrafficStats: DataTrafficStats?,
            record: HashMap<String, Any?>
    ) {
        dataTrafficStats.let { dt ->
            putIfNotNull(
                    record,
                    "DT_DELTA_TX_BYTES_WIFI",
                    dt?.txBytesWifi
            )
            putIfNotNull(
                    record,
                    "DT_DELTA_RX_BYTES_WIFI",
                    dt?.rxBytesWifi
            )
            putIfNotNull(
                    record,
                    "DT_DELTA_TX_BYTES_CELL",
                    dt?.txBytesCell
            )
            putIfNotNull(
                    record,
                    "DT_DELTA_RX_BYTES_CELL",
                    dt?.rxBytesCell
            )
            // The interval is stored beside the deltas unchanged; no rate is computed here from
            // the byte counts and the interval.
            putIfNotNull(
                    record,
                    "DT_DELTA_INTERVAL",
                    dt?.interval
            )
            putIfNotNull(
                    record,
                    "DT_DELTA_TX_DROPS_WIFI",
                    dt?.txDropsWifi
            )
            putIfNotNull(
                    record,
                    "DT_DELTA_TX_PACKETS_WIFI",
                    dt?.txPacketsWifi
            )
            putIfNotNull(
                    record,
                    "DT_DELTA_TX_DROPS_CELL",
                    dt?.txDropsCell
            )
            putIfNotNull(
                    record,
                    "DT_DELTA_TX_PACKETS_CELL",
                    dt?.txPacketsCell
            )
            putIfNotNull(
                    record,
                    "DT_DELTA_RX_DROPS_WIFI",
                    dt?.rxDropsWifi
            )
            putIfNotNull(
                    record,
                    "DT_DELTA_RX_PACKETS_WIFI",
                    dt?.rxPacketsWifi
            )
            putIfNotNull(
                    record,
                    "DT_DELTA_RX_DROPS_CELL",
                    dt?.rxDropsCell
            )
            putIfNotNull(
                    record,
                    "DT_DELTA_RX_PACKETS_CELL",
                    dt?.rxPacketsCell
            )
            // From here on the tot fields fill the DT_TOT_ keys: drops and packets first, then
            // bytes, each split into Wi-Fi and cellular.
            putIfNotNull(
                    record,
                    "DT_TOT_TX_DROPS_WIFI",
                    dt?.totTxDropsWifi
            )
            putIfNotNull(
                    record,
                    "DT_TOT_TX_PACKETS_WIFI",
                    dt?.totTxPacketsWifi
            )
            putIfNotNull(
                    record,
                    "DT_TOT_TX_DROPS_CELL",
                    dt?.totTxDropsCell
            )
            putIfNotNull(
                    record,
                    "DT_TOT_TX_PACKETS_CELL",
                    dt?.totTxPacketsCell
            )
            putIfNotNull(
                    record,
                    "DT_TOT_RX_DROPS_WIFI",
                    dt?.totRxDropsWifi
            )
            putIfNotNull(
                    record,
                    "DT_TOT_RX_PACKETS_WIFI",
                    dt?.totRxPacketsWifi
            )
            putIfNotNull(
                    record,
                    "DT_TOT_RX_DROPS_CELL",
                    dt?.totRxDropsCell
            )
            putIfNotNull(
                    record,
                    "DT_TOT_RX_PACKETS_CELL",
                    dt?.totRxPacketsCell
            )
            putIfNotNull(
                    record,
                    "DT_TOT_RX_BYTES_CELL",
                    dt?.totRxBytesCell
            )
            putIfNotNull(
                    record,
                    "DT_TOT_RX_BYTES_WIFI",
                    dt?.totRxBytesWifi
            )
            putIfNotNull(
                    record,
                    "DT_TOT_TX_BYTES_CELL",
                    dt?.totTxBytesCell
            )
            putIfNotNull(
                    record,
                    "DT_TOT_TX_BYTES_WIFI",
                    dt?.totTxBytesWifi
            )
        }
    }

    /**
     * Adds eSIM values to the caller's map in place. IS_ESIM_ENABLED becomes 1 or 0, and
     * defaultEuiccCardId is stored under ESIM_CARD_ID_FOR_DEFAULT_EUICC. A null state hands null
     * for all three keys.
     */
    fun addEsimStats(
            esimState: EsimState?,
            record: HashMap<String, Any?>
    ) {
        esimState.let { e ->
            putIfNotNull(
                record,
                    "IS_ESIM_ENABLED",
                    e?.enabled?.let { if (it) 1 else 0 }
            )
            putIfNotNull(
                record,
                    "ESIM_OS_VERSION",
                    e?.osVersion
            )
            putIfNotNull(
                record,
                    "ESIM_CARD_ID_FOR_DEFAULT_EUICC",
                    e?.defaultEuiccCardId
            )
        }
    }

    /**
     * Uses no let; each safe call on publicIpState yields null when the state is null.
     * LAST_PUBLIC_IPS stores the ips value as one entry beside the single ip and its timestamp.
     */
    fun addPublicIpStats(
            publicIpState: PublicIpState?,
            record: HashMap<String, Any?>
    ) {

        putIfNotNull(
            record,
                "LAST_PUBLIC_IP",
                publicIpState?.ip
        )
        putIfNotNull(
            record,
                "LAST_PUBLIC_IP_TIMESTAMP",
                publicIpState?.timestamp
        )
        putIfNotNull(
            record,
                "LAST_PUBLIC_IPS",
                publicIpState?.ips
        )

    }

    /**
     * These keys take no CS_ prefix and come from one signal strength state, separate from the
     * per-cell blocks. CDMA_DBM here and CS_CDMA_DBM from the CDMA cell block can therefore
     * differ. The lambda name ss here is unrelated to the subscription state also called ss in
     * toRecord.
     */
    fun addSignalStrengthStats(
        signalStrengthState: SignalStrengthState?,
        record: HashMap<String, Any?>
    ) {
        signalStrengthState.let { ss ->

            putIfNotNull(
            record,
                "GSM_SIGNAL_STRENGTH",
                ss?.gsmSignalStrength
            )
            putIfNotNull(
            record,
                "GSM_BIT_ERROR_RATE",
                ss?.gsmBitErrorRate
            )
            putIfNotNull(
            record,
                "CDMA_DBM",
                ss?.cdmaDbm
            )
            putIfNotNull(
            record,
                "CDMA_ECIO",
                ss?.cdmaEcio
            )
            putIfNotNull(
            record,
                "EVDO_DBM",
                ss?.evdoDbm
            )
            putIfNotNull(
            record,
                "EVDO_ECIO",
                ss?.evdoEcio
            )
            putIfNotNull(
            record,
                "EVDO_SNR",
                ss?.evdoSnr
            )
            // stringValue is written as SIGNAL_STRENGTH_STRING, a separate key from
            // SS_STRING_VALUE, which comes from the subscription state.
            putIfNotNull(
            record,
                "SIGNAL_STRENGTH_STRING",
                ss?.stringValue
            )
            putIfNotNull(
            record,
                "SIGNAL_STRENGTH_TIME",
                ss?.time
            )
        }
    }

    /**
     * The lambda parameter reuses the name displayState and shadows the function parameter with
     * the same value, so the block reads the same object either way. DISPLAY_NETWORK_TYPE_INT is a
     * separate key from NETWORK_TYPE_INT, which is written from the telephony state.
     */
    fun addDisplayStats(
            displayState: DisplayState?,
            record: HashMap<String, Any?>
    ) {
        displayState.let { displayState ->

            putIfNotNull(
            record,
                "DISPLAY_NETWORK_TYPE_INT",
                displayState?.networkTypeInt
            )
            // The override network type has its own key, so both the base and the override value
            // can be present in one record.
            putIfNotNull(
            record,
                "DISPLAY_OVERRIDE_NETWORK_TYPE_INT",
                displayState?.overrideNetworkTypeInt
            )
            putIfNotNull(
            record,
                "DISPLAY_NETWORK_TYPE_UPDATE_TIME",
                displayState?.networkTypeUpdateTime
            )
        }
    }
}
