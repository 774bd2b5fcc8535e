/*
 * Holds mutable network details for display and carries them between Android components through
 * Parcelable. writeToParcel and CREATOR.createFromParcel must stay in lockstep, because both use
 * the order int, enum name, int, string, string. Adding or reordering a field means changing both
 * methods. equals, hashCode and toString cover the same five fields, so two instances with equal
 * fields compare equal and hash alike.
 */
package app.network.state

import android.os.Parcel
import android.os.Parcelable

/** Network state shown in the UI. */
class NetworkUiState(
  var networkTypeInt: Int = -1,
  var networkConnectionType: NetworkConnectionType = NetworkConnectionType.NONE,
  var networkConnectionTypeInt: Int = -1,
  var wifiSsid: String = "",
  var networkName: String = ""
) : Parcelable {

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(networkTypeInt)
    // The enum is stored by its name. Renaming a NetworkConnectionType constant breaks reading
    // parcels written under the old name, because valueOf then throws IllegalArgumentException.
    parcel.writeString(networkConnectionType.name)
    parcel.writeInt(networkConnectionTypeInt)
    parcel.writeString(wifiSsid)
    parcel.writeString(networkName)
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is NetworkUiState) return false

    if (networkTypeInt != other.networkTypeInt) return false
    if (networkConnectionType != other.networkConnectionType) return false
    if (networkConnectionTypeInt != other.networkConnectionTypeInt) return false
    if (wifiSsid != other.wifiSsid) return false
    if (networkName != other.networkName) return false

    return true
  }

  override fun hashCode(): Int {
    var result = networkTypeInt
    // Combines the same five fields that equals compares, using the usual multiplier of 31, so
    // equal objects get equal hashes. All fields are var, so changing one after using the object
    // as a hash key moves its hash.
    result = 31 * result + networkConnectionType.hashCode()
    result = 31 * result + networkConnectionTypeInt
    result = 31 * result + wifiSsid.hashCode()
    result = 31 * result + networkName.hashCode()
    return result
  }

  override fun toString(): String {
    return "NetworkUiState(" +
        "networkTypeInt=$networkTypeInt, " +
        "networkConnectionType=$networkConnectionType, " +
        "networkConnectionTypeInt=$networkConnectionTypeInt, " +
        "wifiSsid=$wifiSsid, " +
        "networkName=$networkName" +
        ")"
  }

  companion object CREATOR : Parcelable.Creator<NetworkUiState> {
    override fun createFromParcel(parcel: Parcel): NetworkUiState {
      return NetworkUiState(
          parcel.readInt(),
          NetworkConnectionType.valueOf(parcel.readString()!!),
          parcel.readInt(),
          parcel.readString()!!,
          parcel.readString()!!
      )
    }

    override fun newArray(size: Int): Array<NetworkUiState?> {
      return arrayOfNulls(size)
    }
  }
}
