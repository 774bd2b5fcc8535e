/*
 * Ordered phases of a speed test, stepped by next(); each constant carries an error flag and is
 * parcelled by name and flag.
 */
package app.speedtest.core;

import android.os.Parcel;
import android.os.Parcelable;

public enum TestState implements Parcelable {

    NOT_STARTED,

    PRE_TEST_RUNNING,

    PING_RUNNING,

    DL_PREPARING,

    DL_STARTED,

    DL_RUNNING,

    UL_PREPARING,

    UL_STARTED,

    UL_RUNNING,

    JUST_COMPLETED,
    //State after test completes.
    ALREADY_COMPLETED,;

    /**
     * Cached so next() avoids copying values() each time; indices equal ordinals.
     */
    private static final TestState[] vals = values();

    /**
     * Constants are singletons, so this flag is shared process-wide until reset.
     */
    private boolean errorHappened = false;

    public static void reset() {
        for (TestState state : TestState.vals) state.errorHappened = false;
    }

    public static final Parcelable.Creator<TestState> CREATOR = new Parcelable.Creator<TestState>() {
        public TestState createFromParcel(Parcel in) {
            // Reads in writeToParcel's order and sets the flag on the shared constant.
            TestState state = TestState.valueOf(in.readString());
            state.errorHappened = in.readByte() == 1;
            return state;
        }

        public TestState[] newArray(int size) {
            return new TestState[size];
        }
    };

    public boolean errorHasOccurred() {
        return this.errorHappened;
    }

    public TestState next() {
        // Example: PING_RUNNING becomes DL_PREPARING; ALREADY_COMPLETED returns itself.
        return vals[Math.min(this.ordinal() + 1, vals.length - 1)];
    }

    public void setDidError() {
        this.errorHappened = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name());
        dest.writeByte((byte) (this.errorHappened ? 1 : 0));
    }
}
